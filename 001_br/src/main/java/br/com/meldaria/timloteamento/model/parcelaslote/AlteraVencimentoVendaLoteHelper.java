/*
 * Moves the due date of one receivable installment linked to a lot-sale contract and recalculates
 * its late or early-payment adjustments. The constructor loads the contract and strips the time
 * from the base renegotiation date and the new due date. alterar then loads the financial record
 * into finVO, which every private step reads and reloads around its writes. Depending on
 * TIMORIGEM, alterar rejects the installment, hands it to AlteraVencimentoHelper, or clears old
 * late charges and runs late correction or reajustar with postergar/desbloquear before
 * salvarDtVencNovo. Around some writes, a JapeSession property is set to TRUE and reset to FALSE
 * in finally blocks.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.Periodo;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timloteamento.model.bo.DetalhaLoteamBO;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.CorrecaoMora;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.DadosReajuste;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.GravadorAntecipadoUnicos;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.GravadorAtrasoUnicos;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.DescaptalizadorPrice;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class AlteraVencimentoVendaLoteHelper {
	private EntityFacadeW dwf = EntityFacadeW.newDWF();

	private Timestamp dtBaseReneg;
	private WrapperVO contratoVO;
	private WrapperVO finVO;
	/**
	 * Set by alterar from DTVENCINIC with the time cleared; postergar, corrigirAtraso and
	 * reajustar all rely on it, so they only work after alterar has run.
	 */
	private Timestamp dtVencOrig;
	private Timestamp dtVencNovo;

	/**
	 * Clearing the time makes the later before/after/compareTo checks compare whole days only.
	 */
	public AlteraVencimentoVendaLoteHelper(BigDecimal ltvCodigo, Timestamp dtBaseReneg, Timestamp dtVencNovo)
			throws Exception {
		this.contratoVO = dwf.findEntityByPrimaryKey("TimContratoVendaLote", ltvCodigo);
		this.dtBaseReneg = dtBaseReneg = TimeUtils.clearTime(dtBaseReneg);
		this.dtVencNovo = dtVencNovo = TimeUtils.clearTime(dtVencNovo);
	}
	
	/**
	 * Reloads first so the persist is based on the rows the earlier steps' gravadores already
	 * changed, then reloads again for the caller.
	 */
	private void salvarDtVencNovo() throws Exception {
		finVO.reloadVO();

		finVO.setProperty("DTVENC", dtVencNovo);
		finVO.persist();

		finVO.reloadVO();
	}
	
	/**
	 * Called when the date moves earlier or stays the same; it marks the installment as no longer
	 * blocked.
	 */
	private void desbloquear() throws Exception {
		finVO.reloadVO();

		finVO.setProperty("TIMBLOQUEADA", "N");
		finVO.persist();

		finVO.reloadVO();
	}
	
	/**
	 * Does nothing unless the timhabilpost parameter is on; Price contracts capitalise interest
	 * for each month of delay, others only move both due dates.
	 */
	private void postergar() throws Exception {
		boolean paramHabilPost = MGEParameters.asBoolean(
				"mge.timlte",
				"br.com.meldaria.timloteamento.parametro.timhabilpost");
		if(	!paramHabilPost
		) {
			return;
		}
				
		finVO.reloadVO();

		boolean ehPrice = contratoVO.asBoolean("LTVTABELAPRICE");
		
		if(ehPrice) {
			FinderWrapper finderDeta = new FinderWrapper("TimDetalhamentoLoteamento", " LDTPARCELA = ? ",
					finVO.get("NUFIN"));
			// Sorts detail rows whose LDTRECEBEDE is CHR(73), the character 'I', after all other
			// rows.
			finderDeta.setOrderBy("CASE WHEN LDTRECEBEDE = CHR(73) /* 'I' ORDER BY APAGA */ THEN 1 ELSE 0 END");
	
			Collection<DynamicVO> detaColl = (Collection<DynamicVO>) (Collection) dwf.findByFinder(finderDeta);

			ParcelaVO parcelaVO = new ParcelaVO(finVO);
			parcelaVO.setDtVenc(dtVencNovo);
			parcelaVO.setVlrDesdob(DetalhaLoteamBO.calcularValorLiquido(detaColl));
	
			// Only a positive month count capitalises interest; a zero or negative count leaves
			// the Price installment untouched.
			int difMeses = TimTimeUtils.getDifferenceInMonths(dtVencNovo, dtVencOrig);
			if (difMeses > 0) {
				
				BigDecimal txJuro = BigDecimalUtil.divide(contratoVO.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100L), 64);
				// Compound interest on the net value, e.g. net 1000.00, LTVMAISJUROS 1 gives
				// txJuro 0.01; two months gives 1000 × (1.01² − 1) = 20.10, so vlrDesdob is
				// 1020.10 and vlrAmort 1000.00.
				BigDecimal vlrJuros = BigDecimalUtil.getRounded(parcelaVO.getVlrDesdob().multiply(txJuro.add(BigDecimal.ONE).pow(difMeses).subtract(BigDecimal.ONE)),2);
				BigDecimal vlrDesdob = BigDecimalUtil.getRounded(parcelaVO.getVlrDesdob().add(vlrJuros),2) ;
				BigDecimal vlrAmort = BigDecimalUtil.getRounded(vlrDesdob.subtract(vlrJuros),2);
						
				finVO.set("VLRDESDOB", vlrDesdob);

				VendaLoteHelper.definirFinancPriceDetalhamentos(finVO, vlrJuros, vlrAmort);
	
				// Takes the detail rows built by definirFinancPriceDetalhamentos and detaches them
				// from finVO. The existing rows for this NUFIN are deleted first, then the new
				// ones are written, so the old and new sets never exist side by side.
				detaColl = finVO.asCollection("TimDetalhamentoLoteamento");
				finVO.set("TimDetalhamentoLoteamento", null);

				dwf.removeByCriteria(finderDeta);
				finVO.reloadVO();
	
				VendaLoteHelper.persistirDetalhamentos(finVO, detaColl);
				finVO.reloadVO();
	
				finVO.set("DTVENCINIC", dtVencNovo);
				finVO.set("DTVENC", dtVencNovo);
				finVO.set("VLRDESDOB", vlrDesdob);
				finVO.persist();
			}
		} else {
			finVO.set("DTVENCINIC", dtVencNovo);
			finVO.set("DTVENC", dtVencNovo);
			finVO.persist();
		}
		
		finVO.reloadVO();
	}

	/**
	 * Computes late charges up to the new date and writes monetary correction, interest and fine
	 * over the period from the original to the new date. Nothing is written when the corrector
	 * returns no result or no late part.
	 */
	private void corrigirAtraso() throws Exception {
		finVO.reloadVO();

		ParcelaVO parcelaVO = new ParcelaVO(finVO);

		CorretorParcelaHelper corretor = new CorretorParcelaHelper(new ContratoVO(contratoVO), dtBaseReneg);
		CorretorParcelaHelper.Result result = corretor.corrigir(parcelaVO, dtVencNovo);

		CorrecaoMora cor = null;
		if (result != null) {
			cor = result.getAtraso();
		}

		if (cor != null) {
			GravadorAtrasoUnicos gravador = new GravadorAtrasoUnicos(finVO.asBigDecimal("NUFIN"),
					new Periodo(dtVencOrig, dtVencNovo));
			gravador.updateCorrMonet(cor.getCorrMonetaria());
			gravador.updateJuro(cor.getJuro());
			gravador.updateMulta(cor.getMulta());

			finVO.reloadVO();
		}
	}

	/**
	 * Previous early-payment entries are cleared before the new adjustment is written. Note the
	 * period runs from the new date to the original one, the reverse of corrigirAtraso.
	 */
	private void reajustar() throws Exception {
		GravadorAntecipadoUnicos.clearAntecipado(finVO.asBigDecimal("NUFIN"));

		finVO.reloadVO();

		ParcelaVO parcelaVO = new ParcelaVO(finVO);
		parcelaVO.setDtVenc(dtVencNovo);

		CorretorParcelaHelper corretor = new CorretorParcelaHelper(new ContratoVO(contratoVO), dtBaseReneg);
		CorretorParcelaHelper.DadosVencer dadosVencer = corretor.getDadosVencer();

		DadosReajuste dadosReajuste = new DadosReajuste();
		dadosReajuste.setIndiceAcumulado(dadosVencer.getIndiceAcumulado());
		dadosReajuste.setJuroAcumulado(dadosVencer.getJuroAcumulado());
		dadosReajuste.setNomeMoeda(dwf.findEntityByPrimaryKey("Moeda", dadosVencer.getCodMoeda()).asString("NOMEMOEDA"));
		dadosReajuste.setQtdMeses(dadosVencer.getQtdMeses());
		dadosReajuste.setTxJuro(dadosVencer.getTxJuro());

		GravadorAntecipadoUnicos gravador = new GravadorAntecipadoUnicos(finVO.asBigDecimal("NUFIN"),
				new Periodo(dtVencNovo, dtVencOrig));
		
		CorretorParcelaHelper.Result result = null;

		if (dadosVencer.ehPrice()) {
			result = corretor.corrigir(parcelaVO, dtVencNovo);
			dadosReajuste.setReajuste(result.getPrice());
			gravador.gravarPrice(dadosReajuste);
			
			// When a Price installment is brought forward, its value is discounted back from the
			// original date to the new one. The difference, e.g. 1020.10 discounted to 1000.00
			// leaving 20.10, is recorded as a withdrawal.
			if(dtVencNovo.before(dtVencOrig)) {
				finVO.reloadVO();
				BigDecimal vlrDesdob = finVO.asBigDecimal("VLRDESDOB");
				
				DescaptalizadorPrice calcAteVenc = new DescaptalizadorPrice(dtVencNovo, dadosVencer.getTxJuro());
				calcAteVenc.carregarConfig();
				BigDecimal vlrDesdobNovo = calcAteVenc.descaptalizar(dtVencOrig, vlrDesdob);				
				BigDecimal vlrRetirada = vlrDesdob.subtract(vlrDesdobNovo);
	
				gravador.gravarRetiradaPrice(vlrRetirada);
			}
		} else {
			result = corretor.corrigir(parcelaVO, dtVencNovo);
			dadosReajuste.setReajuste(result.getGradiente());
			gravador.gravarGradiente(dadosReajuste);
		}

		finVO.reloadVO();
	}

	private void limparCorrAtraso() throws Exception {
		String timOrigem = StringUtils.getNullAsEmpty(finVO.asString("TIMORIGEM"));

		// PC installments clear their late charges with the recalculation property set; finally
		// resets it even if clearing fails.
		if ("PC".equals(timOrigem)) {
			try {
				JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", Boolean.TRUE);
				GravadorAtrasoUnicos.clearAtraso(finVO.asBigDecimal("NUFIN"));
			} finally {
				JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", Boolean.FALSE);
			}
		} else {
			GravadorAtrasoUnicos.clearAtraso(finVO.asBigDecimal("NUFIN"));
		}

		finVO.reloadVO();
	}

	public void alterar(BigDecimal nuFin) throws Exception {
		finVO = dwf.findEntityByPrimaryKey("Financeiro", nuFin);

		dtVencOrig = TimeUtils.clearTime(finVO.asTimestamp("DTVENCINIC"));
		String timOrigem = StringUtils.getNullAsEmpty(finVO.asString("TIMORIGEM"));
		
		// Only receivables (RECDESP = 1) that are not yet settled may continue.
		if (BigDecimal.ONE.compareTo(finVO.asBigDecimal("RECDESP")) != 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01445",
					new MGEModelException("Não é permitido alterar o vencimento de parcelas que não sejam de receita."));
		}else if(finVO.asTimestamp("DHBAIXA") != null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01446",
					new MGEModelException("Não é permitido alterar o vencimento de parcelas baixadas."));
		}else if(timOrigem.isEmpty() || "AR,EN,PD,FI,PC,AC,PI,RL".indexOf(timOrigem) == -1) {
			if(!timOrigem.isEmpty() && "MF,JU,OU,CM".indexOf(timOrigem) > -1){
				AlteraVencimentoHelper alteraVencHelper = new AlteraVencimentoHelper(dtBaseReneg, dtVencNovo);
				alteraVencHelper.alterar(nuFin);
				return;
			}else {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01447",
						new MGEModelException("Não é permitido utilizar esta rotina para esta parcela."));
		    }
		}
		
		limparCorrAtraso();

		// FI, AC and PI fall through to the readjustment logic below. Other accepted origins such
		// as AR or PC only get late correction when overdue, then the new date. An empty origin
		// never reaches this point because the check above throws.
		if(!"FI-AC-PI".contains(timOrigem)) {
			if("PC".equals(timOrigem)) {
				// Only installments whose original due date is before the base date are corrected
				// for delay.
				if (dtVencOrig.before(dtBaseReneg)) {
					try {
						JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa",Boolean.TRUE);
						corrigirAtraso();
					} finally {
						JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa",Boolean.FALSE);
					}
				}
				try {
					JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", Boolean.TRUE);
					salvarDtVencNovo();
				} finally {
					JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", Boolean.FALSE);
				}
			}else {
				if (dtVencOrig.before(dtBaseReneg)) {
					corrigirAtraso();
				}
				salvarDtVencNovo();
			}
			return;
		}
		
		// A contract without a next-readjustment date skips this check entirely.
		Timestamp dtProxReajuste = contratoVO.asTimestamp("LTVPROXREAJUSTE");
		if (dtProxReajuste != null) {
			dtProxReajuste = TimeUtils.clearTime(dtProxReajuste);

			boolean timpermpapr = MGEParameters.requiredAsBoolean("mge.timlte",
					"br.com.meldaria.timloteamento.parametro.timpermpapr");

			// With timpermpapr off, a new date on or after the next readjustment is checked
			// against the contract's open FI/PI/AC receivables due on or after that date.
			if (!timpermpapr && dtVencNovo.compareTo(dtProxReajuste) >= 0) {
				StringBuilder sql = new StringBuilder();
				sql.append(" SELECT COUNT(*) QTD ");
				sql.append(" FROM TGFFIN ");
				sql.append(" WHERE RECDESP = 1 ");
				sql.append(" AND DHBAIXA IS NULL ");
				sql.append(" AND TIMCONTRATOLTV = ? ");
				sql.append(" AND TIMORIGEM IN('FI','PI','AC') ");
				sql.append(" AND DTVENCINIC >= ? ");

				Object[] params = new Object[] { contratoVO.getProperty("LTVCODIGO"), dtProxReajuste };

				ResultSetVisitor rset = new ResultSetVisitor();
				Query query = new Query(dwf.getDWF(), sql.toString(), params, rset);
				query.execute();

				// Any such installment (QTD greater than zero) blocks the change.
				if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) < 0) {
					StringBuilder msg = new StringBuilder();
					msg.append("Não é permitido alterar a data de vencimento de uma parcela ");
					msg.append("para uma data posterior ou igual a data de próximo reajuste ");
					msg.append("do contrato de venda de lote.");
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00691",
							new MGEModelException(msg.toString()));
				}
			}

		}
		
		// An installment not yet overdue at the base date is readjusted. It is then postponed when
		// the date moves later, or unblocked when it moves earlier or stays the same; in both
		// cases the new date is saved last.
		if (dtVencOrig.compareTo(dtBaseReneg) >= 0) {
			if(dtVencNovo.after(dtVencOrig)) {
				reajustar();
				postergar();
			}else {
				reajustar();
				desbloquear();
			}
			
			salvarDtVencNovo();
		}else {
			// An installment overdue at the base date gets late correction instead of
			// readjustment.
			corrigirAtraso();
			salvarDtVencNovo();
		}
	}
}
