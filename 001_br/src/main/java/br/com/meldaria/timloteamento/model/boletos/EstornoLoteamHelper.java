/*
 * Copies the TimDetalhamentoLoteamento records of a financial entry being reversed onto another
 * open entry of the same freight settlement (AcertoFrete). Inside one transactional block it finds
 * the settlement by absolute NUFIN, picks the lowest open NUFIN of that settlement other than the
 * reversed one, and creates a copy of each detail record pointed at it. A session property named
 * after the detail listener is set to true around the copying and reset to false in both the block
 * and the outer finally. Canceled transactions end quietly; other failures are wrapped and
 * registered.
 */
package br.com.meldaria.timloteamento.model.boletos;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class EstornoLoteamHelper {
	private WrapperVO financeiroEmEstornoVO;

	public EstornoLoteamHelper(WrapperVO financeiroEmEstornoVO) {
		super();
		this.financeiroEmEstornoVO = financeiroEmEstornoVO;
	}

	/**
	 * Caso o financeiro possua um acerto de frete, será copiado o detalhamento do financeiro em estorno para o financeiro em aberto do acerto de frete.
	 * 
	 * @throws Exception
	 */
	public void trataRecomposicaoEstornoParc() throws Exception {
		// Starts null so that the finally block can still call close if open itself throws.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execEnsuringTX(new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					try {
						JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", true);
						EntityFacadeW dwf = EntityFacadeW.newDWF();
						// Compares absolute values on both sides, so a NUFIN of -10 or 10 finds a
						// settlement recorded with either sign; only the first match is used.
						Collection<WrapperVO> acertoFreteColl = dwf.findByDynamicFilter("AcertoFrete", " ABS(NUFIN) = " + financeiroEmEstornoVO.asBigDecimal("NUFIN").abs());
						if (acertoFreteColl.size() > 0) {
							WrapperVO acertoFreteVO = acertoFreteColl.iterator().next();

							// Parameters are the settlement's NUACERTO and the reversed NUFIN: the
							// reversed entry is excluded, only entries without DHBAIXA qualify,
							// and ascending order puts the lowest NUFIN first.
							StringBuilder sql = new StringBuilder();
							sql.append(" SELECT FIN.NUFIN FROM TGFFIN FIN ");
							sql.append(" INNER JOIN TGFFRE FRE ON FIN.NUFIN = FRE.NUFIN ");
							sql.append(" WHERE FRE.NUACERTO = ? ");
							sql.append(" AND FRE.NUFIN <> ? ");
							sql.append(" AND FIN.DHBAIXA IS NULL ");
							sql.append(" ORDER BY FIN.NUFIN ASC ");

							BigDecimal nufin = Query.findBigDecimal(sql.toString(), new BigDecimal[] { acertoFreteVO.asBigDecimal("NUACERTO"), financeiroEmEstornoVO.asBigDecimal("NUFIN") });
							// No open entry in the settlement means nothing is copied.
							if (nufin != null) {
								WrapperVO financeiroDestinoVO = dwf.findByPK("Financeiro", nufin);

								for (WrapperVO detalhamentoVO : financeiroEmEstornoVO.loadMany("TimDetalhamentoLoteamento")) {
									DynamicVO novoDetalhamentoVO = dwf.newVO("TimDetalhamentoLoteamento");
									detalhamentoVO.copyPersistentPropertiesTo(novoDetalhamentoVO);
									// The copy keeps every persistent value of the source except
									// LDTPARCELA, repointed to the destination entry, and
									// LDTCODIGO, cleared so the new record does not carry the
									// source's code.
									novoDetalhamentoVO.setProperty("LDTPARCELA", financeiroDestinoVO.asBigDecimal("NUFIN"));
									novoDetalhamentoVO.setProperty("LDTCODIGO", null);
									dwf.createEntity("TimDetalhamentoLoteamento", novoDetalhamentoVO);
								}
							}
						}
						JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", false);
					} catch (Exception ex) {
						//se cancelada não precisa sinalizar que está errado
						if (!((Object) ex instanceof JapeSession.CanceledTransactionException)){
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "TIM_E01068", new IllegalStateException(ex));
						}
					}
				}
			});
		} finally {
			// Runs even when the block throws before its own reset, so the flag never stays true
			// in the session.
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", false);
			JapeSession.close(hnd);
		}

	}
}
