/*
 * Creates one TimDetalhamento record for each open future rental installment of a contract and
 * negotiation, taking its values from an IncluirDtlsAluguel. incluir first calls
 * buscarParcelasAbertas, which checks the installment range and loads matching Financeiro rows in
 * installment order. It then builds the records with a running counter, which drives both the
 * shifted due date and the "k/n" complement.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

public class IncluirDtlsNegociacaoHelper {
	private EntityFacadeW dwfFacade;
	private IncluirDtlsAluguel params;

	public IncluirDtlsNegociacaoHelper(IncluirDtlsAluguel params) throws Exception {
		this.params = params;
		this.dwfFacade = EntityFacadeW.newDWF();
	}

	public int incluir() throws Exception {
		// Buscar parcelas subsequentes em aberto
		Collection<WrapperVO> parcelasAbertas = buscarParcelasAbertas();
		// Raises a registered error instead of returning 0 when nothing matches.
		if (parcelasAbertas.isEmpty()) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01634",
					new MGEModelException("N\u00e3o foram encontradas parcelas em aberto para serem inseridos detalhamentos."));
		}
		//Contador para incremento do valor do vencimento
		int i = 0;
		// Inserir Detalhamentos
		String dtlComplemnto = (StringUtils.getNullAsEmpty(params.getDtlComplemento()).replace("%", "%%") + " - %s/" + params.getParcelaFim().intValue()).trim();
		for (WrapperVO parcelaVO : parcelasAbertas) {
			BigDecimal nuFin = parcelaVO.asBigDecimal("NUFIN");
			DynamicVO detalhamento = dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
			detalhamento.setProperty("DTLPARCELA", nuFin);
			detalhamento.setProperty("DTLCONTRATOLOC", params.getContratoLocacao());
			detalhamento.setProperty("DTLNEGOCIACAO", params.getCodNegociacao());
			detalhamento.setProperty("DTLHISTORICO", params.getDtlHistorico());
			detalhamento.setProperty("DTLRECEBEDE", params.getRecebeDe());
			detalhamento.setProperty("DTLREPASSAPARA", params.getRepasapara());
			detalhamento.setProperty("DTLJUROSMULTA", params.getJurosMulta());
			detalhamento.setProperty("DTLTAXAADM", params.getTaxaAdm());
			detalhamento.setProperty("DTLIRRF", params.getIncideIRRF());
			detalhamento.setProperty("DTLVALOR", params.getValor());
			detalhamento.setProperty("DTLGARANTIDO", params.getDtlGarantido());
			detalhamento.setProperty("DTLPARCDESP", params.getParceiroDespesa());
			// Uses i before the format call below increments it. The first record therefore gets
			// dtVencInicial plus 0 months, the second plus 1 month, and so on.
			detalhamento.setProperty("DTLDTVENCDESP",
					params.getDtVencInicial()==null? null:new Timestamp(TimeUtils.add(params.getDtVencInicial().getTime(),i,Calendar.MONTH)));
			// Increments the counter while formatting, so the records read "1/n", "2/n", and so
			// on. The denominator is parcelaFim, even if fewer installments were found.
			detalhamento.setProperty("DTLCOMPLEMENTO", String.format(dtlComplemnto,(i=i+1)));
			dwfFacade.createEntity("TimDetalhamento", detalhamento);
		}
		
		
		// i equals the number of records created.
		return i;

		
	}

	/**
	 * The range check happens here, before the query runs. That is why a null parcelaFim raises an
	 * error even when no installment would match.
	 */
	private Collection<WrapperVO> buscarParcelasAbertas() throws Exception {
		Object[] parmsWhere = null;
		StringBuilder whereSB = new StringBuilder("this.TIMCONTRATOLOC = ? ");
		whereSB.append(" AND this.TIMNEGOCIACAO = ? ");
		// Only installments whose due date is not yet past are selected. Renegotiated rows are
		// excluded, and a null flag counts as 'N'.
		whereSB.append(" AND this.DTVENCINIC >= SYSDATE ");
		whereSB.append(" AND this.TIMPARCELA >= ?  ");
		whereSB.append(" AND nullValue(this.TIMORIGRENEG,'N') = 'N' ");
		whereSB.append(" AND this.TIMORIGEM = 'AL' ");
		if (params.getParcelaFim() != null) {
			whereSB.append(" AND this.TIMPARCELA <= ? ");
			BigDecimal parcelaFim = params.getParcelaIni().add(params.getParcelaFim().subtract(BigDecimal.ONE));
			parmsWhere = new Object[] { params.getContratoLocacao(), params.getCodNegociacao(), BigDecimalUtil.getValueOrZero(params.getParcelaIni()), parcelaFim };
		} else {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00487",
					new MGEModelException("Informe a quantidade de parcelas nas quais deseja aplicar este detalhamento."));
		}
		// Macros such as nullValue are translated for the database before the finder runs.
		whereSB = MacroTranslator.translate(whereSB);
		FinderWrapper finder = new FinderWrapper("Financeiro", whereSB.toString(), parmsWhere);
		// The ordering makes the month offsets and counters follow installment numbers.
		finder.setOrderBy(" this.TIMPARCELA ");
		return dwfFacade.findByDynamicFinder(finder);
	}
	

}
