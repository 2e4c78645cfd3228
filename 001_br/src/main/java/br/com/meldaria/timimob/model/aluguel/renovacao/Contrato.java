/*
 * Links a lease contract and one of its negotiations to a renewal, applies that renewal, and
 * undoes it. vincular computes a compound correction rate from index values and creates a
 * TimRenovacaoContrato row in stage "PE". renovar reads that row back by (RCTCODIGO, loccodigo),
 * closes the current negotiation as "RE", clones it into a new negotiation with the renewed values
 * and generates its rents. cancelar removes the later negotiations and their rents and restores
 * the old negotiation and contract. The row must be created by vincular before renovar can find
 * it, and cancelar only reverses what renovar wrote.
 */
package br.com.meldaria.timimob.model.aluguel.renovacao;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.AlugueisNegociacaoHelper;
import br.com.meldaria.timimob.model.aluguel.NegociacaoBO;
import br.com.meldaria.timimob.model.utils.IndiceQtdMes2Provider;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.indice.AcumuladorIndices2;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class Contrato {
	/**
	 * Facade shared by all three methods for every lookup, create and remove.
	 */
	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	private WrapperVO renovacaoVO;
	private BigDecimal loccodigo;
	private BigDecimal lcrcontador;
	
	/**
	 * loccodigo and lcrcontador together form the TimNegociacao key. Nothing is looked up here, so
	 * bad keys fail only inside the method that is called.
	 */
	public Contrato(WrapperVO renovacaoVO,BigDecimal loccodigo,BigDecimal lcrcontador) throws Exception{
		this.renovacaoVO = renovacaoVO;
		this.loccodigo = loccodigo;
		this.lcrcontador = lcrcontador;
	}

	public void vincular() throws Exception{
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		// Runs the lookups and the insert in one transaction, so a failure at createEntity leaves
		// no partial row.
		hnd.execWithTX(new JapeSession.TXBlock(){
			@Override
			public void doWithTx() throws Exception {

				//busca o contrato e a negociação a serem vinculados à renovação
				DynamicVO contratoVO = dwf.findByPK("TimLocacao", loccodigo);

				DynamicVO negociacaoVO = dwf.findByPK("TimNegociacao", new Object[]{loccodigo, lcrcontador});
				int qtdMeses = negociacaoVO.asInt("LCRPRAZOLOCACAO");
				BigDecimal codMoeda = contratoVO.asBigDecimal("LOCINDEXADOR");
				Timestamp dtProxReajuste = contratoVO.asTimestamp("LOCDATABASE");
				// Requests qtdMeses index values for the contract's indexer, bounded by the
				// renewal base date and the contract's LOCDATABASE.
				Collection<BigDecimal> indiceColl = new IndiceQtdMes2Provider(codMoeda, renovacaoVO.asTimestamp("RCTDTBASE"), dtProxReajuste).buscarIndices(BigDecimal.valueOf(qtdMeses));

				// The compound result is used as a fraction. For example, 0.0451234567 is stored
				// as 4.51235 in CTRTXCORRECAO (×100, 5 places), and a rent of 1000 becomes 1045.12
				// (×1.0451234567, 2 places).
				BigDecimal txCorr = new AcumuladorIndices2(indiceColl).getAcumuladoComposto();

				DynamicVO ctrVO = dwf.getDefaultVO("TimRenovacaoContrato");
				ctrVO.setProperty("CTRRENOVACAO", renovacaoVO.get("RCTCODIGO"));
				ctrVO.setProperty("CTRCONTRATO",loccodigo);
				ctrVO.setProperty("CTRNEGOCIACAO", lcrcontador);
				ctrVO.setProperty("CTRESTAGIO", "PE");
				// Only rows with "S" here are picked up by RenovadorHelper.efetivar; rows with "N"
				// stay in "PE".
				String aprovado = MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timaprovincon") ? "S" : "N";
				ctrVO.setProperty("CTRAPROVADO", aprovado);
				ctrVO.setProperty("CTRINDICE",codMoeda);
				ctrVO.setProperty("CTRTXCORRECAO", MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timzeratxcor") ? BigDecimal.ZERO : BigDecimalUtil.getRounded(txCorr.multiply(BigDecimal.valueOf(100)), 5));
				ctrVO.setProperty("CTRQTDMESES",BigDecimal.valueOf(qtdMeses));
				// renovar takes the new term from CTRQTDMESESRENOVAR, not from CTRQTDMESES.
				ctrVO.setProperty("CTRQTDMESESRENOVAR",ctrVO.getProperty("CTRQTDMESES"));
				ctrVO.setProperty("CTRVALORALUGUEL", MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timzeratxcor") ? BigDecimalUtil.getRounded(negociacaoVO.asBigDecimal("LCRVALORALUGUEL").multiply(BigDecimal.ONE), 2) : BigDecimalUtil.getRounded(negociacaoVO.asBigDecimal("LCRVALORALUGUEL").multiply(txCorr.add(BigDecimal.ONE)),2));
				ctrVO.setProperty("CTRDIAVENCIMENTO", negociacaoVO.getProperty("LCRDIAVENC"));
				ctrVO.setProperty("CTRLOG","Vinculado com sucesso!");
				dwf.createEntity("TimRenovacaoContrato", ctrVO);

			}});
	}

	public void renovar() throws Exception{
		// Loaded outside the transaction so the catch block below can still write the failure onto
		// this row.
		WrapperVO ctrVO = dwf.findByPK("TimRenovacaoContrato", new Object[] {  renovacaoVO.get("RCTCODIGO"), loccodigo });
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();

		try {
			// A missing rent counts as zero. This throw is caught by the catch below, so the row
			// ends in "PE" with the message in its log instead of the error reaching the caller.
			if (ctrVO.asBigDecimalOrZero("CTRVALORALUGUEL").compareTo(BigDecimal.ZERO) <= 0) {
				EntityMetadata meta = new EntityMetadata("TimRenovacaoContrato");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00665", new MGEModelException("O campo \"" + meta.getFieldLabel("CTRVALORALUGUEL") + "\" deve ter uma valor maior que zero"));
			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					
					//encerra a negociação atual e atualiza o contrato
					WrapperVO contratoVO = dwf.findByPK("TimLocacao", loccodigo);
					WrapperVO negociacaoVO = dwf.findByPK("TimNegociacao", new Object[]{loccodigo, lcrcontador});
					DynamicVO indiceVO = dwf.findByPK("Moeda", contratoVO.asBigDecimal("LOCINDEXADOR"));
					
					NegociacaoBO negBO = new NegociacaoBO();
					//define uma data de términino para a negociação se esta não possuir
					Timestamp dtTermino = negociacaoVO.asTimestamp("LCRDATATERMINO");
					if(dtTermino == null){
						negociacaoVO.setProperty("LCRDATATERMINO", negBO.calcDtTermino(negociacaoVO.asTimestamp("LCRDATAINICIO"),negociacaoVO.asInt("LCRPRAZOLOCACAO")));
					}
					negociacaoVO.set("LCRESTAGIO", "RE");
					negociacaoVO.persist();
					contratoVO.set("LOCVALORMERCADO",ctrVO.get("CTRVALORALUGUEL"));
					contratoVO.set("LOCPRAZODELOCACAO",ctrVO.get("CTRQTDMESESRENOVAR"));
					contratoVO.persist();

					//cria uma nova negociacao
					DynamicVO novaNegVO = negociacaoVO.buildClone();
					novaNegVO.setProperty("LCRCODIGO",null); 
					novaNegVO.setProperty("LCRCONTADOR",null);
					novaNegVO.setProperty("LCRGEROUPARCELAS","N");
					novaNegVO.setProperty("LCRESTAGIO","EF");
					novaNegVO.setProperty("LCRDATARENEGOCIACAO",null);
					novaNegVO.setProperty("LCRDIAVENC", ctrVO.get("CTRDIAVENCIMENTO"));
					novaNegVO.setProperty("LCRVALORALUGUEL",ctrVO.get("CTRVALORALUGUEL"));
					novaNegVO.setProperty("LCRPRAZOLOCACAO",ctrVO.get("CTRQTDMESESRENOVAR"));
					// The new negotiation starts the day after the old one ends, for example 31
					// Jan to 1 Feb. Its end is then computed from CTRQTDMESESRENOVAR months.
					novaNegVO.setProperty("LCRDATAINICIO",TimTimeUtils.addDays(negociacaoVO.asTimestamp("LCRDATATERMINO"),1));
					novaNegVO.setProperty("LCRDATATERMINO",negBO.calcDtTermino(novaNegVO.asTimestamp("LCRDATAINICIO"), novaNegVO.asInt("LCRPRAZOLOCACAO")));
					novaNegVO.setProperty("LCRUSUARIO",null);
					novaNegVO.setProperty("LCRDHALTER",null);
					StringBuilder msg = new StringBuilder();
					msg.append("Reajuste de contrato utilizando taxa de ");
					msg.append(BigDecimalUtil.formatCurrency(ctrVO.asBigDecimal("CTRTXCORRECAO"), 5));
					msg.append("% e índice ");
					msg.append(indiceVO.asString("NOMEMOEDA"));
					msg.append(".");
					novaNegVO.setProperty("LCROBSERVACAO", msg.toString());

					ctrVO.persist();
					
					novaNegVO = dwf.createEntity("TimNegociacao", novaNegVO);

					//gera os aluguéis novos
					AlugueisNegociacaoHelper aluguelHelper = new AlugueisNegociacaoHelper();
					// Generates the rents of the new negotiation only, keyed by its freshly
					// created counter.
					aluguelHelper.gerar(loccodigo, novaNegVO.asBigDecimal("LCRCONTADOR"));
															
					ctrVO.set("CTRESTAGIO","RE");					
					ctrVO.set("CTRLOG","Renovado com sucesso!");
					ctrVO.persist();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			ctrVO.reloadVO();
			ctrVO.set("CTRESTAGIO", "PE");
			ctrVO.set("CTRLOG",ExceptionNavigator.getLastNotEmptyMessage(e));
			ctrVO.persistInNewTran();
		}
	}	
	
	
	public void cancelar() throws Exception{
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		hnd.execWithTX(new JapeSession.TXBlock(){
			@Override
			public void doWithTx() throws Exception {

				//remove a negociação criada pela renovação e os seus aluguéis
				AlugueisNegociacaoHelper aluguelHelper = new AlugueisNegociacaoHelper();
				// Removes every negotiation of the contract whose counter is above lcrcontador,
				// not only the one renovar created, together with its rents.
				for (WrapperVO novaNegVO : dwf.findByFinder("TimNegociacao", "this.LCRCONTRATO = ? AND this.LCRCONTADOR > ?", new Object[]{loccodigo, lcrcontador})) {
					aluguelHelper.removerAlugueis(loccodigo, novaNegVO.asBigDecimal("LCRCONTADOR"));
					novaNegVO.remove();
				}

				//reativa a negociação renovada e restaura o contrato
				WrapperVO negociacaoVO = dwf.findByPK("TimNegociacao", new Object[]{loccodigo, lcrcontador});
				negociacaoVO.set("LCRESTAGIO", "EF");
				negociacaoVO.persist();
				WrapperVO contratoVO = dwf.findByPK("TimLocacao", loccodigo);
				contratoVO.set("LOCVALORMERCADO", negociacaoVO.asBigDecimal("LCRVALORALUGUEL"));
				contratoVO.set("LOCPRAZODELOCACAO", negociacaoVO.asBigDecimal("LCRPRAZOLOCACAO"));
				contratoVO.persist();

				WrapperVO ctrVO = dwf.findByPK("TimRenovacaoContrato", new Object[] { renovacaoVO.get("RCTCODIGO"), loccodigo });
				ctrVO.set("CTRESTAGIO", "CN");
				ctrVO.set("CTRLOG", "Renovação cancelada!");
				ctrVO.persist();
			}
		});
	}
}
