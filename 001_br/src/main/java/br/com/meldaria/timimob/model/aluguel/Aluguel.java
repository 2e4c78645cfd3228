/*
 * Builds one monthly rent installment of a negotiation and writes it to the database. The
 * constructor fixes the installment number, its due date, its rent period and whether the
 * administration fee applies. gerarAluguel then creates the receivable financial record and, after
 * it, the detail rows: rent, an optional intermediation fee, the property's taxes and, for the
 * first installment when a parameter is on, a prorated condominium amount. The detail steps read
 * nuFin and aluguelVO, which only gerarFinanceiroAluguel sets, so it must run first; gerarAluguel
 * keeps that order.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.LocacaoTimeUtils;
import br.com.meldaria.timimob.model.utils.data.PeriodoDiario;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Aluguel {

	/**
	 * Rent period billed by this installment; filled once by calcularPeriodoAluguel from dataVenc.
	 */
	PeriodoDiario periodo;
	/**
	 * Due date. Set in the constructor before calcularPeriodoAluguel, which derives the period
	 * from it.
	 */
	Timestamp dataVenc;
	boolean proporcional = false;
	/**
	 * One-based position within this negotiation's run; parcela adds the negotiation's starting
	 * offset to it.
	 */
	int contador;
	int parcela;
	/**
	 * Key of the financial record, known only after gerarFinanceiroAluguel saves it; every detail
	 * row links to it through DTLPARCELA.
	 */
	BigDecimal nuFin;
	Negociacao negociacao;
	DynamicVO aluguelVO;
	/**
	 * True once parcela reaches the contract's LOCPARCINIADM. For example, with LOCPARCINIADM 3,
	 * installments 1 and 2 get false.
	 */
	boolean cobraTxAdm;
	boolean garantido;

	EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

	/**
	 * The due date comes from the latest non-renegotiated rent record of the contract's newest
	 * negotiation. With no such record it counts whole months from the negotiation's first due
	 * date instead. The SELECT needs locCodigo twice because the subquery has its own placeholder.
	 */
	Aluguel(Negociacao negociacao, int contador, boolean garantido) throws Exception {
		this.periodo = new PeriodoDiario();
		this.negociacao = negociacao;
		this.contador = contador;
		// With a starting offset of 0 and contador 1, parcela is 1. The same sum is written to
		// SERIENOTA and TIMPARCELA later.
		this.parcela = this.contador + this.negociacao.getParcelaIni();
		BigDecimal locCodigo = this.negociacao.contratoLocacaoVO.asBigDecimal("LOCCODIGO");
		
		StringBuilder sqlDtVenFin = new StringBuilder();
		sqlDtVenFin.append(" SELECT  ");
		sqlDtVenFin.append(" MAX(F.DTVENCINIC) ");
		sqlDtVenFin.append(" FROM TGFFIN F ");
		sqlDtVenFin.append(" WHERE F.TIMORIGEM = 'AL' ");
		sqlDtVenFin.append(" AND nullValue(F.TIMORIGRENEG,'N') = 'N' ");
		sqlDtVenFin.append(" AND F.TIMCONTRATOLOC = ? ");
		sqlDtVenFin.append(" AND F.TIMPARCELA < 900  ");
		sqlDtVenFin.append(" AND SERIENOTA IS NOT NULL ");
		sqlDtVenFin.append(" AND F.TIMNEGOCIACAO = (SELECT  ");
		sqlDtVenFin.append(" MAX(TIMNEGOCIACAO) ");
		sqlDtVenFin.append(" FROM TGFFIN F ");
		sqlDtVenFin.append(" WHERE F.TIMORIGEM = 'AL' ");
		sqlDtVenFin.append(" AND nullValue(F.TIMORIGRENEG,'N') = 'N' ");
		sqlDtVenFin.append(" AND F.TIMCONTRATOLOC = ? ");
		sqlDtVenFin.append(" AND F.TIMPARCELA < 900 ) ");
		// Only records carrying SERIENOTA and a TIMPARCELA under 900 count. gerarFinanceiroAluguel
		// sets both, plus origin AL and renegotiation N, so each saved installment becomes the
		// base for the next one built.
		Timestamp dataPrimeiroFin = Query.findTimestamp(sqlDtVenFin.toString(), new Object[] { locCodigo, locCodigo });
		
		JapeWrapper negociacaoDAO = JapeFactory.dao("TimNegociacao");
			DynamicVO negociacaoVO = negociacaoDAO.findOne(" LCRCONTRATO = ? AND LCRESTAGIO IN ('EF','JU') ", new Object[]{ locCodigo });
		BigDecimal diaVencimento = negociacaoVO.asBigDecimal("LCRDIAVENC");
		
		if(dataPrimeiroFin == null) {
			// contador 1 keeps the first due date; contador 3 moves it two months on.
			this.dataVenc = TimTimeUtils.addMonths(this.negociacao.dataPrimeiroVencimento, contador - 1); 
		} else {
			// Vencimento em fevereiro com dia acima de 28: no mês seguinte volta ao dia de vencimento original
			if(diaVencimento.compareTo(BigDecimal.valueOf(28)) == 1 && dataPrimeiroFin.getMonth() == 1) {
				dataPrimeiroFin = TimTimeUtils.addMonths(dataPrimeiroFin, 1);
				int difDias = diaVencimento.intValue() - dataPrimeiroFin.getDate();
				if(difDias > 0) {
					dataPrimeiroFin = TimTimeUtils.addDays(dataPrimeiroFin, difDias);
				}
				this.dataVenc = dataPrimeiroFin;
			} else {
				// The next due date is one month after the last one, pushed up to the contract day
				// but not past the month's last day. If the step lands on May 30 with due day 31,
				// min(31, 31) - 30 = 1 moves it to May 31; a 0 or negative gap leaves the date
				// unchanged.
				Timestamp proximoVenc = TimTimeUtils.addMonths(dataPrimeiroFin, 1);
				int ultimoDia = TimTimeUtils.getLastDayOfMonth(proximoVenc);
				int difDias = Math.min(diaVencimento.intValue(), ultimoDia) - proximoVenc.getDate();
				if(difDias > 0) {
					proximoVenc = TimTimeUtils.addDays(proximoVenc, difDias);
				}
				this.dataVenc = proximoVenc;
			}				
		}

		
		// Must follow the dataVenc assignment above, because the period is built from it.
		calcularPeriodoAluguel();
		this.cobraTxAdm = this.parcela >= this.negociacao.contratoLocacaoVO.asBigDecimal("LOCPARCINIADM").intValue();
		this.garantido = garantido;
	}

	/**
	 * Derives the billed period from dataVenc. With paramAlugAteVenc the period ends on the due
	 * date; without it, the day before. Adiantado bills the month after the due date, otherwise
	 * the month before it. Example for contador 2 and due March 10: in arrears without the flag
	 * the period is Feb 10 to Mar 9, and with it Feb 11 to Mar 10. In advance without the flag it
	 * is Mar 10 to Apr 9.
	 */
	private void calcularPeriodoAluguel() {
		// The first installment always starts at the negotiation's own start date, so its length
		// can differ from one month.
		if (this.contador == 1) {
			this.periodo.setDataIni(this.negociacao.periodo.getDataIni());
			if (this.negociacao.adiantado) {
				this.periodo.setDataFim(
						TimTimeUtils.addMonths(
								this.negociacao.paramAlugAteVenc ? this.dataVenc : TimTimeUtils.addDays(this.dataVenc, -1), 1));
			} else {
				this.periodo.setDataFim(this.negociacao.paramAlugAteVenc ? this.dataVenc : TimTimeUtils.addDays(this.dataVenc, -1));
			}
			// Marks the first installment as proportional when its first due date is not exactly
			// the start date (in advance) or one month after it (in arrears). Example: start Jan
			// 15 in arrears with first due date Feb 10 differs from Feb 15, so it is proportional.
			// This applies only when parcela is 1.
			if (TimeUtils.compareOnlyDates(this.negociacao.dataPrimeiroVencimento, TimTimeUtils
					.addMonths(this.negociacao.periodo.getDataIni(), this.negociacao.adiantado ? 0 : 1)) != 0 && this.parcela == 1) {
				this.proporcional = true;
			}
		} else {
			if (this.negociacao.adiantado) {
				this.periodo.setDataIni(this.negociacao.paramAlugAteVenc ? TimTimeUtils.addDays(this.dataVenc, 1) : this.dataVenc);
				this.periodo.setDataFim(
						TimTimeUtils.addMonths(
								this.negociacao.paramAlugAteVenc ? this.dataVenc : TimTimeUtils.addDays(this.dataVenc, -1), 1));
			} else {
				this.periodo.setDataIni(this.negociacao.paramAlugAteVenc ? TimTimeUtils.addDays(TimTimeUtils.addMonths(dataVenc, -1), 1) : TimTimeUtils.addMonths(dataVenc, -1));
				this.periodo.setDataFim(this.negociacao.paramAlugAteVenc ? this.dataVenc : TimTimeUtils.addDays(this.dataVenc, -1));
			}
		}
	}

	/**
	 * Entry point for saving the installment; the financial record must exist before the detail
	 * rows that point to it.
	 */
	void gerarAluguel() throws Exception {
		gerarFinanceiroAluguel();
		gerarDetalhamentos();
	}

	/**
	 * Fills a default financial VO from the negotiation's parameters and the contract's bank
	 * account, then creates it. NUFIN is read back after createEntity, so TIMFINGARANTORIG can
	 * only be set after the insert. The VO is then pushed back into the same entity.
	 */
	public void gerarFinanceiroAluguel() throws Exception {
		DynamicVO contratoLocVO = this.negociacao.getContratoLocacaoVO();
		DynamicVO contaBancariaVO = contratoLocVO.asDymamicVO("ContaBancaria");
		this.aluguelVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("Financeiro");
		this.aluguelVO.setProperty("CODPARC", this.negociacao.getInquilinoRespVO().asBigDecimal("LCLLOCATARIO"));
		
		// Guaranteed contracts (LOCGARANTIDO = S) use a separate nature code from regular ones.
		if("S".equals(contratoLocVO.asString("LOCGARANTIDO"))) {
			this.aluguelVO.setProperty("CODNAT", this.negociacao.getParamNatAlugueisGaran());			
		} else {
			this.aluguelVO.setProperty("CODNAT", this.negociacao.getParamNatAlugueis());			
		}
		
		this.aluguelVO.setProperty("CODPROJ", this.negociacao.getParamProjAlugueis());
		this.aluguelVO.setProperty("CODTIPOPER", this.negociacao.getParamCodTipOperAlugueis());
		this.aluguelVO.setProperty("CODTIPTIT", this.negociacao.getParamTipTitAlugueis());
		this.aluguelVO.setProperty("DHTIPOPER", this.negociacao.getParamTopAlugueisVO().asTimestamp("DHALTER"));
		this.aluguelVO.setProperty("CODCENCUS", this.negociacao.getImobiliariaVO().asBigDecimal("IMBCODCENCUSLOCACAO"));
		this.aluguelVO.setProperty("CODCTABCOINT", contratoLocVO.asBigDecimal("LOCCONTACORRENTE"));
		this.aluguelVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
		this.aluguelVO.setProperty("DTENTSAI", TimeUtils.clearTime(TimeUtils.getNow()));
		// The negotiation date is the due date with its time cleared, while DTVENC and DTVENCINIC
		// keep the full timestamp.
		this.aluguelVO.setProperty("DTNEG", TimeUtils.clearTime(this.dataVenc));
		this.aluguelVO.setProperty("DTVENC", this.dataVenc);
		this.aluguelVO.setProperty("DTVENCINIC", this.dataVenc);
		
		this.aluguelVO.setProperty("RECDESP", new BigDecimal(1));
		this.aluguelVO.setProperty("CODEMP", contaBancariaVO.asBigDecimal("CODEMP"));
		this.aluguelVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
		this.aluguelVO.setProperty("NUMNOTA", contratoLocVO.asBigDecimal("LOCCODIGO"));
		// SERIENOTA holds the installment number as text, for example "5". The constructor's
		// due-date query requires it to be non-null.
		this.aluguelVO.setProperty("SERIENOTA", new BigDecimal(this.negociacao.getParcelaIni() + this.contador).toString());
		this.aluguelVO.setProperty("HISTORICO", "Parcela " + (this.negociacao.getParcelaIni() + this.contador));
		this.aluguelVO.setProperty("TIMORIGEM", "AL");
		this.aluguelVO.setProperty("TIMCONTRATOLOC", this.negociacao.getNegociacaoVO().asBigDecimal("LCRCONTRATO"));
		this.aluguelVO.setProperty("TIMNEGOCIACAO", this.negociacao.getNegociacaoVO().asBigDecimal("LCRCONTADOR"));
		// Only guaranteed installments get a transfer date; calcularDataRepasse is not called
		// otherwise.
		this.aluguelVO.setProperty("TIMDTREPASSE", garantido ? calcularDataRepasse() : null);
		this.aluguelVO.setProperty("TIMPARCELA", new BigDecimal(this.negociacao.getParcelaIni() + this.contador));
		this.aluguelVO.setProperty("TIMBLOQUEADA", this.negociacao.paramGerAlBlq ? "S" : "N");
		this.aluguelVO.setProperty("TIMORIGRENEG", "N");
		
		// The bank account's TAXA, or zero when empty, is charged in VLRVENDOR unless the
		// negotiation is flagged as exempt.
		if(!"S".equals(this.negociacao.negociacaoVO.asString("LCRISENTATARIFABOL"))) {			
			this.aluguelVO.setProperty("VLRVENDOR", contaBancariaVO.asBigDecimalOrZero("TAXA"));
		}
		
		PersistentLocalEntity finAlugEntity = this.dwfFacade.createEntity("Financeiro", (EntityVO) this.aluguelVO);
		this.nuFin = this.aluguelVO.asBigDecimal("NUFIN");
		this.aluguelVO.setProperty("TIMFINGARANTORIG", garantido ? this.nuFin : null);
		finAlugEntity.setValueObject((EntityVO) this.aluguelVO);
	}

	/**
	 * Adds the contract's LOCDIAS to the due date. The contract's ADMDIASUTEIS picks the method:
	 * CO counts commercial days, UT counts business days against holidays via FeriadoUtil, and any
	 * other value counts calendar days. For example, 5 calendar days after March 10 gives March
	 * 15.
	 */
	public Timestamp calcularDataRepasse() throws Exception {
		BigDecimal numDiasRepasse = this.negociacao.getContratoLocacaoVO().asBigDecimal("LOCDIAS");
		DynamicVO contratoAdmVO = this.negociacao.getContratoAdmVO();
		String tipoDias = contratoAdmVO.asString("ADMDIASUTEIS");
		if ("CO".equals(tipoDias)) {
			return LocacaoTimeUtils.somarDiaComercial(this.dataVenc, numDiasRepasse.intValue());
		} else if ("UT".equals(tipoDias)) {
			return FeriadoUtil.somaDiasUteis(this.dataVenc, numDiasRepasse, this.negociacao.getInquilinoRespVO().asBigDecimalOrZero("LCLLOCATARIO"));
		} else {
			return TimTimeUtils.addDays(this.dataVenc, numDiasRepasse.intValue());
		}
	}

	/**
	 * The rent detail is always created; the other two are conditional.
	 */
	private void gerarDetalhamentos() throws Exception {
		incluirDetalhamentoAluguel();
		// containsKey uses BigDecimal.equals, which also compares scale. The map's keys must
		// therefore be scale-0 integers like new BigDecimal(parcela) to match.
		if (this.negociacao.possuiTxIntermediacao
				&& this.negociacao.txIntermediacao.parcelas.containsKey(new BigDecimal(this.parcela))) {
			incluirDetalhamentoTxIntermediacao();
		}
		if (this.negociacao.paramGeraTaxas) {
			incluirTaxasEncargos();
		}
	}

	/**
	 * Creates the rent detail row linked to nuFin, covering the period computed in the constructor
	 * and rounded to two decimals. The detail type's HCBADM decides the admin-fee flag, unless
	 * paramIncTxAdmLoc is on. In that case cobraTxAdm decides it.
	 */
	private DynamicVO incluirDetalhamentoAluguel() throws Exception {
		DynamicVO tipoDtlAluguelVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("TimTipoDetalhamento", this.negociacao.paramHistDetlAluguel);
		String incideTxAdm = tipoDtlAluguelVO.asString("HCBADM");
		if (this.negociacao.paramIncTxAdmLoc) {
			incideTxAdm = this.cobraTxAdm ? "S" : "N";
		}
		DynamicVO detalhamentoAluguel = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
		detalhamentoAluguel.setProperty("DTLPARCELA", this.nuFin);
		detalhamentoAluguel.setProperty("DTLRECEBEDE", "I");
		detalhamentoAluguel.setProperty("DTLREPASSAPARA", "L");
		detalhamentoAluguel.setProperty("DTLHISTORICO", this.negociacao.paramHistDetlAluguel);
		detalhamentoAluguel.setProperty("DTLVALOR", BigDecimalUtil.getRounded(this.negociacao.valor, 2));
		detalhamentoAluguel.setProperty("DTLDTINIC", this.periodo.getDataIni());
		detalhamentoAluguel.setProperty("DTLDTFIM", this.periodo.getDataFim());
		detalhamentoAluguel.setProperty("DTLPROPORCIONAL", this.proporcional ? "S" : "N");
		detalhamentoAluguel.setProperty("DTLDATAMOV", this.dataVenc);
		detalhamentoAluguel.setProperty("DTLCOMPLEMENTO", "Referente ao perodo " + this.periodo.toString());
		detalhamentoAluguel.setProperty("DTLTAXAADM", incideTxAdm);
		detalhamentoAluguel.setProperty("DTLGARANTIDO", tipoDtlAluguelVO.asString("HCBGARANTIDO"));
		detalhamentoAluguel.setProperty("DTLJUROSMULTA", tipoDtlAluguelVO.asString("HCBJUROS"));
		// When IRRF cannot apply the flag is left as the VO's default rather than set to N.
		if (this.negociacao.podePossuirIRRF) {
			detalhamentoAluguel.setProperty("DTLIRRF", "S");
		}
		detalhamentoAluguel.setProperty("DTLCONTRATOLOC", this.negociacao.codContratoLocacao);
		detalhamentoAluguel.setProperty("DTLNEGOCIACAO", this.negociacao.codNegociacao);
		detalhamentoAluguel.setProperty("DTLORIGEM", "AL");
		
		this.dwfFacade.createEntity("TimDetalhamento", (EntityVO) detalhamentoAluguel);
		return detalhamentoAluguel;
	}

	/**
	 * Creates the intermediation fee detail for this installment, using the value stored for
	 * parcela in the fee's parcelas map. The complement numbers the fee installment from parcIni.
	 * Example: parcela 5, parcIni 4 and qtdParc 3 give "02/03 - Taxa Intermed. (x%) Sobre R$ y",
	 * where %% in the format prints a literal percent sign.
	 */
	private DynamicVO incluirDetalhamentoTxIntermediacao() throws Exception {
		BigDecimal vlrParcTxIntermed = this.negociacao.txIntermediacao.parcelas.get(new BigDecimal(this.parcela));
		BigDecimal percTxIntermed = this.negociacao.percTxIntermed;
		String qtdParc = String.format("%02d", new Object[] { Integer.valueOf(this.negociacao.txIntermediacao.qtdParc) });
		String parcTxInter = String.format("%02d", new Object[] { Integer.valueOf(this.parcela - this.negociacao.txIntermediacao.parcIni + 1) });
		String complemento = String.format("%s/%s - Taxa Intermed. (%s%%) Sobre R$ %s", new Object[] { parcTxInter, qtdParc, BigDecimalUtil.formatCurrency(percTxIntermed, 2), BigDecimalUtil.formatCurrency(this.negociacao.valor, 2) });
		DynamicVO tipoDtlIntermedVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("TimTipoDetalhamento", this.negociacao.paramHistDetlTxIntermed);
		String incideTxAdm = tipoDtlIntermedVO.asString("HCBADM");
		if (this.negociacao.paramIncTxAdmLoc) {
			incideTxAdm = this.cobraTxAdm ? "S" : "N";
		}
		String tipoIRRF = this.negociacao.getContratoLocacaoVO().asString("LOCTIPOIRRF");
		DynamicVO detalhamentoTxIntermed = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
		detalhamentoTxIntermed.setProperty("DTLPARCELA", this.nuFin);
		detalhamentoTxIntermed.setProperty("DTLRECEBEDE", "L");
		detalhamentoTxIntermed.setProperty("DTLREPASSAPARA", "A");
		detalhamentoTxIntermed.setProperty("DTLHISTORICO", this.negociacao.paramHistDetlTxIntermed);
		detalhamentoTxIntermed.setProperty("DTLVALOR", BigDecimalUtil.getRounded(vlrParcTxIntermed, 2));
		detalhamentoTxIntermed.setProperty("DTLCOMPLEMENTO", complemento);
		detalhamentoTxIntermed.setProperty("DTLDATAMOV", this.dataVenc);
		detalhamentoTxIntermed.setProperty("DTLTAXAADM", incideTxAdm);
		detalhamentoTxIntermed.setProperty("DTLGARANTIDO", tipoDtlIntermedVO.asString("HCBGARANTIDO"));
		// IRRF is flagged here only when the contract's LOCTIPOIRRF is "0", which is stricter than
		// the rent detail's rule.
		if (this.negociacao.podePossuirIRRF && "0".equals(tipoIRRF)) {
			detalhamentoTxIntermed.setProperty("DTLIRRF", "S");
		}
		detalhamentoTxIntermed.setProperty("DTLCONTRATOLOC", this.negociacao.codContratoLocacao);
		detalhamentoTxIntermed.setProperty("DTLNEGOCIACAO", this.negociacao.codNegociacao);
		detalhamentoTxIntermed.setProperty("DTLORIGEM", "AL");
		
		this.dwfFacade.createEntity("TimDetalhamento", (EntityVO) detalhamentoTxIntermed);
		return detalhamentoTxIntermed;
	}

	/**
	 * Adds one detail row per tax or charge in taxasEncargosColl. Each entry is first checked in
	 * turn: a fixed value of at least 0.01, a history code, an expense installment when that
	 * history generates expenses, and a positive due day when an expense installment is set. The
	 * first failure throws a registered MGEModelException naming the field label.
	 */
	private void incluirTaxasEncargos() throws Exception {
		EntityFacadeW dwf = new EntityFacadeW(this.dwfFacade);
		for (DynamicVO taxaVO : this.negociacao.taxasEncargosColl) {
			// A value of 0.0099 or zero fails; 0.01 passes.
			if (taxaVO.asDouble("CIMVALORFIXO") < 0.01D) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01612",
						(Throwable) new MGEModelException(
								String.format(
										"O campo %s (Cadastro do imvel, aba 'Taxas')  obrigatrio e deve possuir um valor maior que zero.",
										new Object[] { MetaUtil.label("TimImovelConta", "CIMVALORFIXO") })));
			}
			if (taxaVO.getProperty("CIMHISTORICO") == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01613",
						(Throwable) new MGEModelException(String.format(
								"O campo %s (Cadastro do imvel, aba 'Taxas')  obrigatrio.",
								new Object[] { MetaUtil.label("TimImovelConta", "CIMHISTORICO") })));
			}
			// The history type supplies the defaults for the detail's receive, transfer, interest,
			// fee and IRRF flags.
			DynamicVO historicoVO = dwf.findByPK("TimTipoDetalhamento", taxaVO.getProperty("CIMHISTORICO"));
			if ("S".equals(historicoVO.asString("HCBGERADESP"))
					&& taxaVO.getProperty("CIMPARCDESP") == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01614",
						(Throwable) new MGEModelException(String.format(
								"O campo %s (Cadastro do imvel, aba 'Taxas')  obrigatrio.",
								new Object[] { MetaUtil.label("TimImovelConta", "CIMPARCDESP") })));
			}
			if (taxaVO.getProperty("CIMPARCDESP") != null
					&& taxaVO.asInt("CIMDIAVENCTO") <= 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01615",
						(Throwable) new MGEModelException(String.format(
								"O campo %s (Cadastro do imvel, aba 'Taxas')  obrigatrio e deve ser maior que zero.",
								new Object[] { MetaUtil.label("TimImovelConta", "CIMDIAVENCTO") })));
			}

			DynamicVO dtlTaxaVO = dwf.newVO("TimDetalhamento");
			dtlTaxaVO.setProperty("DTLPARCELA", this.nuFin);
			dtlTaxaVO.setProperty("DTLVALOR", taxaVO.asBigDecimalOrZero("CIMVALORFIXO"));
			dtlTaxaVO.setProperty("DTLCOMPLEMENTO", historicoVO.getProperty("HCBHISTORICO"));
			dtlTaxaVO.setProperty("DTLHISTORICO", historicoVO.getProperty("HCBCODIGO"));
			dtlTaxaVO.setProperty("DTLRECEBEDE", historicoVO.getProperty("HCBRECEBEDE"));

			// CIMRESPONSAVEL LO forces transfer to L and AD forces A; any other value uses the
			// history's HCBREPASSAPARA.
			if ("LO".equals(taxaVO.getProperty("CIMRESPONSAVEL")))
				dtlTaxaVO.setProperty("DTLREPASSAPARA", "L");
			else if ("AD".equals(taxaVO.getProperty("CIMRESPONSAVEL"))) {
				dtlTaxaVO.setProperty("DTLREPASSAPARA", "A");
			} else {
				dtlTaxaVO.setProperty("DTLREPASSAPARA", historicoVO.getProperty("HCBREPASSAPARA"));
			}

			dtlTaxaVO.setProperty("DTLIMOVEL", this.negociacao.getContratoLocacaoVO().getProperty("LOCIMOVEL"));
			dtlTaxaVO.setProperty("DTLCONTRATOLOC", this.negociacao.codContratoLocacao);
			dtlTaxaVO.setProperty("DTLNEGOCIACAO", this.negociacao.codNegociacao);
			// Taxes cover no span: both dates equal the financial record's due date, so aluguelVO
			// must already be filled.
			dtlTaxaVO.setProperty("DTLDTINIC", this.aluguelVO.getProperty("DTVENC"));
			dtlTaxaVO.setProperty("DTLDTFIM", this.aluguelVO.getProperty("DTVENC"));
			dtlTaxaVO.setProperty("DTLORIGEM", this.aluguelVO.getProperty("TIMORIGEM"));
			
			if (taxaVO.getProperty("CIMPARCDESP") != null) {
				dtlTaxaVO.setProperty("DTLPARCDESP", taxaVO.getProperty("CIMPARCDESP"));
				Timestamp dtVencDesp = this.aluguelVO.asTimestamp("DTVENC");
				// Expense due date is day CIMDIAVENCTO of the rent's due month. DTVENC March 10
				// with day 20 gives March 1 + 19 = March 20. A day past the month's end spills
				// into the next month, so day 31 in April gives May 1.
				dtVencDesp = TimTimeUtils.truncMonth(dtVencDesp);
				dtVencDesp = TimTimeUtils.addDays(dtVencDesp, taxaVO.asInt("CIMDIAVENCTO") - 1);
				dtlTaxaVO.setProperty("DTLDTVENCDESP", dtVencDesp);
			}
			
			dtlTaxaVO.setProperty("DTLJUROSMULTA", historicoVO.getProperty("HCBJUROS"));
			dtlTaxaVO.setProperty("DTLTAXAADM", historicoVO.getProperty("HCBADM"));
			dtlTaxaVO.setProperty("DTLIRRF", historicoVO.getProperty("HCBIRRF"));
			dtlTaxaVO.setProperty("DTLINCTXMINIMA", historicoVO.getProperty("HCBINCTXMINIMA"));
			dtlTaxaVO.setProperty("DTLGARANTIDO", historicoVO.getProperty("HCBGARANTIDO"));
			dtlTaxaVO.setProperty("DTLPROPORCIONAL", "N");
			dtlTaxaVO.setProperty("DLTRECALCIRRF", "S");
			dtlTaxaVO.setProperty("DTLORIGRENEG", "N");
			dtlTaxaVO.setProperty("DTLCOMPADM", "N");

			dwf.createEntity("TimDetalhamento", dtlTaxaVO);
		}
		
		// The initial proration below runs only for the first installment of this run (contador 1)
		// and only when this parameter is true. It also runs only when paramGeraTaxas led here.
		boolean paramUtilizarThais = MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timatiperpropini");
		if(paramUtilizarThais) {
			if(this.contador == 1) {
				proporcinalizarInicio();
			}
		}
	}

	/**
	 * Prorates the property's condominium charge over the days the first rent covers and writes it
	 * as a detail of the financial record found by query. It updates the existing detail instead
	 * of adding one when the record already has one of that type. The financial row is looked up
	 * by this installment's TIMPARCELA, the contract and the negotiation, and the error message
	 * speaks of installment 1.
	 */
	private void proporcinalizarInicio() throws Exception {
		EntityFacadeW dwf = new EntityFacadeW(this.dwfFacade);

		
		StringBuilder sqlFirstAluguel = new StringBuilder();

		sqlFirstAluguel.append(" SELECT  ");
		sqlFirstAluguel.append(" 	FIN.NUFIN M_NUFIN,  ");
		sqlFirstAluguel.append(" 	DTVENC M_DTVENCPAR,  ");
		sqlFirstAluguel.append(" 	LCR.LCRDATAINICIO M_DTINICONT,  ");
		sqlFirstAluguel.append(" 	DAY(EOMONTH(LCR.LCRDATAINICIO)) M_DIASMES,  ");
		// M_DIFDIAS counts the days from the contract start to the due date, both included. Start
		// Jan 20 and due Feb 10 give 21 + 1 = 22.
		sqlFirstAluguel.append(" 	CAST(DTVENC - LCR.LCRDATAINICIO AS INT) + 1 M_DIFDIAS,  ");
		sqlFirstAluguel.append(" 	LOC.LOCIMOVEL M_IMOVEL ");
		sqlFirstAluguel.append(" FROM TGFFIN FIN  ");
		sqlFirstAluguel.append(" INNER JOIN TIMLCR LCR ON FIN.TIMCONTRATOLOC = LCR.LCRCONTRATO  ");
		sqlFirstAluguel.append(" INNER JOIN TIMLOC LOC ON FIN.TIMCONTRATOLOC = LOC.LOCCODIGO  ");
		sqlFirstAluguel.append(" WHERE FIN.TIMPARCELA = ? ");
		sqlFirstAluguel.append(" AND FIN.TIMORIGEM = 'AL' ");
		sqlFirstAluguel.append(" AND FIN.RECDESP = 1 ");
		sqlFirstAluguel.append(" AND LCR.LCRCONTRATO = ? ");
		sqlFirstAluguel.append(" AND LCR.LCRCONTADOR = ? ");
		
		List<Map<String, Object>> rowsFirstAluguel = Query.findRows(sqlFirstAluguel.toString(),
				new Object[] {aluguelVO.getProperty("TIMPARCELA"), this.negociacao.codContratoLocacao, this.negociacao.codNegociacao});
		if(rowsFirstAluguel.isEmpty()) {
			throw (MGEModelException) SKError
			.registry(TSLevel.ERROR, "TIM_E01616",
				(Throwable) new MGEModelException(String.format(
						"No foi localizado a parcela 1 deste contrato %s e negociao %s.", this.negociacao.codContratoLocacao, this.negociacao.codNegociacao)));
		}
		// Only the first returned row is used if more than one matches.
		Map<String, Object> firstAluguel = rowsFirstAluguel.get(0);
		BigDecimal M_NUFIN = (BigDecimal) firstAluguel.get("M_NUFIN");
		Timestamp M_DTVENCPAR = (Timestamp) firstAluguel.get("M_DTVENCPAR");
		Timestamp M_DTINICONT = (Timestamp) firstAluguel.get("M_DTINICONT");
		BigDecimal M_DIASMES = (BigDecimal) firstAluguel.get("M_DIASMES");
		BigDecimal M_DIFDIAS = (BigDecimal) firstAluguel.get("M_DIFDIAS");
		BigDecimal M_IMOVEL = (BigDecimal) firstAluguel.get("M_IMOVEL");

		// Replaces the SQL month length with the day-of-month (Calendar field 5) of the start
		// month's last day, so a January start gives 31. M_DIAINI is the start's day-of-month.
		M_DIASMES = new BigDecimal(TimTimeUtils.get(TimTimeUtils.getMonthEnd(M_DTINICONT), 5));
		BigDecimal M_DIAINI = new BigDecimal(TimTimeUtils.get(M_DTINICONT, 5));
		// With zero or negative days, from a due date before the start, nothing is prorated.
		if(M_DIFDIAS.intValue() > 0) {
			StringBuilder sqlContas = new StringBuilder();
			sqlContas.append(" SELECT  ");
			sqlContas.append(" 	MELDARIA.OPTION_LABEL('TIMCIM', 'CIMTIPODECONTA', CIMTIPODECONTA ) M_TIPOCONTA,  ");
			// Builds the parameter key by appending the account type to TIMTPDTTXA, giving
			// TIMTPDTTXA1 for type 1.
			sqlContas.append(" 	'TIMTPDTTXA' + LTRIM(RTRIM(CAST(C.CIMTIPODECONTA AS NVARCHAR))) M_PARAM,  ");
			sqlContas.append(" 	SUM(ISNULL(C.CIMVALORFIXO, 0)) M_VLRCONTA,  ");
			sqlContas.append(" 	MAX(ISNULL(C.AD_CIMDIABASE, 0)) M_DIABASE,  ");
			sqlContas.append(" 	MAX(ISNULL(C.AD_CIMADIANTADO, 'N')) M_ANTECIPADO  ");
			sqlContas.append(" FROM TIMCIM C  ");
			sqlContas.append(" WHERE  ISNULL(C.CIMVALORFIXO, 0) > 0  ");
			sqlContas.append(" AND C.CIMIMOVEL = ?  ");
			// Filtered to account type 1 and grouped by it, so this query returns at most one row.
			sqlContas.append(" AND C.CIMTIPODECONTA = '1' /* CONDOMNIO */ ");
			sqlContas.append(" GROUP BY C.CIMTIPODECONTA ");
			StringBuilder sqlTipoDtl = new StringBuilder();
			sqlTipoDtl.append(" SELECT P.INTEIRO M_TIPDTL  ");
			sqlTipoDtl.append(" FROM TSIPAR P  ");
			sqlTipoDtl.append(" WHERE P.CHAVE = ? ");
			// CODUSU 0 reads the system-wide value of the parameter, not a per-user one.
			sqlTipoDtl.append(" AND P.CODUSU = 0 ");
			StringBuilder sqlHist = new StringBuilder();
			sqlHist.append(" SELECT  ");
			sqlHist.append(" 	HCBRECEBEDE M_RECDE,  ");
			sqlHist.append(" 	HCBREPASSAPARA M_REPPARA,  ");
			sqlHist.append(" 	HCBADM M_INCTX,  ");
			sqlHist.append(" 	HCBIRRF M_IRRF,  ");
			sqlHist.append(" 	HCBJUROS M_JURMUL  ");
			sqlHist.append(" FROM TIMHCB  ");
			sqlHist.append(" WHERE  HCBCODIGO = ? ");
			
			StringBuilder sqlQtdDtl = new StringBuilder();
			sqlQtdDtl.append(" SELECT COUNT(1) M_QTDDTL ");
			sqlQtdDtl.append(" FROM TIMDTL  ");
			sqlQtdDtl.append(" WHERE  DTLPARCELA = ?  ");
			sqlQtdDtl.append(" AND DTLHISTORICO = ? ");
			
			List<Map<String, Object>> rowsContas = Query.findRows(sqlContas.toString(), this.negociacao.contratoLocacaoVO.getProperty("LOCIMOVEL"));
	
			for (Map<String, Object> rowConta : rowsContas) {
				String M_TIPOCONTA = (String) rowConta.get("M_TIPOCONTA");
				String M_PARAM = (String) rowConta.get("M_PARAM");
				BigDecimal M_VLRCONTA = (BigDecimal) rowConta.get("M_VLRCONTA");
				BigDecimal M_DIABASE = (BigDecimal) rowConta.get("M_DIABASE");
				String M_ANTECIPADO = (String) rowConta.get("M_ANTECIPADO");
				
				// The parameter holds the detail type code to use; a missing value stops the whole
				// generation with a registered error.
				BigDecimal M_TIPDTL = Query.findBigDecimal(sqlTipoDtl.toString(), M_PARAM);
				if(M_TIPDTL == null) {
					throw (MGEModelException) SKError
						.registry(TSLevel.ERROR, "TIM_E01617",
							(Throwable) new MGEModelException(String.format(
									"No encontrado o valor para o parmetro %s para a taxa de %s.", M_PARAM, M_TIPOCONTA)));
				}
				List<Map<String, Object>> rowsHist = Query.findRows(sqlHist.toString(), M_TIPDTL);
				if(rowsHist.isEmpty()) {
					throw (MGEModelException) SKError
					.registry(TSLevel.ERROR, "TIM_E01618",
						(Throwable) new MGEModelException(String.format(
								"No Encontrato o detalhamento %s para a taxa de %s.", M_TIPDTL, M_TIPOCONTA)));
				}
				
				Map<String, Object> rowHist = rowsHist.get(0);
				String M_RECDE = (String) rowHist.get("M_RECDE");
				String M_REPPARA = (String) rowHist.get("M_REPPARA");
				String M_INCTX = (String) rowHist.get("M_INCTX");
				String M_IRRF = (String) rowHist.get("M_IRRF");
				String M_JURMUL = (String) rowHist.get("M_JURMUL");
				
				M_RECDE = "I";
				M_REPPARA = "L";
				BigDecimal M_QTDDTL = Query.findBigDecimal(sqlQtdDtl.toString(), new Object[]{M_NUFIN, M_TIPDTL});
				
				
				// A base day of 0 means no billing cycle, so the days from start to due date are
				// used. Otherwise the days run from the start to the base day. Base day 10, start
				// day 20 in a 31-day month gives 31 - (20 - 10) = 21. Base day 25 with start day
				// 20 gives 25 - 20 + 1 = 6. A base day past the month's end is clamped to its last
				// day.
				BigDecimal M_DIACALC = M_DIFDIAS;
				if(M_DIABASE.intValue() > 0) {
					if(M_DIABASE.intValue() > M_DIASMES.intValue()) {
						M_DIABASE = M_DIASMES;
					}
					if(M_DIAINI.intValue() >=  M_DIABASE.intValue()) {
						 M_DIACALC = new BigDecimal(M_DIASMES.intValue() - (M_DIAINI.intValue() - M_DIABASE.intValue()));
						 M_DIACALC = M_DIACALC.intValue() < 0 ? BigDecimal.ZERO : M_DIACALC;
					} else {
						M_DIACALC = new BigDecimal(M_DIABASE.intValue() - M_DIAINI.intValue() + 1);
					}
				}
			
				// Example: 21 of 31 days on 500.00 gives 338.71 after rounding to two decimals.
				// Amounts of 0.01 or less create nothing.
				BigDecimal valorProporcional = NumberUtil.round(new BigDecimal((M_DIACALC.doubleValue() / M_DIASMES.doubleValue()) * M_VLRCONTA.doubleValue()), 2);
				if(valorProporcional.doubleValue() > 0.01) { 
					// M_QTDDTL counts the detail rows of this type already linked to the financial
					// record, so a repeated run rewrites instead of duplicating.
					if(M_QTDDTL.intValue() <= 0) {
						DynamicVO dtlVO = dwf.newVO("TimDetalhamento");
						dtlVO.setProperty("DTLPARCELA", M_NUFIN);
						dtlVO.setProperty("DTLHISTORICO", M_TIPDTL);
	
						dtlVO.setProperty("DTLCOMPLEMENTO", "PROP. INICIAL - " + M_DIACALC + " DIAS");
						dtlVO.setProperty("DTLVALOR", valorProporcional);
	
						dtlVO.setProperty("DTLRECEBEDE", M_RECDE);
						dtlVO.setProperty("DTLREPASSAPARA", M_REPPARA);
	
						dtlVO.setProperty("DTLTAXAADM", M_INCTX);
						dtlVO.setProperty("DTLIRRF", M_IRRF);
						dtlVO.setProperty("DTLJUROSMULTA", M_JURMUL);
	
						dtlVO.setProperty("DTLCONTRATOLOC", this.negociacao.codContratoLocacao);
						dtlVO.setProperty("DTLNEGOCIACAO", this.negociacao.codNegociacao);
						dwf.createEntity("TimDetalhamento", dtlVO);
					} else {
						DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();
						
						// Mantém apenas o primeiro detalhamento; os demais são removidos
						Collection<WrapperVO> detaColl = dwf.findByFinder("TimDetalhamento", "DTLPARCELA = ?  AND DTLHISTORICO = ?", new Object[] {M_NUFIN, M_TIPDTL});
						Iterator<WrapperVO> iter = detaColl.iterator();
						WrapperVO dtlVO = iter.next();
						
						while (iter.hasNext()) {
							WrapperVO otherDtlVO = iter.next();
							// Removed rows linked to an expense record have that expense cancelled
							// through DespesaVinculadaHelper before the row is deleted.
							if (otherDtlVO.get("DTLFINDESP") != null) {
								despHelper.cancelarFinDespesaAluguel(otherDtlVO);
							}
							otherDtlVO.remove();
						}
						
						// The kept row gets the new days, value and fixed targets. Its other flags
						// are left as stored, and persist saves it.
						dtlVO.setProperty("DTLCOMPLEMENTO", "PROP. INICIAL - " + M_DIACALC + " DIAS");
						dtlVO.setProperty("DTLVALOR", valorProporcional);
	
						dtlVO.setProperty("DTLRECEBEDE", M_RECDE);
						dtlVO.setProperty("DTLREPASSAPARA", M_REPPARA);	
						dtlVO.persist();					
					}
				}
				
			}
		}		
	}

}
