/*
 * Static helpers for breakdown records (TimDetalhamento, table TIMDTL), which hang off a
 * Financeiro installment through DTLPARCELA. The helpers build unsaved breakdowns from a history
 * type or by cloning, swap the receiving and transfer sides, prorate values by period and write
 * period descriptions. They also sum stored values by direction and copy VIMALU totals back onto
 * the installment. The IRRF path runs from recalculaIRRFs to recalculaIRRFprop:
 * buscaValorReceitaIRRF gives the base, IRRFHelper gives the tax, and the IRRF rows that can still
 * be changed are then replaced. No state is kept between calls; each method opens its own facade,
 * query or JDBC session.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Only static methods and no fields, so callers share nothing here except the database.
 */
public class DetalhamentoHelper {

	/**
	 * Recalcula valor, multa, juros e desconto da parcela a partir da VIMALU.
	 * Não verifica se a parcela foi baixada antes de recalcular. Nesse
	 * caso fica a critério efetuar essa validação
	 * 
	 * @throws Exception
	 */
	public static void recalcularParcela(BigDecimal nufin) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();

		// Loads the installment by its NUFIN key and hands it to the WrapperVO overload, which
		// does the work.
		WrapperVO aluguelVO = dwf.findByPK("Financeiro", nufin);
		
		recalcularParcela(aluguelVO);
	}


	/**
	 * Reads the VIMALU row whose DTLPARCELA equals the installment's NUFIN and copies value, fine,
	 * interest and discount onto the installment. Each value is rounded with NumberUtil.round. If
	 * the view has no row, nothing is changed or persisted.
	 */
	public static void recalcularParcela(WrapperVO aluguelVO) throws Exception {
		BigDecimal nufin = aluguelVO.asBigDecimal("NUFIN");
		
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT  ");
		sql.append(" 	VLRDESDOB, ");
		sql.append(" 	VLRJUROEMBUT, ");
		sql.append(" 	VLRMULTAEMBUT, ");
		sql.append(" 	VLRDESCEMBUT, ");
		sql.append(" 	SOMAADM ");
		sql.append(" FROM VIMALU ");
		sql.append(" WHERE DTLPARCELA = ? ");

		ResultSetVisitor rset = Query.execute(sql.toString(), nufin);
		
		
		if (rset.getRows().size() > 0) {
			// Only the first row is read, so if the view returns several rows for one installment,
			// the others are ignored.
			aluguelVO.setProperty("VLRDESDOB", NumberUtil.round((BigDecimal) rset.getFirstValue("VLRDESDOB")));
			aluguelVO.setProperty("VLRMULTAEMBUT", NumberUtil.round((BigDecimal) rset.getFirstValue("VLRMULTAEMBUT")));
			aluguelVO.setProperty("VLRJUROEMBUT", NumberUtil.round((BigDecimal) rset.getFirstValue("VLRJUROEMBUT")));
			aluguelVO.setProperty("VLRDESCEMBUT", NumberUtil.round((BigDecimal) rset.getFirstValue("VLRDESCEMBUT")));
			// One persist after all four properties are set writes them together.
			aluguelVO.persist();
		}	
	}
	
	/**
	 * Builds from the history type, then links the breakdown to the given installment: NUFIN goes
	 * into DTLPARCELA, and origin, negotiation and rental contract come from the TIM fields.
	 */
	public static DynamicVO buildFromHistorico(BigDecimal hcbcodigo, DynamicVO finVO) throws Exception {
		DynamicVO detalhamentoVO = buildFromHistorico(hcbcodigo);
		detalhamentoVO.setProperty("DTLPARCELA", finVO.getProperty("NUFIN"));
		detalhamentoVO.setProperty("DTLORIGEM", finVO.getProperty("TIMORIGEM"));
		detalhamentoVO.setProperty("DTLNEGOCIACAO", finVO.getProperty("TIMNEGOCIACAO"));
		detalhamentoVO.setProperty("DTLCONTRATOLOC", finVO.getProperty("TIMCONTRATOLOC"));
		return detalhamentoVO;
	}
	
	/**
	 * Monta um novo detalhamento (não gravado) com base no tipo de histórico
	 * informado
	 * 
	 * @param hcbcodigo
	 * @return
	 * @throws Exception
	 */
	public static DynamicVO buildFromHistorico(BigDecimal hcbcodigo) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// The history type gives the sides and flags copied below; the new VO comes from newVO and
		// is not saved here.
		DynamicVO histVO = dwf.findByPK("TimTipoDetalhamento", hcbcodigo);
		DynamicVO detalhamentoVO = dwf.newVO("TimDetalhamento");

		// Valores Default para todos os registros
		detalhamentoVO.setProperty("DTLCODIGO", null);
		// Code and installment stay empty, so the record is tied to nothing until a caller such as
		// the two-argument overload sets DTLPARCELA.
		detalhamentoVO.setProperty("DTLPARCELA", null);

			// Metadados
			detalhamentoVO.setProperty("DTLRENEG", null);
			detalhamentoVO.setProperty("DTLNUFINRENEG", null);
			detalhamentoVO.setProperty("DTLORIGCOMISSAO", null);
			detalhamentoVO.setProperty("DTLCODORIGEM", null);
			detalhamentoVO.setProperty("DTLPARCEIRO", null);
			detalhamentoVO.setProperty("DTLREAJUSTE", null);
			detalhamentoVO.setProperty("DTLDTINIC", null);
			detalhamentoVO.setProperty("DTLDTFIM", null);
			// Control flags start as "N", the same values duplicar resets to.
			detalhamentoVO.setProperty("DTLORIGRENEG", "N");
			detalhamentoVO.setProperty("DLTRECALCIRRF", "N");

			// Gerenciamento
			detalhamentoVO.setProperty("DTLPROPORCIONAL", "N");
			detalhamentoVO.setProperty("DTLCOMPADM", "N");

			// Receiving side, transfer side, interest/fine, IRRF, admin fee and guaranteed flags
			// all come from the matching HCB fields of the history type.
			detalhamentoVO.setProperty("DTLRECEBEDE", histVO.getProperty("HCBRECEBEDE"));
			detalhamentoVO.setProperty("DTLREPASSAPARA", histVO.getProperty("HCBREPASSAPARA"));
			detalhamentoVO.setProperty("DTLHISTORICO", histVO.getProperty("HCBCODIGO"));
			detalhamentoVO.setProperty("DTLJUROSMULTA", histVO.getProperty("HCBJUROS"));
			detalhamentoVO.setProperty("DTLIRRF", histVO.getProperty("HCBIRRF"));
			detalhamentoVO.setProperty("DTLTAXAADM", histVO.getProperty("HCBADM"));
			detalhamentoVO.setProperty("DTLGARANTIDO", histVO.getProperty("HCBGARANTIDO"));


		return detalhamentoVO;
	}
	
	/**
	 * Duplica um detalhamento exportando os dados para um novo registro limpando
	 * valores de controle. A entidade não é inserida na base de dados
	 * 
	 * @param detalhamentoVO
	 * @return
	 * @throws Exception
	 */
	public static DynamicVO duplicar(DynamicVO detalhamentoVO) throws Exception {
		// From here on, the VO returned by buildClone is the one changed and returned.
		detalhamentoVO = detalhamentoVO.buildClone();
		detalhamentoVO.setProperty("DTLCODIGO", null);
		detalhamentoVO.setProperty("DTLPARCELA", null);
		// Primary key and references are cleared along with DTLCODIGO and DTLPARCELA, so the
		// result is tied to no stored row until the caller links and saves it.
		detalhamentoVO.setPrimaryKey(null);
		detalhamentoVO.clearReferences();

		// Links to commission, origin, parent breakdown, expense, IPTU, renegotiation,
		// readjustment and the transfer timestamp are dropped, so the copy does not point at the
		// source's related records.
		detalhamentoVO.setProperty("DTLORIGCOMISSAO", null);
		detalhamentoVO.setProperty("DTLCODORIGEM", null);
		detalhamentoVO.setProperty("DTLDETALHAMENTO", null);
		detalhamentoVO.setProperty("DTLFINDESP", null);
		detalhamentoVO.setProperty("DTLPARCDESP", null);
		detalhamentoVO.setProperty("DTLDTVENCDESP", null);
		detalhamentoVO.setProperty("DTLDESVINCULADO", null);
		detalhamentoVO.setProperty("DTLRENEG", null);
		detalhamentoVO.setProperty("DTLNUFINRENEG", null);
		detalhamentoVO.setProperty("DTLCODIPTU", null);
		detalhamentoVO.setProperty("DTLPARCELAIPTU", null);
		detalhamentoVO.setProperty("DTLCOMISSAOIPTU", null);
		detalhamentoVO.setProperty("DTLREAJUSTE", null);
		detalhamentoVO.setProperty("DTLDHGERREPASSE", null);

		// Flags are reset to "N", as in buildFromHistorico.
		detalhamentoVO.setProperty("DTLCOMPADM", "N");
		detalhamentoVO.setProperty("DTLPROPORCIONAL", "N");
		detalhamentoVO.setProperty("DLTRECALCIRRF", "N");
		detalhamentoVO.setProperty("DTLORIGRENEG", "N");

		return detalhamentoVO;
	}
	
	/**
	 * Swaps DTLRECEBEDE and DTLREPASSAPARA in place; calling it twice restores the original sides.
	 */
	public static void inverterRecebeRepassa(DynamicVO detalhamentoVO) throws Exception {
		String recebe = detalhamentoVO.asString("DTLRECEBEDE");
		String repassa = detalhamentoVO.asString("DTLREPASSAPARA");
		detalhamentoVO.setProperty("DTLRECEBEDE", repassa);
		detalhamentoVO.setProperty("DTLREPASSAPARA", recebe);
	}
	
	/*
	 * Proporcionaliza o valor do detalhamento pelo período entre DTLDTINIC e
	 * DTLDTFIM.
	 */
	public static BigDecimal calculoProporcional(DynamicVO dtlVO) throws Exception {
		// The value is scaled by (difference + 1) / days-in-month; a difference of exactly 30
		// keeps the value unchanged. Example: difference 10, 31-day divisor, value 310 gives 310 ×
		// 11 / 31 = 110.00.
		Timestamp dataInicio = dtlVO.asTimestamp("DTLDTINIC");
		Timestamp dataFim = dtlVO.asTimestamp("DTLDTFIM");
		int qtdDifDias = TimeUtils.getDifference(dataInicio, dataFim);
		BigDecimal dtlValor = dtlVO.asBigDecimal("DTLVALOR");

		int qtdDiasMes;
		// With a rental contract, the divisor follows the contract's admin setting; without one,
		// it is the DAY_OF_MONTH maximum that TimeUtils gives for the start date.
		if (dtlVO.getProperty("DTLCONTRATOLOC") != null) {
			BigDecimal codContratoLoc = dtlVO.asBigDecimal("DTLCONTRATOLOC");
			qtdDiasMes = defineQtdDiasProporcionalizar(codContratoLoc, dataInicio, dataFim);
		} else {
			qtdDiasMes = TimeUtils.getMaximum(dataInicio, Calendar.DAY_OF_MONTH);
		}

		// Um período de 30 dias de diferença é tratado como mês cheio
		if (!(qtdDifDias == 30)) {
			// Adding one counts both the start and the end day.
			qtdDifDias += 1;
			if (dtlValor != null) {
				// The product is divided at scale 64; rounding to 2 places happens only once, at
				// the return.
				dtlValor = BigDecimalUtil
						.divide((dtlVO.asBigDecimalOrZero("DTLVALOR").multiply(new BigDecimal(qtdDifDias))),
								new BigDecimal(qtdDiasMes), 64);
			}
		}

		return BigDecimalUtil.getRounded(dtlValor, 2);

	}

	/**
	 * Builds the description text for a breakdown. A readjustment gets the period, readjustment
	 * number, index name and rate. A renegotiation origin gets the period and the accumulation
	 * number. Any other breakdown gets just the period.
	 */
	public static String getComplementoPeriodo(DynamicVO dtlVO) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		StringBuilder msg = new StringBuilder();

		msg.setLength(0);

		// Caso esteja sendo reajustado gravamos o complemento para facilitar
		// a identificação do item p/ quando o usuário baixar as parcelas
		if (dtlVO.getProperty("DTLREAJUSTE") != null) {
			// The readjustment key has two parts, readjustment number and rental contract, so both
			// fields must be filled.
			WrapperVO reajusteVO = dwf.findByPK("TimReajusteLocContrato",
					new Object[] { dtlVO.asBigDecimal("DTLREAJUSTE"), dtlVO.asBigDecimal("DTLCONTRATOLOC") });
			// The index's NOMEMOEDA goes into the text next to the RLCTXCORR rate, followed by a
			// percent sign.
			WrapperVO indiceVO = dwf.findByPK("Moeda", reajusteVO.asBigDecimal("RLCINDICE"));
			msg.append("Reajuste ref. ao período");
			msg.append(" de " + TimeUtils.formataDDMMYYYY(dtlVO.asTimestamp("DTLDTINIC")));
			msg.append(" até " + TimeUtils.formataDDMMYYYY(dtlVO.asTimestamp("DTLDTFIM")));
			msg.append(" (Nro " + dtlVO.asBigDecimal("DTLREAJUSTE"));
			msg.append(", " + indiceVO.asString("NOMEMOEDA") + ": " + reajusteVO.asBigDecimal("RLCTXCORR") + "%)");
		} else if ("S".equalsIgnoreCase(dtlVO.asString("DTLORIGRENEG"))) {
			WrapperVO financeiroVO = dwf.findByPK("Financeiro", dtlVO.asBigDecimal("DTLPARCELA"));
			// Takes the first TimAcumulo whose ACLNURENEG equals the installment's NURENEG; next()
			// throws if no accumulation matches.
			WrapperVO acumuloVO = (WrapperVO) dwf.findByDynamicFilter("TimAcumulo",
					" ACLNURENEG = " + financeiroVO.asBigDecimal("NURENEG")).iterator().next();

			msg.append("Referente ao período");
			msg.append(" de " + TimeUtils.formataDDMMYYYY(dtlVO.asTimestamp("DTLDTINIC")));
			msg.append(" até " + TimeUtils.formataDDMMYYYY(dtlVO.asTimestamp("DTLDTFIM")));
			msg.append(" (ref. acúmulo nro " + acumuloVO.asBigDecimal("ACLCODIGO") + ")");
		} else {
			// The plain case gives only the start and end dates, in the format of formataDDMMYYYY.
			msg.append("Referente ao período");
			msg.append(" de " + TimeUtils.formataDDMMYYYY(dtlVO.asTimestamp("DTLDTINIC")));
			msg.append(" até " + TimeUtils.formataDDMMYYYY(dtlVO.asTimestamp("DTLDTFIM")));
		}

		return msg.toString();
	}

	
	/**
	 * Indica que um detalhamento é do histórico de aluguel
	 * @param vo
	 * @return
	 * @throws Exception 
	 */
	public static boolean ehTipoHistAluguel(DynamicVO vo) throws Exception {
		// The parameter is required, so MGEParameters must find it. compareTo ignores scale, so 5
		// and 5.00 match. When DTLHISTORICO is null the method returns false before comparing.
		final BigDecimal paramHistDetlAluguel = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug");
		return (vo.getProperty("DTLHISTORICO") != null && paramHistDetlAluguel.compareTo((vo.asBigDecimal("DTLHISTORICO"))) == 0);
	}

	/**
	 * Simula o IRRF dos proprietários pessoa física quando o inquilino
	 * responsável é pessoa jurídica, somando os valores simulados
	 * 
	 * @param financeiroAluguelVO
	 * @param ajusteVlrBase
	 */
	public static BigDecimal simulaIRRFs(DynamicVO financeiroAluguelVO, BigDecimal ajusteVlrBase) throws Exception {
		// Sums simulated IRRF for each natural-person ("F") owner, only when the responsible
		// tenant is a legal entity ("J"). Otherwise it returns zero. Nothing is written.
		boolean inquilinoRespEhPJ = "J".equals(financeiroAluguelVO.asDymamicVO("Parceiro").asString("TIPPESSOA"));
		BigDecimal simulacao = BigDecimal.ZERO;
		if (inquilinoRespEhPJ) {
			// Owners are reached through installment, rental, administration contract and its
			// TimProprietario collection.
			Collection<DynamicVO> proprietarios = financeiroAluguelVO.asDymamicVO("TimLocacao").asDymamicVO("TimContratoAdm").asCollection("TimProprietario");
			for (DynamicVO proprietario : proprietarios) {
				DynamicVO parcProprietarioVO = proprietario.asDymamicVO("Parceiro");
				if ("F".equals(parcProprietarioVO.asString("TIPPESSOA"))) {
					simulacao = simulacao.add(simulaIRRFprop(parcProprietarioVO, financeiroAluguelVO, ajusteVlrBase));
				}
			}
		}

		return simulacao;
	}
	
	/**
	 * Simula o valor de IRRF de um proprietário
	 * @param financeiroAluguelVO
	 * @return
	 * @throws Exception
	 */
	public static BigDecimal simulaIRRFprop(DynamicVO parcProprietarioVO, DynamicVO financeiroAluguelVO, BigDecimal ajusteVlrBase) throws Exception {
		// Computes one owner's IRRF without writing anything. Base = (IRRF revenue of the
		// installment + ajusteVlrBase) × ownership percent / 100. Example: 2000 revenue, 500
		// adjustment, 50% gives 1250, passed to IRRFHelper with DTVENCINIC.
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		Object[] paramsWhereImp = new Object[] { parcProprietarioVO.asBigDecimal("CODPARC"), financeiroAluguelVO.asBigDecimal("TIMCONTRATOLOC") };
		String whereFinderImp = "this.IMPPROPRIETARIO = ? AND this.IMPCONTRATO = (SELECT LOCCONTRATOADM FROM TIMLOC WHERE LOCCODIGO = ?)";
		FinderWrapper finderImp = new FinderWrapper("TimProprietario", whereFinderImp, paramsWhereImp);
		Collection<DynamicVO> impColl = dwfFacade.findByDynamicFinderAsVO(finderImp);
		// The owner's share row is matched by owner code and by the administration contract of the
		// installment's rental; the first match is used, and next() throws when none exists.
		DynamicVO impProprietarioVO = impColl.iterator().next();

		BigDecimal percPosse = impProprietarioVO.asBigDecimal("IMPPERCENTUAL"); // Percentual Posse Proprietario
		BigDecimal vlrReceitaTot = buscaValorReceitaIRRF(financeiroAluguelVO.asBigDecimal("NUFIN"));
		vlrReceitaTot = vlrReceitaTot.add(ajusteVlrBase);
		// The percent is divided by BigDecimalUtil.CEM_VALUE at scale 64, with no rounding at this
		// point.
		BigDecimal vlrReceita = BigDecimalUtil.divide(vlrReceitaTot.multiply(percPosse), BigDecimalUtil.CEM_VALUE, 64);

		Timestamp dtBuscaIRRF = financeiroAluguelVO.asTimestamp("DTVENCINIC");
		IRRFHelper irrf = new IRRFHelper();
		irrf.calcular(vlrReceita, dtBuscaIRRF);
		
		return irrf.getValor();
	}
	
	/**
	 * recalcula negativos e positivo quando tem inquilinos PJ
	 * 
	 * @param financeiroAluguelVO
	 * @throws Exception
	 */
	public static boolean recalculaIRRFs(DynamicVO financeiroAluguelVO) throws Exception {
		// Same owner selection as simulaIRRFs, but each match is recalculated and stored. It
		// returns true once any natural-person owner is processed, even if nothing had to change
		// for that owner.
		boolean inquilinoRespEhPJ = "J".equals(financeiroAluguelVO.asDymamicVO("Parceiro").asString("TIPPESSOA"));
		boolean recalculou = false;
		if (inquilinoRespEhPJ) {
			Collection<DynamicVO> proprietarios = financeiroAluguelVO.asDymamicVO("TimLocacao").asDymamicVO("TimContratoAdm").asCollection("TimProprietario");
			for (DynamicVO proprietario : proprietarios) {
				DynamicVO parcProprietarioVO = proprietario.asDymamicVO("Parceiro");
				if ("F".equals(parcProprietarioVO.asString("TIPPESSOA"))) {
					recalculaIRRFprop(parcProprietarioVO, financeiroAluguelVO);
					recalculou = true;
				}
			}
		}
		
		return recalculou;
	}

	/**
	 * Recalcula TimDetalhamento de IRRF para um proprietário
	 * 
	 * @param parcProprietarioVO
	 * @param financeiroAluguelVO
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void recalculaIRRFprop(DynamicVO parcProprietarioVO, DynamicVO financeiroAluguelVO) throws Exception {
		// Recalculates and stores one owner's IRRF. The base is computed as in simulaIRRFprop but
		// without an adjustment. Unlocked IRRF rows are deleted, then the amount still stored is
		// compared with the new one, and a reversal and/or a new row is inserted.
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

		Object[] paramsWhereImp = new Object[] { parcProprietarioVO.asBigDecimal("CODPARC"), financeiroAluguelVO.asBigDecimal("TIMCONTRATOLOC") };
		String whereFinderImp = "this.IMPPROPRIETARIO = ? AND this.IMPCONTRATO = (SELECT LOCCONTRATOADM FROM TIMLOC WHERE LOCCODIGO = ?)";
		FinderWrapper finderImp = new FinderWrapper("TimProprietario", whereFinderImp, paramsWhereImp);
		Collection<DynamicVO> impColl = dwfFacade.findByDynamicFinderAsVO(finderImp);
		DynamicVO impProprietarioVO = impColl.iterator().next();

		// Pega o valor da receita  (alugueis e acessórios) gerando uma base do IRRF
		// Percentual conforme proprietário
		BigDecimal percPosse = impProprietarioVO.asBigDecimal("IMPPERCENTUAL"); // Percentual Posse
		// Proprietario
		BigDecimal vlrReceitaTot = buscaValorReceitaIRRF(financeiroAluguelVO.asBigDecimal("NUFIN"));
		BigDecimal vlrReceita = BigDecimalUtil.divide(vlrReceitaTot.multiply(percPosse), BigDecimalUtil.CEM_VALUE, 64);

		Timestamp dtBuscaIRRF = financeiroAluguelVO.asTimestamp("DTVENCINIC");

		IRRFHelper irrf = new IRRFHelper();
		irrf.calcular(vlrReceita, dtBuscaIRRF);

		// Drives DLTRECALCIRRF on the inserted rows: "N" when the reference month exists, "S"
		// otherwise.
		Boolean existeMesReferencia = irrf.getExisteMesReferencia();


		// Removemos os detalhamentos de irrf para colocar um novo
		Object[] paramsWhereDtlIRRF = new Object[] { financeiroAluguelVO.asBigDecimal("NUFIN"), parcProprietarioVO.asBigDecimal("CODPARC"), irrf.getTipoDetalhamentoVO().asBigDecimal("HCBCODIGO") };
		// Only rows with no transfer timestamp and no renegotiation origin are deleted; a null
		// DTLORIGRENEG counts as "N".
		String whereFinderIRRF = "this.DTLPARCELA = ? AND this.DTLPARCEIRO = ? AND this.DTLHISTORICO = ? AND this.DTLDHGERREPASSE IS NULL AND NVL(this.DTLORIGRENEG,'N')='N'";
		FinderWrapper finderDtlIRRF = new FinderWrapper("TimDetalhamento", whereFinderIRRF, paramsWhereDtlIRRF);
		// The deletion must come before findGravado so that the stored sum covers only the locked
		// rows that remain.
		dwfFacade.removeByCriteria(finderDtlIRRF);

		// Recuperamos o valor gravado
		BigDecimal vlrIRRFGravado = NumberUtil.round(findGravado(financeiroAluguelVO.asBigDecimal("NUFIN"), irrf.getTipoDetalhamentoVO().asBigDecimal("HCBCODIGO"), parcProprietarioVO.asBigDecimal("CODPARC")).negate());
		BigDecimal vlrIRRF = NumberUtil.round(irrf.getValor());

		// When the locked amount already equals the new tax, nothing is inserted; the deleted rows
		// are not recreated.
		if (NumberUtil.igual(vlrIRRFGravado, vlrIRRF)) {
			return;
		}
		
		String garantido;
		// The history type's guaranteed flag is used only before any full or partial transfer;
		// after either, the rows are not guaranteed.
		if (financeiroAluguelVO.asTimestamp("TIMDHGERREPASSE") == null && financeiroAluguelVO.asTimestamp("TIMDHGERREPPARCIAL") == null) {
			garantido = irrf.getTipoDetalhamentoVO().asString("HCBGARANTIDO");
		} else {
			garantido = "N";
		}
			
		// Caso exista um valor preenchido para ser corrigido o realizamos estorno
		if (NumberUtil.maiorQueZero(vlrIRRFGravado)) {
			StringBuilder complemento = new StringBuilder();
			complemento.append("Estorno de IRRF calculado antes da renegociação ou repasse");
			complemento.append(" (");
			complemento.append(parcProprietarioVO.asString("NOMEPARC"));
			complemento.append(")");
			
			DynamicVO dtlIRRFVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
			dtlIRRFVO.setProperty("DTLPARCELA", financeiroAluguelVO.asBigDecimal("NUFIN"));
			dtlIRRFVO.setProperty("DTLRECEBEDE", "I"); // INQUILINO
			dtlIRRFVO.setProperty("DTLREPASSAPARA", "L"); // LOCADORA
			dtlIRRFVO.setProperty("DTLHISTORICO", irrf.getTipoDetalhamentoVO().asBigDecimal("HCBCODIGO")); // IRRF
			dtlIRRFVO.setProperty("DTLVALOR", vlrIRRFGravado);
			dtlIRRFVO.setProperty("DTLPARCEIRO", parcProprietarioVO.asBigDecimal("CODPARC"));
			dtlIRRFVO.setProperty("DTLCOMPLEMENTO", complemento.toString());
			dtlIRRFVO.setProperty("DTLDATAMOV", TimeUtils.getNow());
			dtlIRRFVO.setProperty("DTLCONTRATOLOC", financeiroAluguelVO.asBigDecimal("TIMCONTRATOLOC"));
			dtlIRRFVO.setProperty("DTLNEGOCIACAO", financeiroAluguelVO.asBigDecimal("TIMNEGOCIACAO"));
			dtlIRRFVO.setProperty("DTLORIGEM", financeiroAluguelVO.asString("TIMORIGEM"));
			dtlIRRFVO.setProperty("DLTRECALCIRRF", existeMesReferencia ? "N" : "S");
			dtlIRRFVO.setProperty("DTLGARANTIDO", garantido);
			dtlIRRFVO.setProperty("DTLTAXAADM", irrf.getTipoDetalhamentoVO().asString("HCBADM"));
			dtlIRRFVO.setProperty("DTLJUROSMULTA", irrf.getTipoDetalhamentoVO().asString("HCBJUROS"));
			dtlIRRFVO.setProperty("DTLINCTXMINIMA", irrf.getTipoDetalhamentoVO().asString("HCBINCTXMINIMA"));
			// The reversal is inserted right away with createEntity, not returned to the caller.
			dwfFacade.createEntity("TimDetalhamento", (EntityVO) dtlIRRFVO);
		}

		// A new tax of zero or less creates no row, so only the reversal, if any, remains.
		if (NumberUtil.maiorQueZero(vlrIRRF)) {
			StringBuilder complemento = new StringBuilder();
			complemento.append("Base de cálculo R$ ");
			// The description records the computed base, formatted as currency with 2 places, and
			// the owner's name.
			complemento.append(BigDecimalUtil.formatCurrency(vlrReceita, 2));
			complemento.append(" (");
			complemento.append(parcProprietarioVO.asString("NOMEPARC"));
			complemento.append(")");

			// Agora criamos novos detalhamentos de IRRF
			DynamicVO dtlIRRFVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
			dtlIRRFVO.setProperty("DTLPARCELA", financeiroAluguelVO.asBigDecimal("NUFIN"));
			dtlIRRFVO.setProperty("DTLRECEBEDE", "L");
			dtlIRRFVO.setProperty("DTLREPASSAPARA", "I");
			dtlIRRFVO.setProperty("DTLHISTORICO", irrf.getTipoDetalhamentoVO().asBigDecimal("HCBCODIGO")); // IRRF
			dtlIRRFVO.setProperty("DTLVALOR", vlrIRRF);
			dtlIRRFVO.setProperty("DTLPARCEIRO", parcProprietarioVO.asBigDecimal("CODPARC"));
			dtlIRRFVO.setProperty("DTLCOMPLEMENTO", complemento.toString());
			dtlIRRFVO.setProperty("DTLDATAMOV", TimeUtils.getNow());
			dtlIRRFVO.setProperty("DTLCONTRATOLOC", financeiroAluguelVO.asBigDecimal("TIMCONTRATOLOC"));
			dtlIRRFVO.setProperty("DTLNEGOCIACAO", financeiroAluguelVO.asBigDecimal("TIMNEGOCIACAO"));
			dtlIRRFVO.setProperty("DTLORIGEM", financeiroAluguelVO.asString("TIMORIGEM"));
			dtlIRRFVO.setProperty("DLTRECALCIRRF", existeMesReferencia ? "N" : "S");
			dtlIRRFVO.setProperty("DTLGARANTIDO", garantido);
			dtlIRRFVO.setProperty("DTLTAXAADM", irrf.getTipoDetalhamentoVO().asString("HCBADM"));
			dtlIRRFVO.setProperty("DTLJUROSMULTA", irrf.getTipoDetalhamentoVO().asString("HCBJUROS"));
			dtlIRRFVO.setProperty("DTLINCTXMINIMA", irrf.getTipoDetalhamentoVO().asString("HCBINCTXMINIMA"));
			dwfFacade.createEntity("TimDetalhamento", (EntityVO) dtlIRRFVO);
		}
	}
	
	/**
	 * Retorna o valor gravado para um parâmetro no detalhamento TimDtl
	 * @param nuFin
	 * @param paramHist
	 * @return
	 * @throws Exception
	 */
	public static BigDecimal findGravado(BigDecimal nuFin, BigDecimal paramHist) throws Exception {
		// Without a partner filter, rows of every partner for the installment and history are
		// summed.
		return findGravado(nuFin, paramHist, null);
	}
	
	public static BigDecimal findGravado(BigDecimal nuFin, BigDecimal paramHist, BigDecimal codParceiro) throws Exception {
		StringBuilder sqlGravado = new StringBuilder();
		Collection<Object> params = new ArrayList<>();
		sqlGravado.append(" SELECT SUM( ");
		sqlGravado.append("     CASE WHEN DTLRECEBEDE = 'I' THEN DTLVALOR ");
		sqlGravado.append("     WHEN DTLREPASSAPARA = 'I' THEN DTLVALOR*(-1) END) TOTAL ");
		sqlGravado.append(" FROM TIMDTL ");
		sqlGravado.append(" WHERE DTLPARCELA = ? ");
		sqlGravado.append(" AND DTLHISTORICO = ? ");
		
		params.add(nuFin);
		params.add(paramHist);
		
		// The optional partner filter appends its placeholder and parameter together, keeping them
		// in the same order.
		if (codParceiro != null) {
			sqlGravado.append(" AND DTLPARCEIRO = ? ");
			params.add(codParceiro);
		}
		
		return NumberUtil.getValueOrZero(Query.findBigDecimal(sqlGravado.toString(), params.toArray()));
	}
	
	/**
	 * Retorna o valor gravado para um parâmetro no detalhamento TimDtl que não venha do acúmulo
	 * @param nuFin
	 * @param paramHist
	 * @return
	 * @throws Exception
	 */
	public static BigDecimal findGravadoNovo(BigDecimal nuFin, BigDecimal paramHist) throws Exception {
		// Same sum as findGravado, but only over rows not from renegotiation; a null DTLORIGRENEG
		// counts as "N".
		StringBuilder sqlGravado = new StringBuilder();
		sqlGravado.append(" SELECT SUM( ");
		sqlGravado.append("     CASE WHEN DTLRECEBEDE = 'I' THEN DTLVALOR ");
		sqlGravado.append("     WHEN DTLREPASSAPARA = 'I' THEN DTLVALOR*(-1) END) TOTAL ");
		sqlGravado.append(" FROM TIMDTL ");
		sqlGravado.append(" WHERE DTLPARCELA = ? ");
		sqlGravado.append(" AND DTLHISTORICO = ? ");
		sqlGravado.append(" AND NVL(DTLORIGRENEG,'N')='N' ");
		
		return NumberUtil.getValueOrZero(Query.findBigDecimal(sqlGravado.toString(), nuFin, paramHist));
	}
	
	/**
	 * Retorna o valor gravado para um parâmetro no detalhamento TimDtl que 
	 * venha do acúmulo
	 * @param nuFin
	 * @param paramHist
	 * @return
	 * @throws Exception
	 */
	public static BigDecimal findGravadoOrigReneg(BigDecimal nuFin, BigDecimal paramHist) throws Exception {
		// Same sum, but only over rows marked "S" as coming from renegotiation.
		StringBuilder sqlGravado = new StringBuilder();
		sqlGravado.append(" SELECT SUM( ");
		sqlGravado.append("     CASE WHEN DTLRECEBEDE = 'I' THEN DTLVALOR ");
		sqlGravado.append("     WHEN DTLREPASSAPARA = 'I' THEN DTLVALOR*(-1) END) TOTAL ");
		sqlGravado.append(" FROM TIMDTL ");
		sqlGravado.append(" WHERE DTLPARCELA = ? ");
		sqlGravado.append(" AND DTLHISTORICO = ? ");
		sqlGravado.append(" AND NVL(DTLORIGRENEG,'N')='S' ");
		
		return NumberUtil.getValueOrZero(Query.findBigDecimal(sqlGravado.toString(), nuFin, paramHist));
	}

	public static BigDecimal buscaValorReceitaIRRF(BigDecimal nuFin) throws MGEModelException {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		NativeSql queVlrReceita = null;

		try {
			jdbc = EntityFacadeFactoryW.newEntityFacade().getJdbcWrapper();
			queVlrReceita = new NativeSql(jdbc);
			queVlrReceita.appendSql(" SELECT ");
			queVlrReceita.appendSql(" 	NVL(SUM( ");
			queVlrReceita.appendSql(" 	CASE WHEN DTLRECEBEDE ='L' AND DTLIRRF = 'S' ");
			queVlrReceita.appendSql(" 	THEN NVL(DTLVALOR,0)*(-1)  ");
			queVlrReceita.appendSql(" 	WHEN DTLREPASSAPARA = 'L' AND DTLIRRF = 'S'");
			queVlrReceita.appendSql(" 	THEN NVL(DTLVALOR,0) ");
			queVlrReceita.appendSql(" 	ELSE 0 END),0) VLRRECEITA ");
			queVlrReceita.appendSql(" FROM TIMDTL ");
			queVlrReceita.appendSql(" WHERE DTLPARCELA = ? ");
			// The SQL buffer goes through MacroTranslator before the parameter is bound and the
			// query runs.
			MacroTranslator.translate(queVlrReceita.getSqlBuf());
			queVlrReceita.addParameter(nuFin);
			rset = queVlrReceita.executeQuery();
			if (rset.next()) {
				return rset.getBigDecimal(1);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Resources are released in the finally block on both the normal and the failing path.
			NativeSql.releaseResources(queVlrReceita);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		return BigDecimal.ZERO;
	}
	
	/**
	 * Retorna o valor do detalhamento para a locadora: positivo quando é
	 * repassado para a locadora, negativo quando é recebido da locadora.
	 * 
	 * @param detaVO
	 * @return
	 * @throws Exception
	 */
	public static BigDecimal calcularVlrLiquidoRepasse(DynamicVO detaVO) throws Exception {
		// The sign comes from the direction alone, because the stored value goes through abs
		// first. DTLREPASSAPARA is checked first, so a row with L on both sides counts as
		// positive. A row with L on neither side gives zero.
		BigDecimal valor = BigDecimal.ZERO;
		if ("L".equals(detaVO.asString("DTLREPASSAPARA"))) {
			valor = detaVO.asBigDecimalOrZero("DTLVALOR").abs();
		} else if ("L".equals(detaVO.asString("DTLRECEBEDE"))) {
			valor = detaVO.asBigDecimalOrZero("DTLVALOR").abs().negate();
		}

		return valor;
	}
	
	/**
	 * Applies the single-row rule to each row and sums them. Example: 200 to L, 50 from L and a
	 * row not involving L give 150. An empty collection gives zero.
	 */
	public static BigDecimal calcularVlrLiquidoRepasse(Collection<DynamicVO> detalhamentoColl) throws Exception {
		BigDecimal total = BigDecimal.ZERO;
		for (DynamicVO detaVO : detalhamentoColl) {
			if ("L".equals(detaVO.asString("DTLREPASSAPARA"))) {
				total = total.add(detaVO.asBigDecimalOrZero("DTLVALOR").abs());
			} else if ("L".equals(detaVO.asString("DTLRECEBEDE"))) {
				total = total.subtract(detaVO.asBigDecimalOrZero("DTLVALOR").abs());
			}
		}
		return total;
	}
	
	/**
	 * The divisor for calculoProporcional comes from the contract's ADMDIASUTEISCALCPROP. "TD"
	 * fixes it at 30, and "DF" uses the DAY_OF_MONTH maximum for the end date. Any other value, or
	 * null, keeps the maximum for the start date.
	 */
	private static int defineQtdDiasProporcionalizar(BigDecimal codContratoLoc, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		int qtdDiasMes;
		qtdDiasMes = TimeUtils.getMaximum(dtInicio, Calendar.DAY_OF_MONTH);

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// The administration contract is reached through the rental loaded by its code.
		DynamicVO contratoAdmVO = dwf.findByPK("TimLocacao", codContratoLoc)
				.asDymamicVO("TimContratoAdm");

		if (contratoAdmVO.getProperty("ADMDIASUTEISCALCPROP") != null) {
			String tipoDiasProporcionais = contratoAdmVO.asString("ADMDIASUTEISCALCPROP");
			if ("TD".equals(tipoDiasProporcionais)) {
				qtdDiasMes = 30;
			} else if ("DF".equals(tipoDiasProporcionais)) {
				qtdDiasMes = TimeUtils.getMaximum(dtFim, Calendar.DAY_OF_MONTH);
			} else {
				qtdDiasMes = TimeUtils.getMaximum(dtInicio, Calendar.DAY_OF_MONTH);
			}
		}
		return qtdDiasMes;
	}
	
}
