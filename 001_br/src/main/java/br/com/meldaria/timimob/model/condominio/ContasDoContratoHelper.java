/*
 * Builds the two condominium charges of one rental contract inside a closing (fechamento) item and
 * saves them as Financeiro records. gerarContas must run before persisteContas. gerarContas loads
 * the closing data, the contract's rent installment for the reference month and the payment form
 * in force. It then fills finCondComunVO (fixed or variable, chosen by FPCTIPO) and
 * finCondEspecifVO from template Financeiro records named on the empreendimento. Each record
 * starts as a copy of a template from getFinBaseVO and is stamped by getFinModFecVO with the
 * contract, closing, responsible tenant and the rent installment's NUFIN, so the rent lookup has
 * to come first. persisteContas then inserts both records and writes back the closing item that
 * gerarContas updated.
 */
package br.com.meldaria.timimob.model.condominio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.AlugueisNegociacaoHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.data.LocacaoTimeUtils;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class ContasDoContratoHelper {
	private EntityFacade dwfFacade;

	/**
	 * Closing item whose value object is read in gerarContas and replaced in persisteContas.
	 */
	private PersistentLocalEntity fechamentoItemPLE;

	private DynamicVO fechamentoItemVO;

	private DynamicVO fechamentoVO;

	private DynamicVO empreendimentoVO;

	private DynamicVO locacaoVO;

	private DynamicVO formaPagamentoVO;

	private DynamicVO aluguelFixoVO;

	private DynamicVO inquilinoRespVO;

	/**
	 * Holds either the fixed or the variable common charge, whichever geraParcelaCondominioComun
	 * built; both carry origin CC.
	 */
	private DynamicVO finCondComunVO; // Condominio Comun

	private DynamicVO finCondEspecifVO; // Condominio Especifico

	private BigDecimal codContratoLoc;

	private Timestamp fecReferencia;

	private BigDecimal codParcInqResp;

	private BigDecimal codFechamento;

	/**
	 * Totals supplied by the caller; only the variable common charge reads them, somaCRDs as the
	 * divisor and somaCondFixos as the amount taken off the shared expense.
	 */
	private BigDecimal somaCRDs;

	private BigDecimal somaCondFixos;

	private EntityMetadata empreendimentoEMD;

	/**
	 * No lookups happen here; the closing item is first read when gerarContas runs.
	 */
	public ContasDoContratoHelper(PersistentLocalEntity fechamentoItemPLE, BigDecimal somaCRDs, BigDecimal somaCondFixos) throws Exception {
		this.dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		this.fechamentoItemPLE = fechamentoItemPLE;
		this.somaCRDs = somaCRDs;
		this.somaCondFixos = somaCondFixos;
		empreendimentoEMD = new EntityMetadata("TimEmpreendimento");
	}

	/**
	 * The rent installment must be loaded before any charge is built, because getFinModFecVO reads
	 * its NUFIN. formaPagamentoVO must be set before its reference is copied and before fixed or
	 * variable is chosen. Either lookup throws when nothing matches, and then neither charge is
	 * built.
	 */
	public void gerarContas() throws Exception {
		fechamentoItemVO = (DynamicVO) fechamentoItemPLE.getValueObject();
		fechamentoVO = fechamentoItemVO.asDymamicVO("TimFechamento");
		fecReferencia = fechamentoVO.asTimestamp("FECREFERENCIA");
		codContratoLoc = fechamentoItemVO.asBigDecimal("FEICONTRATOLOC");

		// Buscao aluguel fixo para setar o numFin na parcela de Condominio Fixo,
		// Variavel e Especifico.
		buscaParcelaAluguel();

		// Busca a formaPagamentoCond do mês do fechamento.
		buscaFormaPagamento();

		// Records on the closing item which payment form reference was applied; this change is
		// saved only by persisteContas.
		fechamentoItemVO.setProperty("FEIREFFORMAPGTO", formaPagamentoVO.asTimestamp("FPCREFERENCIA"));

		codFechamento = fechamentoItemVO.asBigDecimal("FEIFECHAMENTO");

		locacaoVO = fechamentoItemVO.asDymamicVO("TimLocacao");
		fechamentoVO = fechamentoItemVO.asDymamicVO("TimFechamento");
		empreendimentoVO = fechamentoVO.asDymamicVO("TimEmpreendimento");

		// The tenant partner found here becomes CODPARC of both charges.
		inquilinoRespVO = AlugueisNegociacaoHelper.getInqRespContratoVO(dwfFacade, locacaoVO.asBigDecimal("LOCCODIGO"));
		codParcInqResp = inquilinoRespVO.asBigDecimal("LCLLOCATARIO");

		// The common charge is built first, then the specific one; each throws if its template
		// number is missing on the empreendimento, so a failure in the second step leaves
		// finCondEspecifVO unset.
		geraParcelaCondominioComun();
		geraParcelaCondominioEspecifico();
	}

	/**
	 * Must follow a successful gerarContas, since both charge VOs are only assigned there. Inserts
	 * the common and the specific charge, then writes back the closing item carrying
	 * FEIREFFORMAPGTO.
	 */
	public void persisteContas() throws Exception {
		dwfFacade.createEntity("Financeiro", (EntityVO) finCondComunVO);
		dwfFacade.createEntity("Financeiro", (EntityVO) finCondEspecifVO);

		fechamentoItemPLE.setValueObject((EntityVO) fechamentoItemVO);
	}

	public void geraParcelaCondominioComun() throws Exception {
		// Only the exact value F selects the fixed charge; any other FPCTIPO, null included, falls
		// through to the variable calculation.
		if ("F".equals(formaPagamentoVO.asString("FPCTIPO"))) {
			geraParcelaCondominioFixo();
		} else {
			geraParcelaCondominioVariavel();
		}
	}

	/**
	 * Selects the payment form in force at the closing: the row of this contract whose
	 * FPCREFERENCIA is the latest one not after fecReferencia. With forms referenced January and
	 * April and a March closing, January's form is chosen. If several rows share that reference,
	 * the first one returned is used.
	 */
	public void buscaFormaPagamento() throws Exception, MGEModelException {
		String where = " this.FPCCONTRATOLOC = ? " + " AND this.FPCREFERENCIA = " + "(SELECT MAX(FPC2.FPCREFERENCIA) " + " \t\t\t\t\t    \tFROM TIMFPC FPC2 " + "\t\t\t\t\t   \t\tWHERE FPC2.FPCCONTRATOLOC = this.FPCCONTRATOLOC "
				+ "\t\t\t\t\t\t \tAND FPC2.FPCREFERENCIA <= ? )";

		FinderWrapper finder = new FinderWrapper("TimFormaPagCond", where, new Object[] {codContratoLoc, fecReferencia });

		Collection<DynamicVO> formaPagamentoColl = dwfFacade.findByDynamicFinderAsVO(finder);

		if (formaPagamentoColl.isEmpty()) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01409", new MGEModelException(" O contrato de locação " + codContratoLoc + " não possui forma de pagamento definida. "));
		}

		formaPagamentoVO = (DynamicVO) formaPagamentoColl.iterator().next();
	}

	/**
	 * Finds the contract's rent installment (origin AL) whose initial due date falls from
	 * fecReferencia through the last day of that month; a reference on the 1st spans the whole
	 * month. Only the first match is kept, and its NUFIN is linked into each condominium charge.
	 */
	public void buscaParcelaAluguel() throws Exception, MGEModelException {

		String where = " this.TIMORIGEM = 'AL' " + " AND this.TIMCONTRATOLOC = ? " + " AND this.DTVENCINIC BETWEEN ? AND LAST_DAY(?) ";

		FinderWrapper finder = new FinderWrapper("Financeiro", where, new Object[] {codContratoLoc, fecReferencia, fecReferencia });

		Collection<DynamicVO> formaPagamentoColl = dwfFacade.findByDynamicFinderAsVO(finder);

		if (formaPagamentoColl.isEmpty()) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01410", new MGEModelException(" Não foi encontrada parcela de aluguel para o " + codContratoLoc + " no mês " + TimeUtils.formataDDMMYYYY(fecReferencia) + "."));
		}

		aluguelFixoVO = (DynamicVO) formaPagamentoColl.iterator().next();
	}

	private void geraParcelaCondominioFixo() throws Exception {
		// The fixed amount is the payment form's FPCVLRFIXO rounded to two decimals; the template
		// number is required, else TIM_E01411 is raised.
		BigDecimal nuFinMod = empreendimentoVO.asBigDecimal("EPRNUFINMODCCF");

		if (nuFinMod == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01411", new MGEModelException("Para gerar parcelas de CDU é nescessário informar o campo '" + empreendimentoEMD.getFieldLabel("EPRNUFINMODCCF") + "' no empreendimento imobiliário do fechamento vinculado."));
		}

		finCondComunVO = getFinModFecVO(nuFinMod);

		finCondComunVO.setProperty("TIMORIGEM", "CC");
		finCondComunVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(formaPagamentoVO.asBigDecimal("FPCVLRFIXO"), 2));

		// The due date combines fecReferencia with the contract's LOCDIAVENCCC through
		// LocacaoTimeUtils.defineDiaMes and is used for both current and initial due dates.
		Timestamp dtVenc = LocacaoTimeUtils.defineDiaMes(fecReferencia, locacaoVO.asInt("LOCDIAVENCCC"));

		finCondComunVO.setProperty("DTVENC", dtVenc);
		finCondComunVO.setProperty("DTVENCINIC", dtVenc);
		finCondComunVO.setProperty("HISTORICO", "Condomínio Fixo");
	}

	private void geraParcelaCondominioVariavel() throws Exception {
		// All five factors must be present, because multiplying by null throws
		// NullPointerException before any registered error.
		BigDecimal CRD = locacaoVO.asBigDecimal("LOCCRDAREA") // Formula do Cálculo do CRD
			.multiply(locacaoVO.asBigDecimal("LOCCRDATIVIDADE"))
			.multiply(locacaoVO.asBigDecimal("LOCCRDFORMATO"))
			.multiply(locacaoVO.asBigDecimal("LOCCRDLOCAL"))
			.multiply(locacaoVO.asBigDecimal("LOCCRDVITRINE"));

		BigDecimal despRateavel = fechamentoVO.asBigDecimal("FECDESPRATEAVEL");

		// The contract's share is its CRD over the sum of all CRDs, applied to the shared expense
		// left after the fixed charges. For example, CRD 2, somaCRDs 10, FECDESPRATEAVEL 1000 and
		// somaCondFixos 200 give 2/10 × 800 = 160.00. Rounding to two decimals happens only when
		// VLRDESDOB is set.
		BigDecimal vlrCondVariavel = BigDecimalUtil.divide(CRD, somaCRDs, 64) // Fórmula do condomínio variavel
				.multiply(despRateavel.subtract(somaCondFixos)); // despRateável - SomaDosCondFixos

		BigDecimal nuFinMod = empreendimentoVO.asBigDecimal("EPRNUFINMODCCV");

		if (nuFinMod == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01412", new MGEModelException("Para gerar parcelas de CDU é nescessário informar o campo '" + empreendimentoEMD.getFieldLabel("EPRNUFINMODCCV") + "' no empreendimento imobiliário do fechamento vinculado."));
		}

		finCondComunVO = getFinModFecVO(nuFinMod);

		finCondComunVO.setProperty("TIMORIGEM", "CC");
		finCondComunVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrCondVariavel, 2));

		Timestamp dtVenc = LocacaoTimeUtils.defineDiaMes(fecReferencia, locacaoVO.asInt("LOCDIAVENCCC"));

		finCondComunVO.setProperty("DTVENC", dtVenc);
		finCondComunVO.setProperty("DTVENCINIC", dtVenc);

		// The history text lists each input of the formula alongside the resulting amount.
		finCondComunVO.setProperty("HISTORICO", "Composição Condomínio Variável: \n" + "CRD = " + BigDecimalUtil.formatCurrency(CRD, 2) + "\nSoma dos CRDs = " + BigDecimalUtil.formatCurrency(somaCRDs, 2) + "\nDespesa Rateável = R$ " + BigDecimalUtil.formatCurrency(despRateavel, 2) + "\nSoma dos Condomínios Fixos = R$ " + BigDecimalUtil.formatCurrency(somaCondFixos, 2));
	}

	private void geraParcelaCondominioEspecifico() throws Exception {
		BigDecimal nuFinMod = empreendimentoVO.asBigDecimal("EPRNUFINMODCE");

		if (nuFinMod == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01413", new MGEModelException("Para gerar parcelas de CDU é nescessário informar o campo '" + empreendimentoEMD.getFieldLabel("EPRNUFINMODCE") + "' no empreendimento imobiliário do fechamento vinculado."));
		}

		// Nulls count as zero. For example, IPTU 100 and insurance 50 with water, gas and energy
		// empty give VLRDESDOB 150.00.
		BigDecimal vlrCondEsp = fechamentoItemVO.asBigDecimalOrZero("FEIVLRIPTU") // Composição do Condomínio de Específico.
				.add(fechamentoItemVO.asBigDecimalOrZero("FEIVLRSEG"))
				.add(fechamentoItemVO.asBigDecimalOrZero("FEIVLRAGUA"))
				.add(fechamentoItemVO.asBigDecimalOrZero("FEIVLRGAS"))
				.add(fechamentoItemVO.asBigDecimalOrZero("FEIVLRENERGIA"));

		finCondEspecifVO = getFinModFecVO(nuFinMod);

		finCondEspecifVO.setProperty("TIMORIGEM", "CE");
		finCondEspecifVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrCondEsp, 2));

		// Unlike the common charge, the due day comes from LOCDIAVENCCE.
		Timestamp dtVenc = LocacaoTimeUtils.defineDiaMes(fecReferencia, locacaoVO.asInt("LOCDIAVENCCE"));
		finCondEspecifVO.setProperty("DTVENC", dtVenc);
		finCondEspecifVO.setProperty("DTVENCINIC", dtVenc);

		finCondEspecifVO.setProperty("HISTORICO", "Composição Condomínio Específico: \n"
				+ "Vlr. IPTU = R$ " + BigDecimalUtil.formatCurrency(fechamentoItemVO.asBigDecimalOrZero("FEIVLRIPTU"), 2) + "\n"
				+ "Vlr. Seguro = R$ " + BigDecimalUtil.formatCurrency(fechamentoItemVO.asBigDecimalOrZero("FEIVLRSEG"), 2) + "\n"
				+ "Vlr. Água: = R$ " + BigDecimalUtil.formatCurrency(fechamentoItemVO.asBigDecimalOrZero("FEIVLRAGUA"), 2) + "\n"
				+ "Vlr. Gás: = R$ " + BigDecimalUtil.formatCurrency(fechamentoItemVO.asBigDecimalOrZero("FEIVLRGAS"), 2)
				+ "\nVlr. Energia: = R$ " + BigDecimalUtil.formatCurrency(fechamentoItemVO.asBigDecimalOrZero("FEIVLRENERGIA"), 2)
		);
	}

	/**
	 * Stamps a template copy with the links both charges share. aluguelFixoVO must already be
	 * loaded by buscaParcelaAluguel, or reading NUFIN fails. DHMOV and DTNEG come from two
	 * separate clock reads, and DTNEG has its time part cleared.
	 */
	public DynamicVO getFinModFecVO(BigDecimal nuFinMod) throws Exception {
		DynamicVO finModFecVO = getFinBaseVO(nuFinMod);

		BigDecimal nufinOrig = aluguelFixoVO.asBigDecimal("NUFIN");

		// Contrato de Locação
		finModFecVO.setProperty("TIMNUFINORIG", nufinOrig);
		finModFecVO.setProperty("TIMCONTRATOLOC", codContratoLoc);

		finModFecVO.setProperty("NUMNOTA", codContratoLoc);
		finModFecVO.setProperty("TIMFECHAMENTO", codFechamento);
		finModFecVO.setProperty("CODPARC", codParcInqResp);
		finModFecVO.setProperty("RECDESP", new BigDecimal("1"));
		finModFecVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
		finModFecVO.setProperty("DTNEG", TimeUtils.clearTime(new Timestamp(System.currentTimeMillis()))); // Data de Negociação é a DHMOV sem hora

		return finModFecVO;
	}

	/**
	 * Loads the template Financeiro by primary key with its own facade. It then works on the
	 * buildClone result and runs FinanceiroUtil.limparObrigatorios on it, so callers receive the
	 * clone, not the loaded record. ParcelasCDUHelper reuses it.
	 */
	public static DynamicVO getFinBaseVO(BigDecimal nuFinMod) throws Exception {
		DynamicVO finModVO = (DynamicVO) EntityFacadeFactoryW.newEntityFacade().findEntityByPrimaryKeyAsVO("Financeiro", nuFinMod);
		DynamicVO finModeloVO = finModVO.buildClone();

		FinanceiroUtil finUtil = new FinanceiroUtil(finModeloVO);
		finUtil.limparObrigatorios();

		return finModeloVO;
	}
}
