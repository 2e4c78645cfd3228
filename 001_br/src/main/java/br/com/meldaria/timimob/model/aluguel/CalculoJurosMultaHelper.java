/*
 * Computes the late charges (multa, juros, correção monetária) and the simulated IRRF for one
 * Financeiro record, identified by nuFin, and can record them as TimDetalhamento rows. A caller
 * builds the helper, either directly or from a request's params element. It then calls
 * calcularJurosMulta to preview, or gravarJurosMulta, calcularGravarSeAtrasado or persistir to
 * write. calcular loads the record, strips previously stored charges from the base, and fills the
 * vlr* fields that the getters, getXMLJurosMulta and the grava* methods share. Writing removes the
 * stored rows not yet in a repasse, inserts only the positive difference per history code, and
 * moves DTVENC to dtNovoVenc.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.PeriodoDiario;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class CalculoJurosMultaHelper {
	/**
	 * Key of the JapeSession property that supplies the default grace days.
	 * inicializaParametrosCalculo reads it with 0 as fallback, and calcular replaces it with the
	 * contract's LOCCARENCIA when that is present and not negative.
	 */
	public static final String JAPE_PROPERTY_DIAS_CARENCIA = CalculoJurosMultaHelper.class.getName()+".diascarencia";
	
	private EntityFacadeW dwf;
	
	/**
	 * These four flags are copied into DTLREPASSAPARA, DTLTAXAADM, DTLIRRF and DTLGARANTIDO of
	 * every row the grava* methods create. calcular switches them to "A", "N", "N", "N" for
	 * guaranteed contracts or parcels with repassed rows.
	 */
	private String repassaPara = "L";
	private String incidirEmTxAdm = "S";
	private String incidirEmIRRF = "S";
	private String garantido = "S";
	/**
	 * Filled in calcular from periodo.getDifDias(), so it counts from DTVENCINIC to dataBase.
	 */
	private int atrasoDias = 0;
	
	/**
	 * Parameter values are fixed by the constructor for the instance's life. The exception is
	 * paramDiasCarencia, which calcular may overwrite from the contract.
	 */
	private int paramDiasCarencia;
	private BigDecimal paramPercJuroMes;
	private BigDecimal paramPercMultaDia;
	private double paramLimDiasMulta;
	private Boolean paramJurIncMulta;
	private Boolean paramMultaComCorr;
	private BigDecimal paramHistJuros;
	private BigDecimal paramHistMulta;
	private BigDecimal paramHistCorMonet;
	private BigDecimal paramHistIRRF;
	private BigDecimal paramCodMoedaMonet;
	
	private WrapperVO financeiroVO;
	private BigDecimal vlrMulta = BigDecimal.ZERO;
	private BigDecimal vlrTotal = BigDecimal.ZERO;
	private BigDecimal vlrBase;
	private BigDecimal vlrJuros = BigDecimal.ZERO;
	private BigDecimal vlrCorMon = BigDecimal.ZERO;
	private BigDecimal vlrIRRF = BigDecimal.ZERO;
	/**
	 * Base handed to DetalhamentoHelper.simulaIRRFs. It starts as minus the stored, unrepassed
	 * charge rows flagged DTLIRRF = S, and the new charges are added to it. Example: stored multa
	 * 10 flagged S, new juros 4 and multa 12 give -10 + 16 = 6.
	 */
	private BigDecimal ajusteVlrBase = BigDecimal.ZERO;
	/**
	 * Amount the charges are applied to before stored charges are removed; set by
	 * getVlrCalcJuroMulta.
	 */
	private BigDecimal vlrBaseCalc = BigDecimal.ZERO;
	private PeriodoDiario periodo;
	private BigDecimal nuFin;
	private BigDecimal percMulta;
	/**
	 * Read when the instance is created, before the constructor body runs. calcular uses it to
	 * drop juros for short delays.
	 */
	private BigDecimal diasCarenciaJuros = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcarjur");
	private Timestamp dataBase;
	private String messageIndice;
	private Timestamp dtNovoVenc;

	/**
	 * Inicializa igual ao XML
	 */
	public CalculoJurosMultaHelper(Timestamp dtBase, BigDecimal nuFin, boolean vencDifCalc, Timestamp dtNovoVenc) throws Exception {
		// The facade is created before anything else because inicializaParametrosCalculo and every
		// later lookup or write go through dwf.
		dwf = EntityFacadeW.newDWF();
		
		this.nuFin = nuFin;
		this.dataBase = dtBase;
		// When vencDifCalc is false the dtNovoVenc argument is ignored and the new due date equals
		// dtBase. The write methods then move DTVENC to dtBase.
		this.dtNovoVenc = vencDifCalc ? dtNovoVenc : dtBase;
		this.periodo = new PeriodoDiario();
		inicializaParametrosCalculo();
	}
	
	/**
	 * nuFin and dtBase are required attributes. vencDifCalc counts only when it equals "true"
	 * ignoring case, so absent or other text means false, and dtNovoVenc is then not read at all.
	 */
	public static CalculoJurosMultaHelper newInstanceFromXML(ServiceContext ctx) throws Exception {		
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuFin");
		Timestamp dataBase = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtBase");
		boolean vctoDiferParaCalculo = "true".equalsIgnoreCase(XMLUtils.getAttributeAsString(params, "vencDifCalc"));
		Timestamp dtNovoVenc = vctoDiferParaCalculo ? XMLUtils.getRequiredAttributeAsTimestamp(params, "dtNovoVenc") : dataBase;
		
		return new CalculoJurosMultaHelper(dataBase, nuFin, vctoDiferParaCalculo, dtNovoVenc);
	}
	
	/**
	 * All values come from the "mge.tim" parameter set. They are read once here, so a parameter
	 * change affects only instances created afterwards.
	 */
	private void inicializaParametrosCalculo() throws Exception {
		this.paramPercJuroMes = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timpercjurosloc");
		this.paramPercMultaDia = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timmultadialoc");
		this.paramLimDiasMulta = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timmultandias").doubleValue();
		this.paramJurIncMulta = MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timjurincmul");
		this.paramMultaComCorr = MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timmulcomcor");
		this.paramCodMoedaMonet = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcodmmon");
		this.paramHistJuros = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistjurosloc");
		this.paramHistMulta = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistmultaloc");
		this.paramHistCorMonet = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistcormoloc");
		this.paramHistIRRF = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlirrf");
		
		// The session property is cast to Integer, so whatever sets it must store an Integer; when
		// absent, 0 is used.
		this.paramDiasCarencia = (Integer) JapeSession.getProperty(JAPE_PROPERTY_DIAS_CARENCIA, 0);
	}
	
	/**
	 * Each call fetches the record again by primary key. calcular, cancelarPossivel and
	 * atualizarDtVenc rely on this to work on the current database state, and reloadFields needs
	 * at least one call first.
	 */
	public void loadFinanceiroVO() throws Exception {
		financeiroVO = dwf.findByPK("Financeiro", this.nuFin);
	}

	/**
	 * Zeroed first because calcular may run more than once on the same instance, and the loop
	 * below only subtracts.
	 */
	private void inicializaAjusteVlrBase() throws Exception {
		// refaz para colocar no ajusteVlrBase o valor correto.
		this.ajusteVlrBase = BigDecimal.ZERO;
		
		Object[] paramsWhereMulta = { this.nuFin, paramHistMulta };
		Object[] paramsWhereJuros = { this.nuFin, paramHistJuros };
		Object[] paramsWhereCorMonet = { this.nuFin, paramHistCorMonet };
		
		// The three finders match the same rows cancelarPossivel removes: this parcel and history,
		// not yet in a repasse, and not from a renegotiation.
		FinderWrapper finderMulta = new FinderWrapper("TimDetalhamento", "this.DTLPARCELA = ? AND this.DTLHISTORICO = ? AND this.DTLDHGERREPASSE IS NULL AND NVL(this.DTLORIGRENEG,'N')='N'", paramsWhereMulta);
		FinderWrapper finderJuros = new FinderWrapper("TimDetalhamento", "this.DTLPARCELA = ? AND this.DTLHISTORICO = ? AND this.DTLDHGERREPASSE IS NULL AND NVL(this.DTLORIGRENEG,'N')='N'", paramsWhereJuros);
		FinderWrapper finderCorMonet = new FinderWrapper("TimDetalhamento", " this.DTLPARCELA = ? AND this.DTLHISTORICO = ? AND this.DTLDHGERREPASSE IS NULL AND NVL(this.DTLORIGRENEG,'N')='N'", paramsWhereCorMonet);

		Collection listVO = new ArrayList<>();
		listVO.addAll(dwf.findByFinder(finderMulta));
		listVO.addAll(dwf.findByFinder(finderJuros));
		listVO.addAll(dwf.findByFinder(finderCorMonet));
		
		// Only rows flagged DTLIRRF = S lower the IRRF base. Example: stored multa 10 (S) and
		// juros 4 (N) give ajusteVlrBase -10.
		for(DynamicVO dtl : (Collection<DynamicVO>) listVO) {
			if ("S".equalsIgnoreCase(dtl.asString("DTLIRRF"))) {
				ajusteVlrBase = ajusteVlrBase.subtract(dtl.asBigDecimal("DTLVALOR"));
			}
		}
	}

	private void getVlrCalcJuroMulta() throws Exception {
		boolean paramFlagJurosMulta = MGEParameters.requiredAsBoolean("mge.tim","br.com.meldaria.timimob.parametro.timflagjuromult");
		if (paramFlagJurosMulta) {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT ");
			sql.append(" \tnullValue( SUM( ");
			sql.append(" \t\tCASE WHEN DTL.DTLRECEBEDE ='I' THEN nullValue(DTL.DTLVALOR,0) ");
			sql.append(" \t\t\tWHEN DTL.DTLREPASSAPARA = 'I' THEN nullValue(DTL.DTLVALOR,0) * (-1)");
			sql.append(" \t\t\tELSE 0 ");
			sql.append(" \t\tEND ");
			sql.append("\t), 0) VLRBASECALC ");
			sql.append(" FROM TIMDTL DTL");
			sql.append(" WHERE DTL.DTLPARCELA = ? ");
			sql.append(" AND DTL.DTLJUROSMULTA = 'S' ");
			
			vlrBaseCalc = Query.findBigDecimal(sql.toString(), nuFin);
			
			// A zero or negative sum, including no marked rows at all, stops the calculation with
			// TIM_E00209 instead of charging on nothing.
			if (vlrBaseCalc.compareTo(BigDecimal.ZERO)<=0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00209", new MGEModelException("O campo \"Incide em juros e multas\", deve estar marcado nos detalhamentos necessrios, para que sejam calculados os juros e multas da parcela. \nComo facilidade de uso, pode-se configurar os tipos de detalhamentos para que, na criao das parcelas, na gerao de detalhamentos, as definies sejam copiadas."));
			}
		} else {
			// With the flag off, the parcel's VLRDESDOB is the base, with null read as zero.
			vlrBaseCalc = financeiroVO.asBigDecimalOrZero("VLRDESDOB");
		}
	}

	/**
	 * Runs every step of the calculation and changes no database rows. The period runs from
	 * DTVENCINIC to dataBase; equal dates pass both checks, while a start after dataBase or after
	 * dtNovoVenc raises TIM_E00210 or TIM_E00211.
	 */
	private void calcular() throws Exception {
		loadFinanceiroVO();
		this.periodo.setDataIni(financeiroVO.asTimestamp("DTVENCINIC"));
		this.periodo.setDataFim(dataBase);

		if (periodo.getDataIni().compareTo(periodo.getDataFim()) > 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00210", new MGEModelException("A 'Dt. para Clculo' deve ser posterior  'Dt. Venc. Original'."));
		} else if (periodo.getDataIni().compareTo(dtNovoVenc) > 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00211", new MGEModelException("A 'Dt. Novo Venc.' deve ser posterior  Dt. Venc. Original."));
		}

		// Charges already stored are read here, before anything is removed, so they can be taken
		// out of the base; IRRF is read with findGravado and negated.
		this.vlrJuros = findGravadoNovo(nuFin, this.paramHistJuros);
		this.vlrMulta = findGravadoNovo(nuFin, this.paramHistMulta);
		this.vlrCorMon = findGravadoNovo(nuFin, this.paramHistCorMonet);
		this.vlrIRRF = findGravado(nuFin, this.paramHistIRRF).negate();
		
		inicializaAjusteVlrBase();
		
		getVlrCalcJuroMulta();
		// Example: vlrBaseCalc 1100, stored juros 30, multa 20 and correction 10, with findGravado
		// returning -5 for IRRF, give 1100 - 60 + 5 = 1045.
		this.vlrBase = vlrBaseCalc.subtract(this.vlrJuros).subtract(this.vlrMulta).subtract(this.vlrCorMon).add(this.vlrIRRF);
		// The fields held stored amounts until now; they are reset so the new amounts below start
		// from zero.
		this.percMulta = BigDecimal.ZERO;
		this.vlrMulta = BigDecimal.ZERO;
		this.vlrJuros = BigDecimal.ZERO;
		this.vlrCorMon = BigDecimal.ZERO;
		this.vlrIRRF = BigDecimal.ZERO;
		this.vlrTotal = BigDecimal.ZERO;
		this.atrasoDias = periodo.getDifDias();
		
		// Checar se houve repasse para definir alguns campos do detalhamento
		StringBuilder sqlFezRepasse = new StringBuilder();
		sqlFezRepasse.append(" SELECT COUNT(*) QTD ");
		sqlFezRepasse.append(" FROM TIMDTL ");
		sqlFezRepasse.append(" WHERE DTLPARCELA = ? ");
		sqlFezRepasse.append(" AND DTLDHGERREPASSE IS NOT NULL ");

		// Counts this parcel's rows that are already part of a repasse (DTLDHGERREPASSE filled).
		ResultSetVisitor rset = Query.execute(sqlFezRepasse.toString(), nuFin);
		boolean aluguelGarantido = "S".equals(financeiroVO.asDymamicVO("TimLocacao").asString("LOCGARANTIDO"));

		// Either a guaranteed contract or at least one repassed row switches the four row flags;
		// otherwise they keep their defaults.
		if (aluguelGarantido || BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD"))<0) {
			this.repassaPara = "A";
			this.incidirEmTxAdm = "N";
			this.incidirEmIRRF = "N";
			this.garantido = "N";
		}

		// Verificando os dias de carencia na locao
		DynamicVO contratoLocVO = dwf.findByPK("TimLocacao", financeiroVO.asBigDecimal("TIMCONTRATOLOC"));
		// A null or negative LOCCARENCIA keeps the session default, while zero is accepted and
		// lets any positive delay incur charges.
		if (contratoLocVO.asBigDecimal("LOCCARENCIA")!=null && contratoLocVO.asBigDecimal("LOCCARENCIA").compareTo(BigDecimal.ZERO)>=0 ) {
			this.paramDiasCarencia = contratoLocVO.asBigDecimal("LOCCARENCIA").intValue();
		}

		// Both tests are needed: with a grace of 0 the first alone would pass negative delays, and
		// with a negative session default the second keeps a zero delay free.
		if ((this.atrasoDias > this.paramDiasCarencia) && (this.atrasoDias > 0)) {
			// The daily rate is multiplied by the delay capped at paramLimDiasMulta. Example: rate
			// 0.33 and limit 60 give 3.3 for 10 days and 19.8 for 90 days.
			percMulta = paramPercMultaDia.multiply(new BigDecimal((this.atrasoDias > this.paramLimDiasMulta ? this.paramLimDiasMulta : this.atrasoDias)));
			// Encargos receives the period, the monthly juros rate, the computed multa percentage
			// and the monthly index map. Its three factor getters are applied below.
			Encargos encargos = new Encargos(periodo, paramPercJuroMes, percMulta, getIndices(paramCodMoedaMonet, contratoLocVO));
			
			vlrTotal = vlrBase;
			// Compounding mode: correction on the base, juros on base plus correction, then multa
			// on the running total. Example: base 1000 with factors 0.01, 0.02 and 0.033 gives
			// correction 10, juros 20.20 and multa 33.9966.
			if (paramJurIncMulta == true) {
				vlrCorMon = vlrTotal.multiply(encargos.getIndiceCorrMonetTot());
				vlrTotal = vlrTotal.add(vlrCorMon);
				vlrJuros = vlrTotal.multiply(encargos.getIndiceJurosTot());
				vlrTotal = vlrTotal.add(vlrJuros);
				
				if(paramMultaComCorr) {
					vlrMulta = vlrTotal.multiply(encargos.getIndiceMultaTot());
				} else {
					vlrMulta = vlrTotal.multiply(encargos.getIndiceMultaTot());
				}
				vlrTotal = vlrTotal.add(vlrMulta);
			} else {
				vlrCorMon = vlrBase.multiply(encargos.getIndiceCorrMonetTot());
				vlrTotal = vlrTotal.add(vlrCorMon);
				vlrJuros = vlrBase.multiply(encargos.getIndiceJurosTot());
				vlrTotal = vlrTotal.add(vlrJuros);
				
				if(paramMultaComCorr) {
					vlrMulta = vlrBase.add(vlrCorMon).multiply(encargos.getIndiceMultaTot());
				} else {
					vlrMulta = vlrBase.multiply(encargos.getIndiceMultaTot());
				}
				vlrTotal = vlrTotal.add(vlrMulta);
			}

			// IRRF
			if("S".equalsIgnoreCase(incidirEmIRRF)) {
				this.ajusteVlrBase = this.ajusteVlrBase.add(vlrJuros).add(vlrMulta).add(vlrCorMon);
			}
			vlrIRRF = DetalhamentoHelper.simulaIRRFs(financeiroVO, ajusteVlrBase);

			vlrTotal = vlrTotal.subtract(vlrIRRF);
			
			// Atribuindo os valores originais para ficar somado na correo dos encargos
			vlrMulta = vlrMulta.add(findGravadoOrigReneg(nuFin, this.paramHistMulta));
			
			// Second test by example: diasCarenciaJuros 5 and atrasoDias 4 give compareTo -1, so
			// juros becomes zero while multa and correction stand. With 6 days it gives 1 and
			// renegotiated juros is added.
			if(this.diasCarenciaJuros != BigDecimal.ZERO && (new BigDecimal(this.atrasoDias)).compareTo(this.diasCarenciaJuros)!=1) {
				// Se no exceder a quantidade de dias tolerada o valor de juros  zero
				vlrJuros = BigDecimal.ZERO;
			}else{
				vlrJuros  = vlrJuros.add(findGravadoOrigReneg(nuFin, this.paramHistJuros));
			}
			vlrCorMon = vlrCorMon.add(findGravadoOrigReneg(nuFin, this.paramHistCorMonet));
		} else {
			// Without a chargeable delay, the amounts shown are whatever is already stored, and
			// the base is derived from VLRDESDOB.
			reloadFields();
		}

		// Each part is rounded first and the total is rebuilt from the rounded parts, so vlrTotal
		// always equals the sum the caller sees. Example: 1000 + 33.9966 + 20.20 + 10 becomes 1000
		// + 34.00 + 20.20 + 10.00 = 1064.20 with no IRRF.
		vlrMulta = NumberUtil.round(this.vlrMulta);
		vlrJuros = NumberUtil.round(this.vlrJuros);
		vlrCorMon = NumberUtil.round(this.vlrCorMon);
		vlrIRRF = NumberUtil.round(this.vlrIRRF);
		this.vlrTotal = NumberUtil.round(vlrBase.add(vlrMulta).add(vlrJuros).add(vlrCorMon).subtract(vlrIRRF));
	}
	
	/**
	 * Returns DTMOV to COTACAO for the earliest quote of each month between the period's months,
	 * for codMoeda. An empty map is returned when the contract's LOCCARCORMONE exceeds the delay
	 * in days.
	 */
	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	private Map getIndices(BigDecimal codMoeda, DynamicVO contratoLocVO) throws Exception {
		Map<Timestamp,BigDecimal> indicesMap = new HashMap<Timestamp,BigDecimal>();
		
		BigDecimal carenciaCorrLoc = contratoLocVO.asBigDecimal("LOCCARCORMONE");
		if(carenciaCorrLoc!=null && (new BigDecimal(periodo.getDifDias())).compareTo(carenciaCorrLoc)<0) {
			return indicesMap;
		}

		StringBuilder whereCotacoes = new StringBuilder();

		whereCotacoes.append(" (TimTruncMonth(DTMOV) >= TimTruncMonth(?) ");
		whereCotacoes.append(" AND TimTruncMonth(DTMOV) <= TimTruncMonth(?)) ");
		whereCotacoes.append(" AND CODMOEDA = ? ");
		whereCotacoes.append(" AND DTMOV IN ( ");
		whereCotacoes.append(" \tSELECT\tMIN(DTMOV)  ");
		whereCotacoes.append(" \tFROM TSICOT  ");
		whereCotacoes.append(" \tWHERE CODMOEDA = ?  ");
		whereCotacoes.append(" \tGROUP BY TimTruncMonth(DTMOV) ");
		whereCotacoes.append(" ) ");

		MacroTranslator.translate(whereCotacoes);

		// Parameters bind in order: period start, period end, currency for the outer filter, and
		// currency again for the subquery that picks each month's earliest DTMOV.
		FinderWrapper finderIndices = new FinderWrapper("CotacaoMoeda", whereCotacoes.toString(),
				new Object[] { periodo.getDataIni(), periodo.getDataFim(), codMoeda, codMoeda });
		finderIndices.setOrderBy("DTMOV");

		Collection<DynamicVO> indicesColl = (Collection<DynamicVO>) (Collection) dwf.findByDynamicFinder(finderIndices);

		indicesColl.forEach(indiceVO -> {
			indicesMap.put(indiceVO.asTimestamp("DTMOV"), indiceVO.asBigDecimal("COTACAO"));
		});
		
		// The warning appears when months exceed quotes by more than one. Example: getDifMeses 5
		// with 3 quotes gives 5 > 4, so messageIndice is set.
		if(periodo.getDifMeses()>indicesColl.size()+1) {
			messageIndice = "No perodo selecionado existem meses sem cotao de correo monetria definida.";
		}
		
		return indicesMap;
	}

	/**
	 * Preview entry point: fills the fields for the getters and getXMLJurosMulta without writing
	 * anything.
	 */
	public void calcularJurosMulta() throws Exception {
		this.calcular();
	}

	/**
	 * calcular must run before cancelarPossivel, because the base derivation reads the stored rows
	 * that cancelarPossivel deletes. After the delete, grava* compare against the rows that
	 * remain, and DTVENC is first restored and then moved to dtNovoVenc.
	 */
	public void gravarJurosMulta() throws Exception {
		this.calcular();
		this.cancelarPossivel();

		// Comea a gravao
		this.gravaMulta();
		this.gravaJuros();
		this.gravaCorrecaoMonetaria();
		this.atualizarDtVenc(this.financeiroVO.asBigDecimal("NUFIN"), this.dtNovoVenc);
		this.reloadFields();
	}

	/**
	 * Writes only when dataBase is strictly after DTVENCINIC; on the due date itself the fields
	 * are just reloaded from stored rows.
	 */
	public void calcularGravarSeAtrasado() throws Exception {
		this.loadFinanceiroVO();
		// O sistema s grava os juros automaticamente se a data corrente for maior
		// que o vencimento original.
		if (dataBase.compareTo(financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
			this.gravarJurosMulta();
		} else
			this.reloadFields();
	}

	/**
	 * Unlike gravarJurosMulta, this does not call calcular. It writes the amounts currently in the
	 * fields, from setters or an earlier calculation, and percMulta and periodo's dates come only
	 * from calcular.
	 */
	public void persistir() throws Exception {
		this.loadFinanceiroVO();

		// para gravao manual.
		this.cancelarPossivel();

		// Comea a gravao
		this.gravaMulta();
		this.gravaJuros();
		this.gravaCorrecaoMonetaria();
		this.atualizarDtVenc(financeiroVO.asBigDecimal("NUFIN"), this.dtNovoVenc);
		this.reloadFields();
	}

	// Cancelar gravados
	public void cancelarPossivel() throws Exception {
		Object[] paramsWhereMulta = { nuFin, paramHistMulta };
		
		// Cancela os juros e multas para depois criar os novos
		FinderWrapper finderMulta = new FinderWrapper("TimDetalhamento", "this.DTLPARCELA = ? AND this.DTLHISTORICO = ? AND this.DTLDHGERREPASSE IS NULL AND NVL(this.DTLORIGRENEG,'N')='N'", paramsWhereMulta);
		dwf.removeByCriteria(finderMulta);
		
		Object[] paramsWhereJuros = { nuFin, paramHistJuros };
		FinderWrapper finderJuros = new FinderWrapper("TimDetalhamento", "this.DTLPARCELA = ? AND this.DTLHISTORICO = ? AND this.DTLDHGERREPASSE IS NULL AND NVL(this.DTLORIGRENEG,'N')='N'", paramsWhereJuros);
		dwf.removeByCriteria(finderJuros);
		
		Object[] paramsWhereCorMonet = { nuFin, paramHistCorMonet };
		FinderWrapper finderCorMonet = new FinderWrapper("TimDetalhamento", " this.DTLPARCELA = ? AND this.DTLHISTORICO = ? AND this.DTLDHGERREPASSE IS NULL AND NVL(this.DTLORIGRENEG,'N')='N'", paramsWhereCorMonet);
		dwf.removeByCriteria(finderCorMonet);
		
		// Restaura o vencimento para a data do vencimento original
		loadFinanceiroVO();
		financeiroVO.set("DTVENC", TimTimeUtils.truncDay(financeiroVO.asTimestamp("DTVENCINIC")));
		financeiroVO.persist();
	}

	/**
	 * Needs financeiroVO loaded. The total is VLRDESDOB and the base is derived by subtraction.
	 * Example: VLRDESDOB 1064.20, juros 20.20, multa 34, correction 10 and vlrIRRF 0 give base
	 * 1000.
	 */
	public void reloadFields() throws Exception {
		this.financeiroVO.reloadVO();
		this.vlrJuros = NumberUtil.round(findGravado(nuFin, this.paramHistJuros));
		this.vlrMulta = NumberUtil.round(findGravado(nuFin, this.paramHistMulta));
		this.vlrCorMon = NumberUtil.round(findGravado(nuFin, this.paramHistCorMonet));
		this.vlrIRRF = NumberUtil.round(findGravado(nuFin, this.paramHistIRRF)).negate();
		this.vlrTotal = NumberUtil.round(this.financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
		this.vlrBase = NumberUtil.round(vlrTotal.subtract(vlrJuros).subtract(vlrMulta).subtract(vlrCorMon).add(vlrIRRF));
	}
	
	/**
	 * The three finders below only forward to DetalhamentoHelper with the same parcel and history
	 * code.
	 */
	private BigDecimal findGravado(BigDecimal nuFin, BigDecimal paramHist) throws Exception {
		return DetalhamentoHelper.findGravado(nuFin, paramHist);
	}
	
	private BigDecimal findGravadoNovo(BigDecimal nuFin, BigDecimal paramHist) throws Exception {
		return DetalhamentoHelper.findGravadoNovo(nuFin, paramHist);
	}
	
	private BigDecimal findGravadoOrigReneg(BigDecimal nuFin, BigDecimal paramHist) throws Exception {
		return DetalhamentoHelper.findGravadoOrigReneg(nuFin, paramHist);
	}

	/**
	 * Writes only what exceeds the stored multa. Example: vlrMulta 34.00 against 10.00 still
	 * stored writes 24.00. Differences under 0.01, including negative ones, create no row, so a
	 * smaller recalculated multa never produces a reducing entry.
	 */
	private void gravaMulta() throws Exception {
		// Verifica o quanto de multa j foi gravado e grava apenas o diferencial.
		BigDecimal vlrGravado = findGravado(nuFin, this.paramHistMulta);
		BigDecimal vlrGravar = NumberUtil.round(vlrMulta.subtract(vlrGravado));

		// percMulta is concatenated as its plain BigDecimal string, so it appears with whatever
		// scale the multiplication produced.
		String complemento = "Multa de " + this.percMulta + "%" + periodo.getDiferencaString();
		// cadastra no TimDetalhamento
		DynamicVO dtlMultaVO = dwf.getDefaultValueObjectInstance("TimDetalhamento");
		dtlMultaVO.setProperty("DTLPARCELA", this.nuFin);
		dtlMultaVO.setProperty("DTLRECEBEDE", "I");
		dtlMultaVO.setProperty("DTLREPASSAPARA", repassaPara);
		dtlMultaVO.setProperty("DTLHISTORICO", this.paramHistMulta);
		dtlMultaVO.setProperty("DTLVALOR", vlrGravar);
		dtlMultaVO.setProperty("DTLTAXAADM", incidirEmTxAdm);
		dtlMultaVO.setProperty("DTLIRRF", incidirEmIRRF);
		dtlMultaVO.setProperty("DTLGARANTIDO", garantido);
		dtlMultaVO.setProperty("DTLCOMPLEMENTO", complemento);
		dtlMultaVO.setProperty("DTLDATAMOV", new Timestamp(System.currentTimeMillis()));
		dtlMultaVO.setProperty("DTLCONTRATOLOC", financeiroVO.asBigDecimal("TIMCONTRATOLOC"));
		dtlMultaVO.setProperty("DTLNEGOCIACAO", financeiroVO.asBigDecimal("TIMNEGOCIACAO"));
		dtlMultaVO.setProperty("DTLDTINIC", periodo.getDataIni());
		dtlMultaVO.setProperty("DTLDTFIM", dtNovoVenc);
		dtlMultaVO.setProperty("DTLORIGEM", financeiroVO.asString("TIMORIGEM"));

		if(vlrGravar.compareTo(BigDecimal.valueOf(0.01D))>=0) {
			dwf.createEntity("TimDetalhamento", dtlMultaVO);
		}
	}

	/**
	 * Same rule as gravaMulta for juros: only a positive difference of at least 0.01 is written.
	 * The description uses the monthly rate parameter.
	 */
	private void gravaJuros() throws Exception, PersistenceException {
		// Verifica o quanto de juros j foi gravado e grava apenas o diferencial.
		BigDecimal vlrGravado = findGravado(nuFin, this.paramHistJuros);
		BigDecimal vlrGravar = NumberUtil.round(vlrJuros.subtract(vlrGravado));
		
		String complemento = "Juros de " + this.paramPercJuroMes + "% ao ms" + periodo.getDiferencaString();

		// cadastra no TimDetalhamento
		DynamicVO dtlJurosVO = dwf.getDefaultValueObjectInstance("TimDetalhamento");
		dtlJurosVO.setProperty("DTLPARCELA", this.nuFin);
		dtlJurosVO.setProperty("DTLRECEBEDE", "I");
		dtlJurosVO.setProperty("DTLREPASSAPARA", repassaPara);
		dtlJurosVO.setProperty("DTLHISTORICO", this.paramHistJuros);
		dtlJurosVO.setProperty("DTLVALOR", vlrGravar);
		dtlJurosVO.setProperty("DTLTAXAADM", incidirEmTxAdm);
		dtlJurosVO.setProperty("DTLIRRF", incidirEmIRRF);
		dtlJurosVO.setProperty("DTLGARANTIDO", garantido);
		dtlJurosVO.setProperty("DTLCOMPLEMENTO", complemento);
		dtlJurosVO.setProperty("DTLDATAMOV", new Timestamp(System.currentTimeMillis()));
		dtlJurosVO.setProperty("DTLCONTRATOLOC", financeiroVO.asBigDecimal("TIMCONTRATOLOC"));
		dtlJurosVO.setProperty("DTLNEGOCIACAO", financeiroVO.asBigDecimal("TIMNEGOCIACAO"));
		dtlJurosVO.setProperty("DTLDTINIC", periodo.getDataIni());
		dtlJurosVO.setProperty("DTLDTFIM", dtNovoVenc);
		dtlJurosVO.setProperty("DTLORIGEM", financeiroVO.asString("TIMORIGEM"));
		if(vlrGravar.compareTo(BigDecimal.valueOf(0.01D))>=0) {
			dwf.createEntity("TimDetalhamento", dtlJurosVO);
		}
	}

	/**
	 * Same rule as gravaMulta for monetary correction, with a description that carries only the
	 * period text.
	 */
	private void gravaCorrecaoMonetaria() throws Exception {
		// Verifica o quanto de correo monetria j foi gravado e grava apenas o diferencial.
		BigDecimal vlrGravado = findGravado(nuFin, this.paramHistCorMonet);
		BigDecimal vlrGravar = NumberUtil.round(vlrCorMon.subtract(vlrGravado));

		String complemento = "Correo Monetria " + periodo.getDiferencaString();

		// cadastra no TimDetalhamento
		DynamicVO dtlCorMonetVO = dwf.getDefaultValueObjectInstance("TimDetalhamento");
		dtlCorMonetVO.setProperty("DTLPARCELA", this.nuFin);
		dtlCorMonetVO.setProperty("DTLRECEBEDE", "I");
		dtlCorMonetVO.setProperty("DTLREPASSAPARA", repassaPara);
		dtlCorMonetVO.setProperty("DTLHISTORICO", this.paramHistCorMonet);
		dtlCorMonetVO.setProperty("DTLVALOR", vlrGravar);
		dtlCorMonetVO.setProperty("DTLTAXAADM", incidirEmTxAdm);
		dtlCorMonetVO.setProperty("DTLIRRF", incidirEmIRRF);
		dtlCorMonetVO.setProperty("DTLGARANTIDO", garantido);
		dtlCorMonetVO.setProperty("DTLCOMPLEMENTO", complemento);
		dtlCorMonetVO.setProperty("DTLDATAMOV", new Timestamp(System.currentTimeMillis()));
		dtlCorMonetVO.setProperty("DTLCONTRATOLOC", financeiroVO.asBigDecimal("TIMCONTRATOLOC"));
		dtlCorMonetVO.setProperty("DTLNEGOCIACAO", financeiroVO.asBigDecimal("TIMNEGOCIACAO"));
		dtlCorMonetVO.setProperty("DTLDTINIC", periodo.getDataIni());
		dtlCorMonetVO.setProperty("DTLDTFIM", dtNovoVenc);
		dtlCorMonetVO.setProperty("DTLORIGEM", financeiroVO.asString("TIMORIGEM"));
		if(vlrGravar.compareTo(BigDecimal.valueOf(0.01D))>=0) {
			dwf.createEntity("TimDetalhamento", dtlCorMonetVO);
		}
	}

	/**
	 * Reloads first so the write lands on the record as cancelarPossivel left it. Clearing
	 * CODIGOBARRA and LINHADIGITAVEL forces them to be produced again for the new due date.
	 */
	private void atualizarDtVenc(BigDecimal nuFin, Timestamp dtVenc) throws Exception {
		loadFinanceiroVO();

		DynamicVO finVO = this.financeiroVO;

		finVO.setProperty("DTVENC", dtVenc);
		finVO.setProperty("CODIGOBARRA", null);
		finVO.setProperty("LINHADIGITAVEL", null);
		this.financeiroVO.persist();
	}

	/**
	 * Requires a prior calculation or reload, since it reads periodo and the vlr* fields.
	 * Renegotiation-origin amounts are subtracted from each charge and their sum from the total.
	 * Example: juros 25 with 5 renegotiated is shown as 20.
	 */
	public Element getXMLJurosMulta() throws Exception {
		BigDecimal vlrMultaOrigReneg = findGravadoOrigReneg(nuFin, this.paramHistMulta);
		BigDecimal vlrJurosOrigReneg = findGravadoOrigReneg(nuFin, this.paramHistJuros);
		BigDecimal vlrCorMonOrigReneg = findGravadoOrigReneg(nuFin, this.paramHistCorMonet);
		BigDecimal vlrAjusteTotal = BigDecimal.ZERO.add(vlrJurosOrigReneg).add(vlrCorMonOrigReneg).add(vlrMultaOrigReneg);
		
		Element jurosMultas = new Element("params");
		jurosMultas.setAttribute("dataIni", TimeUtils.formataDDMMYYYY(periodo.getDataIni()));
		jurosMultas.setAttribute("vlrBase", BigDecimalUtil.formatCurrency(vlrBase, 2));
		jurosMultas.setAttribute("vlrJuros", BigDecimalUtil.formatCurrency(vlrJuros.subtract(vlrJurosOrigReneg), 2));
		jurosMultas.setAttribute("vlrMulta", BigDecimalUtil.formatCurrency(vlrMulta.subtract(vlrMultaOrigReneg), 2));
		jurosMultas.setAttribute("vlrCorMon", BigDecimalUtil.formatCurrency(vlrCorMon.subtract(vlrCorMonOrigReneg), 2));
		jurosMultas.setAttribute("vlrIRRF", BigDecimalUtil.formatCurrency(vlrIRRF, 2));
		jurosMultas.setAttribute("vlrTotal", BigDecimalUtil.formatCurrency(vlrTotal.subtract(vlrAjusteTotal), 2));
		jurosMultas.setAttribute("descrAtraso", periodo.getDiferencaString());
		// An empty message means every month in the period had a quote, or no index lookup ran.
		jurosMultas.setAttribute("message", StringUtils.getNullAsEmpty(messageIndice));
		
		return jurosMultas;
	}

	/**
	 * Null until one of the loading methods has run.
	 */
	public WrapperVO getFinVO() {
		return financeiroVO;
	}

	public BigDecimal getVlrMulta() {
		return vlrMulta;
	}

	public BigDecimal getVlrTotal() {
		return vlrTotal;
	}

	public BigDecimal getVlrBase() {
		return vlrBase;
	}

	public BigDecimal getVlrJuros() {
		return vlrJuros;
	}

	public BigDecimal getVlrCorMon() {
		return vlrCorMon;
	}

	public PeriodoDiario getPeriodo() {
		return periodo;
	}
	
	public BigDecimal getVlrIRRF() {
		return vlrIRRF;
	}

	/**
	 * These setters let a caller supply amounts that persistir then writes without recomputing.
	 * Only multa, juros and correction reach the database; vlrBase, vlrTotal and vlrIRRF affect
	 * only getters and the XML.
	 */
	public void setVlrIRRF(BigDecimal vlrIRRF) {
		this.vlrIRRF = vlrIRRF;
	}

	public void setVlrMulta(BigDecimal vlrMulta) {
		this.vlrMulta = vlrMulta;
	}

	public void setVlrTotal(BigDecimal vlrTotal) {
		this.vlrTotal = vlrTotal;
	}

	public void setVlrBase(BigDecimal vlrBase) {
		this.vlrBase = vlrBase;
	}

	public void setVlrJuros(BigDecimal vlrJuros) {
		this.vlrJuros = vlrJuros;
	}

	public void setVlrCorMon(BigDecimal vlrCorMon) {
		this.vlrCorMon = vlrCorMon;
	}
}
