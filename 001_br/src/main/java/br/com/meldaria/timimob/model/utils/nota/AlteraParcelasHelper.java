/*
 * Replaces the financial installments of one note. The constructor loads the note header.
 * alterarParcelas then checks every due-date/value pair and deletes the note's Financeiro rows
 * with RECDESP 0, 1 or -1, keeping the first one found as a template. It then creates one cloned
 * Financeiro row per map entry. alteraParcelasLote runs the same path in LOTEAMENTO mode, which
 * also fills contract and bank-account fields. The private steps share state through the fields,
 * so removal must run before generation, because removal is what sets the template.
 */
package br.com.meldaria.timimob.model.utils.nota;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

public class AlteraParcelasHelper {
	
	private EntityFacadeW dwf;
	private BigDecimal nuNota;
	private WrapperVO notaVO;
	private WrapperVO finModVO;
	/**
	 * Maps due date to installment value. Time is cleared only during generation, so two keys on
	 * the same day at different hours produce two installments with the same due date.
	 */
	private Map<Timestamp, BigDecimal> dadosParcelas;
	private Modulo modulo;
	private BigDecimal timContratoLtv;
	/**
	 * Written to TIMORIGEM of every clone in both modes. Only alteraParcelasLote sets it, so an
	 * IMOBILIARIA call writes null, or the value left by an earlier lote call on this instance.
	 */
	private String timOrigem;
	
	private enum Modulo {
		IMOBILIARIA,
		LOTEAMENTO
	}
	
	public AlteraParcelasHelper(BigDecimal nuNota) throws Exception {
		this.nuNota = nuNota;
		this.modulo = Modulo.IMOBILIARIA;
		
		dwf = EntityFacadeW.newDWF();
		notaVO = dwf.findEntityByPrimaryKey("CabecalhoNota", nuNota);
	}
	
	private void removerParcelasPorNumNota() throws Exception {
		FinderWrapper finder = new FinderWrapper("Financeiro", " RECDESP IN (0,1,-1) AND NUNOTA = ?  ", this.nuNota);
		
		Collection<WrapperVO> finList = dwf.findByDynamicFinder(finder);
		
		// No matching row means the note's negotiation type or TOP produced no installments, so
		// there is no template to clone.
		if (finList.size() == 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01001", new MGEModelException("O Tipo de Negociação ou TOP vinculado a nota não foi configurado para gerar parcela(s)."));
		}
		
		// estou verificando apenas o primeiro financeiro encontrado.
		finModVO = (WrapperVO) finList.iterator().next();
		// Loaded before removeByCriteria deletes every row matched by the same finder, including
		// the row this template was read from.
		finModVO.loadVO();
		dwf.removeByCriteria(finder);
	}
	
	private String gerarParcelasFinanceiro() throws Exception {
		StringBuilder msg = new StringBuilder();
		DynamicVO finVO = null;
		// The number is incremented before each use, so the first installment gets 901 and the
		// second 902, in the map's iteration order.
		BigDecimal timParcela = BigDecimal.valueOf(900);
		
		if (!dadosParcelas.isEmpty()) {			
			Timestamp dtVcto = null;
			BigDecimal valorDesdob = null;
			
			for (Map.Entry<Timestamp, BigDecimal> entry : dadosParcelas.entrySet()) {
				valorDesdob = entry.getValue();
				dtVcto = TimeUtils.clearTime(entry.getKey());
				
				finVO = finModVO.buildClone();
				finVO.setProperty("NUFIN", null);
				finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdob, 2));
				finVO.setProperty("DTVENC", dtVcto);
				finVO.setProperty("DTVENCINIC", dtVcto);
				finVO.setProperty("TIMORIGEM", this.timOrigem);
				finVO.setProperty("TIMPARCELA", timParcela = timParcela.add(BigDecimal.ONE));
				
				// For each installment the lookups run from the contract to its LTVLOTE lot, from
				// the lot to LTELOTEAMENTO, and from that record to its LOTCCENTRADA bank account.
				// That account's CODCTABCOINT, CODBCO and CODEMP replace the template's.
				if (Modulo.LOTEAMENTO.equals(this.modulo)) {
					// conta bancária de entrada do loteamento ligado ao contrato
					DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", this.timContratoLtv);
					DynamicVO loteVO = dwf.findByPK("TimLote", contratoVO.asBigDecimal("LTVLOTE"));
					DynamicVO loteamVO = dwf.findByPK("TimLoteamento", loteVO.asBigDecimal("LTELOTEAMENTO"));
					DynamicVO contaVO = dwf.findByPK("ContaBancaria", loteamVO.asBigDecimal("LOTCCENTRADA"));
					
					finVO.setProperty("TIMCONTRATOLTV", this.timContratoLtv);
					finVO.setProperty("CODCTABCOINT", contaVO.getProperty("CODCTABCOINT"));
					finVO.setProperty("CODBCO", contaVO.getProperty("CODBCO"));
					finVO.setProperty("CODEMP", contaVO.getProperty("CODEMP"));
					finVO.setProperty("CODPROJ", notaVO.getProperty("CODPROJ"));
				}
				
				dwf.createEntity("Financeiro", finVO);
			}
			
			msg.append("Parcelas alteradas com sucesso!");
		} else {
			msg.append("Não foram fornecidos dados de parcelas para alteração!");
		}
		
		return msg.toString();
	}
	
	/**
	 * Runs before anything is deleted, so a bad entry leaves the existing installments untouched.
	 * For example, a value of 0 or -5 throws TIM_E01003, a null date throws TIM_E01002, and an
	 * empty map passes.
	 */
	private void validarAlteracaoParcelas() throws Exception {
		Timestamp dtVcto = null;
		BigDecimal valorDesdob = BigDecimal.ZERO;
		for (Map.Entry<Timestamp, BigDecimal> entry : this.dadosParcelas.entrySet()) {
			dtVcto = entry.getKey();
			valorDesdob = entry.getValue();
			
			if (dtVcto == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01002", new MGEModelException("Data de Vencimento da Parcela inválido ou não foi informada!"));	
			} else if (valorDesdob == null || valorDesdob.compareTo(BigDecimal.ZERO) <= 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01003", new MGEModelException("Valor da Parcela (" + valorDesdob + ") inválido ou não foi informado!"));
			}
		}
	}
	
	public void alterarParcelas(Map<Timestamp, BigDecimal> dadosParcelas) throws Exception {
		this.dadosParcelas = dadosParcelas;
		
		// antes de fazer qualquer alteração, verificamos se os dados estão completos.
		validarAlteracaoParcelas();
		
		// removemos todas as parcelas que tem o vinculo com a nota inserida.
		if (!this.dadosParcelas.isEmpty()) {
			// With an empty map nothing is removed and generation only builds the not-provided
			// message, so the current installments stay as they are.
			removerParcelasPorNumNota();
		}
		
		// geramos as parcelas financeiras
		gerarParcelasFinanceiro();
	}
	
	public void alteraParcelasLote(Map<Timestamp, BigDecimal> dadosParcelas, BigDecimal timContratoLtv, String timOrigem) throws Exception {
		// The mode is set before the try, and the finally restores IMOBILIARIA even if validation
		// or persistence throws. Later alterarParcelas calls on this instance therefore skip the
		// contract fields.
		this.modulo = Modulo.LOTEAMENTO;
		
		try {
			this.dadosParcelas = dadosParcelas;
			this.timContratoLtv = timContratoLtv;
			this.timOrigem = timOrigem;
			
			this.alterarParcelas(dadosParcelas);
		} finally {
			// voltando o módulo para imobiliária
			this.modulo = Modulo.IMOBILIARIA;
		}
	}
}
