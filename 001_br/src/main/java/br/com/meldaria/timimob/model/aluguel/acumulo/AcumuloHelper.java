/*
 * Drives one accumulation record through its stages. While it is in stage CA, overdue rent titles
 * of one contract are linked as origins, and their principal, interest, fine, monetary correction
 * and IRRF are computed and summed onto the accumulation. Before it is effected, those totals are
 * recomputed and compared with the stored ones, and the planned new installments are checked.
 * Effecting renegotiates the origins into new financial titles, splits the accumulated value over
 * them as detail lines and moves the stage to EF. Cancelling an EF accumulation undoes the
 * renegotiation, sets stage CN and reverses repasses generated while linking; JapeSession flags
 * are raised around these calls and lowered in finally blocks.
 */
package br.com.meldaria.timimob.model.aluguel.acumulo;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.timimob.model.aluguel.CalculoJurosMultaHelper;
import br.com.meldaria.timimob.model.aluguel.DetalhamentoHelper;
import br.com.meldaria.timimob.model.aluguel.RepassesAluguelHelper;
import br.com.meldaria.timimob.model.aluguel.TaxaAdministracao;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.MessageBuilder;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.SqlResultValidador;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcumuloHelper {

	/**
	 * Session flag key set to TRUE for the whole of efetivar and back to FALSE in its outer
	 * finally block, so code elsewhere can test whether an accumulation is being effected.
	 */
	public static final String RENEGOCIANDOALUGUEIS = "br.com.meldaria.timimob.model.aluguel.acumulo.renegociando";
	/**
	 * Session flag key raised only while cancelar undoes the renegotiation, and reset in the same
	 * finally block as the other flags.
	 */
	public static final String CANCELANDO_RENEGOCIACAOALUGUEIS = "br.com.meldaria.timimob.model.aluguel.acumulo.cancelandoacumulo";
	/**
	 * Entity facade shared by every instance method; the static desfazerOrigem has no instance and
	 * builds its own.
	 */
	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	/**
	 * Key of the accumulation that every instance method works on; each method reloads the record
	 * from it, so each call sees the latest persisted state.
	 */
	private BigDecimal aclcodigo;
	/**
	 * Detail history codes read once from the mge.tim parameters; each marks one kind of detail
	 * line (honorarium, rent, discount, IRRF, admin fee, owner repasse, IRRF compensation) when
	 * lines are filtered or created below.
	 */
	private BigDecimal paramHistHonorar;
	private BigDecimal paramHistAlug;
	private BigDecimal paramHistDesc;
	private BigDecimal paramHistIRRF;
	private BigDecimal paramHistTxAdm;
	private BigDecimal paramHistDetlRepasseProp;
	private BigDecimal paramHistCompIRF;
	private String sqlDetaInfo;

	public AcumuloHelper(BigDecimal aclcodigo) throws Exception {
		this.aclcodigo = aclcodigo;
		paramHistHonorar = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timhisthonorar");
		paramHistAlug = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timhistdetlalug");
		paramHistDesc = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtldesconto");
		paramHistTxAdm = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhtdtltad");
		paramHistDetlRepasseProp = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timhisdtlreppro");
		paramHistIRRF = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timhistdetlirrf");
		paramHistCompIRF = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timcompirrf");
		// Parameterised by title (DTLPARCELA) and history; the outer NVL makes the sums 0 when no
		// line matches, so calcularJurosMulta always gets a number.
		sqlDetaInfo = new StringBuilder()
				.append(" SELECT ")
				.append(" \tNVL(SUM(NVL(DTLVALOR,0)),0) VLRDESC, ")
				.append(" \tNVL(SUM(CASE WHEN DTLDHGERREPASSE IS NULL THEN 1 ELSE 0 END),0) REPASSEAFAZER ")
				.append(" FROM TIMDTL ")
				.append(" WHERE DTLPARCELA = ? ")
				.append(" AND DTLHISTORICO = ? ")
				.toString();
		// Carência days go into the session under a key defined by CalculoJurosMultaHelper, not
		// into a field, so constructing this helper sets them before any calculation here runs.
		int diasCarencia = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdiascaracm").intValue();
		JapeSession.putProperty(CalculoJurosMultaHelper.JAPE_PROPERTY_DIAS_CARENCIA, diasCarencia);
	}

	/**
	 * Computes one origin's values as of the accumulation's due date, passing ACLDTVENC as both
	 * dates to CalculoJurosMultaHelper, and writes them onto origemVO without persisting; callers
	 * create or persist the entity. The discount comes from the title's detail lines with the
	 * discount history.
	 */
	private void calcularJurosMulta(DynamicVO acumuloVO, DynamicVO origemVO) throws Exception {
		Object[] paramsDetaInfo = new Object[] { origemVO.asBigDecimal("AACNUFIN"), paramHistDesc };
		ResultSetVisitor rset = Query.execute(sqlDetaInfo, paramsDetaInfo);
		BigDecimal vlrDesc = BigDecimalUtil.getValueOrZero((BigDecimal) rset.getFirstValue("VLRDESC"));
		// AACVLRDESC is only recorded; it is not part of AACVLRTOTAL below.
		origemVO.setProperty("AACVLRDESC", BigDecimalUtil.getRounded(vlrDesc, 2));
		CalculoJurosMultaHelper corretorHelper = new CalculoJurosMultaHelper(acumuloVO.asTimestamp("ACLDTVENC"),
				origemVO.asBigDecimal("AACNUFIN"), false, acumuloVO.asTimestamp("ACLDTVENC"));
		// Runs before the getters below, which return the base, interest, fine, correction and
		// IRRF this call computed.
		corretorHelper.calcularGravarSeAtrasado();
		origemVO.setProperty("AACVLRPRINCIPAL", BigDecimalUtil.getRounded(corretorHelper.getVlrBase(), 2));
		origemVO.setProperty("AACVLRJURO", BigDecimalUtil.getRounded(corretorHelper.getVlrJuros(), 2));
		origemVO.setProperty("AACVLRMULTA", BigDecimalUtil.getRounded(corretorHelper.getVlrMulta(), 2));
		origemVO.setProperty("AACVLRCORRMONET", BigDecimalUtil.getRounded(corretorHelper.getVlrCorMon(), 2));
		origemVO.setProperty("AACVLRIRRF", BigDecimalUtil.getRounded(corretorHelper.getVlrIRRF(), 2));
		// Total = principal + interest + fine + correction − IRRF, each already rounded to 2
		// places; e.g. 1000.00 + 20.00 + 20.00 + 5.00 − 15.00 = 1030.00.
		origemVO.setProperty("AACVLRTOTAL",
				BigDecimalUtil.getRounded(origemVO.asBigDecimalOrZero("AACVLRPRINCIPAL")
						.add(origemVO.asBigDecimalOrZero("AACVLRJURO")).add(origemVO.asBigDecimalOrZero("AACVLRMULTA"))
						.add(origemVO.asBigDecimalOrZero("AACVLRCORRMONET"))
						.subtract(origemVO.asBigDecimalOrZero("AACVLRIRRF")), 2));
	}

	/**
	 * Replaces the accumulation's origin set with those titles of nufinList that pass the
	 * eligibility query, then rewrites the accumulation totals from them. Only stage CA is
	 * accepted. Ids in the list that are not eligible are ignored without error, and an empty list
	 * links nothing and zeroes the totals.
	 */
	public void vincularParcelas(final List<BigDecimal> nufinList) throws Exception {
		WrapperVO acumuloVO = dwf.findByPK("TimAcumulo", aclcodigo);
		if (!"CA".equals(acumuloVO.get("ACLESTAGIO"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01105",
					new MGEModelException("Só é permitido vincular parcelas para um acumulo com estágio de "
							+ MetaUtil.optionLabel("TIMACL", "ACLESTAGIO", "CA") + "."));
		}
		// Every existing origin of this accumulation is deleted first, so a call replaces the set
		// rather than extending it.
		FinderWrapper finderRemover = new FinderWrapper("TimAcumuloOrigem", " AACACUMULO = ? ", aclcodigo);
		finderRemover.setMaxResults(-1);
		dwf.removeByCriteria(finderRemover);
		StringBuilder sqlVincular = new StringBuilder();
		sqlVincular.append(" SELECT ");
		sqlVincular.append(" \tNUFIN, ");
		sqlVincular.append(" \tDTVENCINIC ");
		sqlVincular.append(" FROM TGFFIN this ");
		// Eligible titles are open receivables (RECDESP 1, no DHBAIXA) of origin AL, FC or AV on
		// the accumulation's contract that are already due or themselves come from a
		// renegotiation, and are not linked to another accumulation whose stage is not CN.
		sqlVincular.append(" WHERE RECDESP = 1 ");
		sqlVincular.append(" AND DHBAIXA IS NULL ");
		sqlVincular.append(" AND TIMORIGEM IN ('AL','FC','AV') ");
		sqlVincular.append(" AND (DTVENCINIC < DBDATE() OR TIMORIGRENEG='S') ");
		sqlVincular.append(" AND TIMCONTRATOLOC = ? ");
		sqlVincular.append(" AND NOT EXISTS ( ");
		sqlVincular.append(" \tSELECT 1 ");
		sqlVincular.append(" \tFROM TIMACL AC ");
		sqlVincular.append(" \tINNER JOIN TIMAAC O ON O.AACACUMULO = AC.ACLCODIGO ");
		sqlVincular.append(" \tWHERE O.AACNUFIN = this.NUFIN ");
		sqlVincular.append(" \tAND O.AACACUMULO != ? ");
		sqlVincular.append(" \tAND AC.ACLESTAGIO != 'CN' ");
		sqlVincular.append(" ) ");
		sqlVincular.append(" AND NOT EXISTS ( ");
		sqlVincular.append(" \tSELECT 1 ");
		sqlVincular.append(" \tFROM TIMAAC ");
		sqlVincular.append(" \tWHERE AACACUMULO = ? ");
		sqlVincular.append(" \tAND AACNUFIN = this.NUFIN ");
		sqlVincular.append(" ) ");
		// Parameter order must follow the placeholders: the contract, this accumulation's code
		// twice for the two NOT EXISTS clauses, then the NUFIN values for the OR clause appended
		// below.
		List<Object> params = new ArrayList<>();
		params.add(acumuloVO.get("ACLCONTRATO"));
		params.add(acumuloVO.get("ACLCODIGO"));
		params.add(acumuloVO.get("ACLCODIGO"));
		if (nufinList.size() > 0) {
			sqlVincular.append(" AND ( ");
			sqlVincular.append(SqlUtil.buildORClause("NUFIN", nufinList.size()));
			sqlVincular.append(" ) ");
			params.addAll(nufinList);
		} else {
			// 1=0 keeps the statement valid without an OR clause and makes it return no rows.
			sqlVincular.append(" AND (1=0) ");
		}
		ResultSetVisitor rset = Query.execute(sqlVincular.toString(), params.toArray());
		BigDecimal vlrPrincipal = BigDecimal.ZERO;
		BigDecimal vlrJuros = BigDecimal.ZERO;
		BigDecimal vlrMulta = BigDecimal.ZERO;
		BigDecimal vlrCorrMonet = BigDecimal.ZERO;
		BigDecimal vlrIRRF = BigDecimal.ZERO;
		BigDecimal vlrTotal = BigDecimal.ZERO;
		DynamicVO origemVO = null;
		for (Map<String, Object> row : rset.getRows()) {
			origemVO = dwf.getDefaultVO("TimAcumuloOrigem");
			WrapperVO aluguelVO = dwf.findByPK("Financeiro", row.get("NUFIN"));
			// A title with a repasse date but no repasse generated yet, full or partial, gets its
			// repasse generated here. The origin is flagged AACREPASSEGERADO=S so desfazerOrigem
			// knows to reverse that repasse on cancel.
			if (aluguelVO.get("TIMDTREPASSE") != null && aluguelVO.get("TIMDHGERREPASSE") == null
					&& aluguelVO.get("TIMDHGERREPPARCIAL") == null) {
				RepassesAluguelHelper repasseHelper = new RepassesAluguelHelper();
				repasseHelper.gerar(aluguelVO, ServiceContext.getCurrent());
				origemVO.setProperty("AACREPASSEGERADO", "S");
			}
			origemVO.setProperty("AACNUFIN", row.get("NUFIN"));
			origemVO.setProperty("AACACUMULO", aclcodigo);
			origemVO.setProperty("AACDTVENC", row.get("DTVENCINIC"));
			calcularJurosMulta(acumuloVO, origemVO);
			// The totals below are read from the entity returned by createEntity, that is, from
			// the values as stored.
			origemVO = dwf.createEntity("TimAcumuloOrigem", origemVO);
			vlrPrincipal = vlrPrincipal.add(origemVO.asBigDecimalOrZero("AACVLRPRINCIPAL"));
			vlrJuros = vlrJuros.add(origemVO.asBigDecimalOrZero("AACVLRJURO"));
			vlrMulta = vlrMulta.add(origemVO.asBigDecimalOrZero("AACVLRMULTA"));
			vlrCorrMonet = vlrCorrMonet.add(origemVO.asBigDecimalOrZero("AACVLRCORRMONET"));
			vlrIRRF = vlrIRRF.add(origemVO.asBigDecimalOrZero("AACVLRIRRF"));
			vlrTotal = vlrTotal.add(origemVO.asBigDecimalOrZero("AACVLRTOTAL"));
		}
		acumuloVO.set("ACLVLRPRINCIPAL", BigDecimalUtil.getRounded(vlrPrincipal, 2));
		acumuloVO.set("ACLVLRJURO", BigDecimalUtil.getRounded(vlrJuros, 2));
		acumuloVO.set("ACLVLRMULTA", BigDecimalUtil.getRounded(vlrMulta, 2));
		acumuloVO.set("ACLVLRCORRMONET", BigDecimalUtil.getRounded(vlrCorrMonet, 2));
		acumuloVO.set("ACLVLRIRRF", BigDecimalUtil.getRounded(vlrIRRF, 2));
		acumuloVO.set("ACLVLRTOTAL", BigDecimalUtil.getRounded(vlrTotal, 2));
		// ACLVLRFECHADO = total + honorarium − discount; e.g. total 1030.00, honorarium 100.00 and
		// discount 50.00 give 1080.00. Honorarium and discount are taken from the record as it
		// stands and are not changed here.
		acumuloVO.set("ACLVLRFECHADO",
				BigDecimalUtil.getRounded(acumuloVO.asBigDecimalOrZero("ACLVLRTOTAL")
						.add(acumuloVO.asBigDecimalOrZero("ACLVLRHONORARIO"))
						.subtract(acumuloVO.asBigDecimalOrZero("ACLVLRDESC")), 2));
		acumuloVO.persist();
	}

	/**
	 * Re-runs calcularJurosMulta for every linked origin, persists each one and rewrites the
	 * accumulation totals as vincularParcelas does, without changing which titles are linked. Only
	 * stage CA is accepted; with no origins every total becomes zero and ACLVLRFECHADO becomes
	 * honorarium − discount.
	 */
	public void recalcularParcelas() throws Exception {
		WrapperVO acumuloVO = dwf.findByPK("TimAcumulo", aclcodigo);
		if (!"CA".equals(acumuloVO.get("ACLESTAGIO"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01106",
					new MGEModelException("Só é permitido recalcular parcelas para um acumulo com estágio de "
							+ MetaUtil.optionLabel("TIMACL", "ACLESTAGIO", "CA") + "."));
		}
		BigDecimal vlrPrincipal = BigDecimal.ZERO;
		BigDecimal vlrJuros = BigDecimal.ZERO;
		BigDecimal vlrMulta = BigDecimal.ZERO;
		BigDecimal vlrCorrMonet = BigDecimal.ZERO;
		BigDecimal vlrIRRF = BigDecimal.ZERO;
		BigDecimal vlrTotal = BigDecimal.ZERO;
		FinderWrapper finder = new FinderWrapper("TimAcumuloOrigem", "AACACUMULO=?", acumuloVO.get("ACLCODIGO"));
		for (WrapperVO origemVO : dwf.findByFinder(finder)) {
			this.calcularJurosMulta(acumuloVO, origemVO);
			origemVO.persist();
			vlrPrincipal = vlrPrincipal.add(origemVO.asBigDecimalOrZero("AACVLRPRINCIPAL"));
			vlrJuros = vlrJuros.add(origemVO.asBigDecimalOrZero("AACVLRJURO"));
			vlrMulta = vlrMulta.add(origemVO.asBigDecimalOrZero("AACVLRMULTA"));
			vlrCorrMonet = vlrCorrMonet.add(origemVO.asBigDecimalOrZero("AACVLRCORRMONET"));
			vlrIRRF = vlrIRRF.add(origemVO.asBigDecimalOrZero("AACVLRIRRF"));
			vlrTotal = vlrTotal.add(origemVO.asBigDecimalOrZero("AACVLRTOTAL"));
		}
		acumuloVO.set("ACLVLRPRINCIPAL", BigDecimalUtil.getRounded(vlrPrincipal, 2));
		acumuloVO.set("ACLVLRJURO", BigDecimalUtil.getRounded(vlrJuros, 2));
		acumuloVO.set("ACLVLRMULTA", BigDecimalUtil.getRounded(vlrMulta, 2));
		acumuloVO.set("ACLVLRCORRMONET", BigDecimalUtil.getRounded(vlrCorrMonet, 2));
		acumuloVO.set("ACLVLRIRRF", BigDecimalUtil.getRounded(vlrIRRF, 2));
		acumuloVO.set("ACLVLRTOTAL", BigDecimalUtil.getRounded(vlrTotal, 2));
		acumuloVO.set("ACLVLRFECHADO",
				BigDecimalUtil.getRounded(acumuloVO.asBigDecimalOrZero("ACLVLRTOTAL")
						.add(acumuloVO.asBigDecimalOrZero("ACLVLRHONORARIO"))
						.subtract(acumuloVO.asBigDecimalOrZero("ACLVLRDESC")), 2));
		acumuloVO.persist();
	}

	/**
	 * Checks the accumulation before it is effected, throwing an MGEModelException on failure; the
	 * value checks form an else-if chain, so only the first failing one is reported. Because it
	 * calls recalcularParcelas, it also persists refreshed values and fails outside stage CA.
	 */
	public void validar() throws Exception {
		WrapperVO acumuloVO = dwf.findByPK("TimAcumulo", aclcodigo);

		String sqlTitOrigInvalidos = SqlUtil.loadSql(AcumuloHelper.class, "TitulosOrigemInvalidos.sql");
		// The loaded query is expected to return one row holding QTD and pairs of count and title
		// columns; next() on an empty result throws NoSuchElementException.
		List<Map<String, BigDecimal>> rows = (List) Query.findRows(sqlTitOrigInvalidos, new Object[] { aclcodigo });
		Map<String, BigDecimal> row = rows.iterator().next();
		BigDecimal qtdInvalidos = (BigDecimal) row.get("QTD");
		// Each validarPar call pairs a count column with the column naming an offending title and
		// passes a message whose %s takes that title.
		if (qtdInvalidos.longValue() > 0L) {
			validarPar(row, "QTDRENEG", "FINRENEG", "O título origem de Nº único: %s foi renegociado.");
			validarPar(row, "QTDBAIXADO", "FINBAIXADO", "O título origem de Nº único: %s foi baixado.");
			validarPar(row, "QTDIMPRESSO", "FINIMPRESSO", "O título origem de Nº único: %s foi impresso.");
		}

		// Stored totals are captured before recalcularParcelas overwrites them, so the comparison
		// below detects values that changed since the last link or recalculation.
		BigDecimal atualVlrTotal = acumuloVO.asBigDecimalOrZero("ACLVLRTOTAL");
		BigDecimal atualVlrFechado = acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO");
		this.recalcularParcelas();
		acumuloVO.reloadVO();
		// Fails when the absolute difference is 0.01 or more; stored 1030.00 against a
		// recalculated 1030.01 gives 0.01, compareTo returns 0 and the exception is thrown, so
		// with 2-place values only exact agreement passes.
		if (BigDecimal.valueOf(0.01D).compareTo(atualVlrTotal.subtract(acumuloVO.asBigDecimalOrZero("ACLVLRTOTAL")).abs()) <= 0) {
			MessageBuilder builder = new MessageBuilder();
			builder.appendMsg("Valor total calculado (%s) é diferente do atual (%s)");
			builder.appendCurrency(acumuloVO.asBigDecimalOrZero("ACLVLRTOTAL"));
			builder.appendCurrency(atualVlrTotal);
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00594", new MGEModelException(builder.build()));
		} else if (
			BigDecimal.valueOf(0.01D).compareTo(atualVlrFechado.subtract(acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO")).abs()) <= 0) {
			MessageBuilder builder = new MessageBuilder();
			builder.appendMsg("Valor fechado calculado (%s) é diferente do atual (%s)");
			builder.appendCurrency(acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO"));
			builder.appendCurrency(atualVlrFechado);
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00594", new MGEModelException(builder.build()));
		} else if (acumuloVO.asBigDecimalOrZero("ACLVLRTOTAL").compareTo(acumuloVO.asBigDecimalOrZero("ACLVLRDESC")) < 0) {
			MessageBuilder builder = new MessageBuilder();
			builder.appendMsg("O campo %s não pode ter um valor maior que o campo %s.");
			builder.useEntity("TimAcumulo");
			builder.appendFieldLabel("ACLVLRDESC");
			builder.appendFieldLabel("ACLVLRTOTAL");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00594", new MGEModelException(builder.build()));
		} else if (BigDecimal.ZERO.compareTo(acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO")) > 0) {
			MessageBuilder builder = new MessageBuilder();
			builder.appendMsg("O campo %s deve ser maior ou igual a zero");
			builder.useEntity("TimAcumulo");
			builder.appendFieldLabel("ACLVLRFECHADO");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00594", new MGEModelException(builder.build()));
		} else {
			// Sum, latest due date and count of the planned new installments (TIMREL) for this
			// accumulation; NVL makes TOTAL 0 when there are none.
			StringBuilder sqlRelTit = new StringBuilder();
			sqlRelTit.append(" SELECT ");
			sqlRelTit.append(" \tNVL(ROUND(SUM(NVL(RELVLRDESDOB,0)),2),0) TOTAL, ");
			sqlRelTit.append(" \tMAX(RELDTVENC) MAXDT, ");
			sqlRelTit.append(" \tCOUNT(*) QTD ");
			sqlRelTit.append(" FROM TIMREL ");
			sqlRelTit.append(" WHERE RELACUMULO = ? ");
			ResultSetVisitor rset = Query.execute(sqlRelTit.toString(), acumuloVO.get("ACLCODIGO"));
			// The installments must add up to ACLVLRFECHADO within less than 0.01; with no
			// installments TOTAL is 0, so this check fires first unless the closed value is also
			// 0.
			if (BigDecimal.valueOf(0.01D).compareTo((((BigDecimal) rset.getFirstValue("TOTAL")).subtract(acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO"))).abs()) <= 0) {
				MessageBuilder builder6 = new MessageBuilder();
				builder6.appendMsg("A soma dos valores dos novos títulos deve ser igual ao valor do campo %s.");
				builder6.useEntity("TimAcumulo");
				builder6.appendFieldLabel("ACLVLRFECHADO");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00594", new MGEModelException(builder6.build()));
			} else if (rset.getFirstValue("MAXDT") != null && TimTimeUtils.truncDay(acumuloVO.asTimestamp("ACLDTVENC")).compareTo(TimTimeUtils.truncDay((Timestamp) rset.getFirstValue("MAXDT"))) > 0) {
				MessageBuilder builder6 = new MessageBuilder();
				builder6.appendMsg("É obrigatório definir para uma ou mais das novas parcelas data de vencimento igual ou maior que \"%s\".");
				builder6.appendData(acumuloVO.asTimestamp("ACLDTVENC"));
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00594", new MGEModelException(builder6.build()));
			} else if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) == 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00595", new MGEModelException("Deve ser informado uma ou mais novas parcelas para este acumulo."));
			} else {
				// Upper bound on the installment count from parameter TIMMAXPARCACM; a count equal
				// to it passes.
				BigDecimal maxNovasParcelas = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timmaxparcacm");
				if (maxNovasParcelas.compareTo((BigDecimal) rset.getFirstValue("QTD")) < 0) {
					MessageBuilder builder6 = new MessageBuilder();
					builder6.appendMsg("Quantidade de novas parcelas é maior que o permitido pelo parâmetro:\"TIMMAXPARCACM\"=(%s).");
					builder6.appendArg(maxNovasParcelas);
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00594", new MGEModelException(builder6.build()));
				}
			}
		}
	}

	/**
	 * Effects the accumulation once validar passes. It renegotiates every origin into one new
	 * title per planned installment, builds each new title's detail lines, records IRRF
	 * differences and stored values on the installment rows and moves the stage to EF. Only stage
	 * CA is accepted, and the renegociando flag is reset by the outer finally on any exception.
	 */
	public void efetivar() throws Exception {
		WrapperVO acumuloVO = dwf.findByPK("TimAcumulo", aclcodigo);
		if (!"CA".equals(acumuloVO.get("ACLESTAGIO"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01107",
					new MGEModelException("Só é permitido efetivar acumulo com estágio de "
							+ MetaUtil.optionLabel("TIMACL", "ACLESTAGIO", "CA") + "."));
		}
		this.validar();
		// validar persisted recalculated totals through its own copy of the record, so this copy
		// is reloaded before use.
		acumuloVO.reloadVO();
		try {
			JapeSession.putProperty("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.TRUE);
			DadosRenegociacao dadosReneg = new DadosRenegociacao();
			dadosReneg.setNureneg(BigDecimal.ZERO);
			dadosReneg.setManterNossoNumero(false);
			dadosReneg.setDescontoMultasJuros(0);
			dadosReneg.setRenegContatoDif(true);
			dadosReneg.setAtualizaMetas(false);
			dadosReneg.setCopiarRateio(false);
			// Origins are found through TIMAAC; the same collection is handed to renegociar and
			// supplies the template title below.
			StringBuilder whereOrig = new StringBuilder();
			whereOrig.append(" EXISTS ( ");
			whereOrig.append(" \tSELECT 1 ");
			whereOrig.append(" \tFROM TIMAAC ");
			whereOrig.append(" \tWHERE AACACUMULO = ? ");
			whereOrig.append(" \tAND AACNUFIN = NUFIN ");
			whereOrig.append(" ) ");
			FinderWrapper finderOrig = new FinderWrapper("Financeiro", whereOrig.toString(), acumuloVO.get("ACLCODIGO"));
			Collection<WrapperVO> parcelaOrigColl = dwf.findByFinder(finderOrig);
			// The history is "R " followed by the origins' TIMPARCELA numbers separated by commas.
			// The trailing comma is removed and anything past 254 characters is cut, e.g. parcels
			// 3 and 4 give "R 3,4".
			StringBuilder historico = new StringBuilder("R ");
			for (DynamicVO finOrigVO : parcelaOrigColl) {
				dadosReneg.addTitOriginal(new DadosRenegociacao.Financeiro(finOrigVO.asBigDecimal("NUFIN"), BigDecimal.ZERO,
						BigDecimal.ZERO));
				historico.append(finOrigVO.asBigDecimal("TIMPARCELA"));
				historico.append(",");
			}
			historico.delete(historico.length() - 1, historico.length());
			if (historico.length() > 255) {
				historico.delete(254, historico.length());
			}
			// Assumes at least one origin, since with none next() throws NoSuchElementException.
			// The first origin's clone is the template for every new title: NUFIN is cleared so
			// new keys are assigned, values are zeroed, dates are set to ACLDTBASE, and repasse,
			// print and closing marks are cleared.
			DynamicVO finBaseVO = ((WrapperVO) parcelaOrigColl.iterator().next()).buildClone();
			finBaseVO.setProperty("NUFIN", null);
			finBaseVO.setProperty("HISTORICO", historico.toString());
			finBaseVO.setProperty("DTENTSAI", acumuloVO.get("ACLDTBASE"));
			finBaseVO.setProperty("DTNEG", acumuloVO.get("ACLDTBASE"));
			finBaseVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
			finBaseVO.setProperty("VLRJUROEMBUT", BigDecimal.ZERO);
			finBaseVO.setProperty("VLRMULTAEMBUT", BigDecimal.ZERO);
			finBaseVO.setProperty("VLRDESCEMBUT", BigDecimal.ZERO);
			finBaseVO.setProperty("VLRJURO", BigDecimal.ZERO);
			finBaseVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			finBaseVO.setProperty("VLRDESC", BigDecimal.ZERO);
			finBaseVO.setProperty("VLRIRF", BigDecimal.ZERO);
			finBaseVO.setProperty("TIMDATADEJUR", null);
			finBaseVO.setProperty("TIMDHBAIXA", null);
			finBaseVO.setProperty("TIMDTIMPBOL", null);
			finBaseVO.setProperty("TIMDTIMPBOLLOCAL", null);
			finBaseVO.setProperty("TIMFECHAMENTO", null);
			finBaseVO.setProperty("TIMFECHAMENTOALU", null);
			finBaseVO.setProperty("TIMSAC", null);
			finBaseVO.setProperty("TIMNOMEADVOGADO", null);
			finBaseVO.setProperty("TIMFINGARANTORIG", null);
			finBaseVO.setProperty("TIMNUFINORIG", null);
			// Base parcel number for the new titles; each installment adds its index to it below.
			finBaseVO.setProperty("TIMPARCELA", this.resolverNextTimParcelaReneg(acumuloVO.asBigDecimal("ACLCONTRATO")));
			finBaseVO.setProperty("TIMORIGEM", this.resolverTimOrigem(acumuloVO.asBigDecimal("ACLCODIGO")));
			finBaseVO.setProperty("TIMDHGERREPASSE", null);
			finBaseVO.setProperty("TIMDHGERREPPARCIAL", null);
			finBaseVO.setProperty("TIMDTREPASSE", null);
			finBaseVO.setProperty("TIMDTREPPARCIAL", null);
			finBaseVO.setProperty("TIMREPPARCIAL", "N");
			finBaseVO.setProperty("TIMORIGRENEG", "S");
			finBaseVO.setProperty("TIMBLOQUEADA", "N");
			// Runs after the repasse fields above are nulled, because it only sets them when some
			// origin had a repasse generated.
			this.definirEstadoRepasse(acumuloVO, finBaseVO);
			FinderWrapper finderNovas = new FinderWrapper("TimParcelamentoAcumulo", "RELACUMULO=?",
					acumuloVO.get("ACLCODIGO"));
			// Ascending due date fixes both the parcel numbering and the order in which
			// honorariums consume installments.
			finderNovas.setOrderBy("RELDTVENC ASC");
			Collection<WrapperVO> finderNovasColl = dwf.findByFinder(finderNovas);
			finderNovasColl.size();
			Map<DynamicVO, WrapperVO> finNewMap = new HashMap<DynamicVO, WrapperVO>();
			List<DynamicVO> finNewColl = new ArrayList();
			List<Map<String, Object>> listParcOrigComIRF = this.validarIRRFRepasBaixado();
			// After the loop, contador equals the number of installments; it is used below as the
			// total in "Parcela n/m" and as the divisor for IRRF compensation.
			int contador = 0;
			for (WrapperVO parcelamentoVO : finderNovasColl) {
				DynamicVO finNewVO = finBaseVO.buildClone();
				finNewVO.setProperty("DTVENCINIC", parcelamentoVO.getProperty("RELDTVENC"));
				finNewVO.setProperty("DTVENC", parcelamentoVO.getProperty("RELDTVENC"));
				finNewVO.setProperty("VLRDESDOB", parcelamentoVO.getProperty("RELVLRDESDOB"));
				// Parcel numbers run upward from the base: a base of 903 with three installments
				// gives 903, 904 and 905.
				finNewVO.setProperty("TIMPARCELA",
						BigDecimal.valueOf((long) (finNewVO.asInt("TIMPARCELA") + contador)));
				// Links each new title VO to its installment row, so the row can receive the new
				// NUFIN and the stored values after the renegotiation.
				finNewMap.put(finNewVO, parcelamentoVO);
				finNewColl.add(finNewVO);
				dadosReneg.addTitParcelado(finNewVO);
				++contador;
			}

			try {
				// The financeiro renegotiation flag is raised only around renegociar and is
				// lowered in finally even if that call fails.
				JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
				RenegociacaoHelper.setupContext(ServiceContext.getCurrent());
				RenegociacaoHelper negHelper = new RenegociacaoHelper();
				negHelper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
				negHelper.setDadosRenegociacao(dadosReneg);
				negHelper.renegociar(parcelaOrigColl);
				// The renegotiation number is kept on the accumulation so cancelar can undo it.
				acumuloVO.set("ACLNURENEG", dadosReneg.getNureneg());
			} finally {
				JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
			}

			// Origin detail lines of this accumulation, read once and reused for every new title.
			// They are ordered with lines received from 'I' first, then lines repassed to 'I',
			// then the rest, which is the order in which they are copied.
			StringBuilder sqlImpDeta = new StringBuilder();
			sqlImpDeta.append(" SELECT I.DTLPARCELA, I.DTLCODIGO ");
			sqlImpDeta.append(" FROM VIMDIA I ");
			sqlImpDeta
					.append(" INNER JOIN TIMDTL D ON D.DTLPARCELA = I.DTLPARCELA AND D.DTLCODIGO = I.DTLCODIGO ");
			sqlImpDeta.append(" WHERE I.AACACUMULO = ? ");
			sqlImpDeta.append(" ORDER BY ");
			sqlImpDeta.append(" CASE WHEN D.DTLRECEBEDE = 'I' THEN 0 ");
			sqlImpDeta.append(" WHEN D.DTLREPASSAPARA = 'I' THEN 1 ");
			sqlImpDeta.append(" ELSE 2 END ");
			ResultSetVisitor rsetImpDeta = Query.execute(sqlImpDeta.toString(), acumuloVO.get("ACLCODIGO"));
			// Share of the closed value that is honorarium; e.g. a honorarium of 100 on a closed
			// value of 1000 gives 0.1.
			BigDecimal percRatHonTot = NumberUtil.divide(acumuloVO.asBigDecimalOrZero("ACLVLRHONORARIO"),
					acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO"));
			BigDecimal percRatHonDesc = BigDecimal.ZERO;
			BigDecimal ajusteIRRF = BigDecimal.ZERO;
			BigDecimal vlrEfetivo = BigDecimal.ZERO;
			int numero = 1;
			for (DynamicVO finVO : finNewColl) {
				List<WrapperVO> detaNewColl = new ArrayList();
				// Share of the closed value carried by this installment. With a honorarium share
				// of 0.1 and a closed value of 1000, an installment of 60 has share 0.06, all
				// taken by honorarium (honorarium 60, share left 0). The next one, of 940, has
				// 0.94, takes the remaining 0.04 (honorarium 40) and keeps 0.90 for the other
				// lines.
				BigDecimal percRatFin = NumberUtil.divide(finVO.asBigDecimalOrZero("VLRDESDOB"),
						acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO"));
				// os honorários são alocados primeiro, consumindo as parcelas em ordem de vencimento
				BigDecimal percRatHon = percRatHonTot.subtract(percRatHonDesc);
				if (percRatHon.compareTo(percRatFin) > 0) {
					percRatHon = percRatFin;
					percRatFin = BigDecimal.ZERO;
				} else {
					percRatFin = percRatFin.subtract(percRatHon);
				}
				percRatHonDesc = percRatHonDesc.add(percRatHon);
				if (percRatFin.compareTo(BigDecimal.ZERO) > 0) {
					// The discount is spread in proportion to the non-honorarium share:
					// percRatDesc = discount / (closed − honorarium) × percRatFin. With total
					// 1000, honorarium 100, discount 100 and closed 1000, a share of 0.9 gives
					// 100/900 × 0.9 = 0.1, a discount line of 100, a detail base of 900 + 100 =
					// 1000 and percRatOrig 1000/1000 = 1, so origin lines are copied at full
					// value.
					BigDecimal percRatDesc = NumberUtil
							.divide(acumuloVO.asBigDecimalOrZero("ACLVLRDESC"), acumuloVO
									.asBigDecimalOrZero("ACLVLRFECHADO")
									.subtract(acumuloVO.asBigDecimalOrZero("ACLVLRHONORARIO")))
							.multiply(percRatFin);
					BigDecimal vlrDesc = percRatDesc
							.multiply(acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO"));
					BigDecimal vlrDtl = percRatFin.multiply(acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO"))
							.add(vlrDesc);
					BigDecimal percRatOrig = NumberUtil.divide(vlrDtl, acumuloVO.asBigDecimalOrZero("ACLVLRTOTAL"));
					// Origin lines are copied first, then the admin-fee lines among them are
					// merged, then the discount line is added, so the merge never touches the
					// discount.
					importarDtlsOrigem(finBaseVO, finVO, detaNewColl, rsetImpDeta, percRatOrig);
					calcularAgruparDtlsTxAdm(detaNewColl, finBaseVO);
					ratearDtlDesconto(acumuloVO, finBaseVO, finVO, detaNewColl, vlrDesc);
				}
				// An installment wholly taken by honorarium gets only the honorarium line, plus
				// any IRRF compensation, and no copied origin lines.
				if (percRatHon.compareTo(BigDecimal.ZERO) > 0) {
					BigDecimal vlrHonorario = NumberUtil
							.round(percRatHon.multiply(acumuloVO.asBigDecimalOrZero("ACLVLRFECHADO")));
					ratearDtlHonorarios(finVO, detaNewColl, vlrHonorario);
				}
				// IRRF compensation lines are added before the sums below, so
				// corrigirDiferencaFinDtl and validarDiferencaFinDtl see them.
				descontarIRRFRepasBaixado(listParcOrigComIRF, detaNewColl, finVO.asBigDecimal("NUFIN"), contador);
				WrapperVO parcelamentoVO = finNewMap.get(finVO);
				parcelamentoVO.set("RELNUFIN", finVO.getProperty("NUFIN"));
				String parcela = String.format("Parcela %s/%s", numero, contador);
				// numero counts from 1 and contador is the total, e.g. "Parcela 2/3".
				atualizarComplementoDtls(detaNewColl, parcela);
				// corrigirDiferencaFinDtl adjusts the rent line against the planned VLRDESDOB, and
				// validarDiferencaFinDtl then compares with the stored title, so the correction
				// has to come first.
				corrigirDiferencaFinDtl(finVO, detaNewColl, numero, finNewMap.size());
				validarDiferencaFinDtl(finVO, detaNewColl, numero);
				// IRRF is read before and after recalculaIRRFs; both values are negated and
				// rounded, and their difference (old − new) goes to RELDIFIRRF and is summed into
				// ACLDIFIRRF.
				BigDecimal vlrIRRFantigo = NumberUtil
						.round(this.findGravado(finVO.asBigDecimal("NUFIN"), paramHistIRRF).negate());
				recalcularIRRF(finVO);
				BigDecimal vlrIRRFnovo = NumberUtil
						.round(this.findGravado(finVO.asBigDecimal("NUFIN"), paramHistIRRF).negate());
				parcelamentoVO.set("RELDIFIRRF", vlrIRRFantigo.subtract(vlrIRRFnovo));
				ajusteIRRF = ajusteIRRF.add(parcelamentoVO.asBigDecimal("RELDIFIRRF"));
				// Recalculates the title from its detail lines; the title is then reloaded, so
				// RELVLRGRAVADO and ACLVLRGRAVADO hold the stored VLRDESDOB.
				recalcularParcela(finVO.asBigDecimal("NUFIN"));
				WrapperVO finGravadoVO = dwf.findByPK("Financeiro", finVO.asBigDecimal("NUFIN"));
				BigDecimal vlrDesdob = NumberUtil.round(finGravadoVO.asBigDecimal("VLRDESDOB"));
				parcelamentoVO.set("RELVLRGRAVADO", vlrDesdob);
				vlrEfetivo = vlrEfetivo.add(vlrDesdob);
				// When IRRF changed on a title, a full-repasse mark becomes a partial one. The
				// partial timestamp takes finVO's full-repasse timestamp if it had none, and the
				// full-repasse timestamp is cleared.
				if (!NumberUtil.igualZero(parcelamentoVO.asBigDecimal("RELDIFIRRF"))) {
					if (finGravadoVO.asTimestamp("TIMDHGERREPPARCIAL") == null) {
						finGravadoVO.setProperty("TIMDHGERREPPARCIAL", finVO.asTimestamp("TIMDHGERREPASSE"));
					}
					if (finGravadoVO.asTimestamp("TIMDHGERREPASSE") != null) {
						finGravadoVO.setProperty("TIMDHGERREPASSE", null);
					}
					finGravadoVO.persist();
				}
				// The installment row receives the title's repasse state as stored after the step
				// above.
				parcelamentoVO.set("RELDTREPASSE", finGravadoVO.getProperty("TIMDTREPASSE"));
				parcelamentoVO.set("RELDTREPPARCIAL", finGravadoVO.getProperty("TIMDTREPPARCIAL"));
				parcelamentoVO.set("RELDHGERREPASSE", finGravadoVO.getProperty("TIMDHGERREPASSE"));
				parcelamentoVO.set("RELDHGERREPPARCIAL", finGravadoVO.getProperty("TIMDHGERREPPARCIAL"));
				parcelamentoVO.persist();
				++numero;
			}
			acumuloVO.set("ACLDIFIRRF", ajusteIRRF);
			acumuloVO.set("ACLVLRGRAVADO", vlrEfetivo);
			// Stage EF and the effect time are persisted only after every installment has been
			// processed.
			acumuloVO.set("ACLESTAGIO", "EF");
			acumuloVO.set("ACLDTEFETIVA", TimeUtils.getNow());
			acumuloVO.persist();
		} finally {
			JapeSession.putProperty("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE);
		}
	}

	private BigDecimal findGravado(BigDecimal nuFin, BigDecimal paramHist) throws Exception {
		return DetalhamentoHelper.findGravado(nuFin, paramHist);
	}

	private void recalcularIRRF(DynamicVO finVO) throws Exception {
		DetalhamentoHelper.recalculaIRRFs(finVO);
	}

	/**
	 * Sets the base title's repasse fields from the combined state of the origins. If none had a
	 * repasse generated (QTDREPTOTAL 0), the nulled fields stay null. If every origin had a full
	 * repasse (QTDREP = QTD), the latest full-repasse date and timestamp are copied; otherwise
	 * both repasse dates get the later of the two latest dates, and the partial timestamp gets the
	 * later timestamp. E.g. three origins, two with a full repasse and one with none: QTDREPTOTAL
	 * 2, QTDREP 2 ≠ 3, so partial.
	 */
	private void definirEstadoRepasse(WrapperVO acumuloVO, DynamicVO finBaseVO) throws Exception {
		StringBuilder sqlInfoRep = new StringBuilder();
		sqlInfoRep.append(" SELECT  ");
		sqlInfoRep.append("     COUNT(*) QTD, ");
		sqlInfoRep.append(
				"     SUM(CASE WHEN TIMDHGERREPASSE IS NOT NULL OR TIMDHGERREPPARCIAL IS NOT NULL THEN 1 ELSE 0 END)QTDREPTOTAL, ");
		sqlInfoRep.append("     SUM(CASE WHEN TIMDHGERREPASSE IS NOT NULL THEN 1 ELSE 0 END)QTDREP, ");
		sqlInfoRep.append("     MAX(TIMDHGERREPASSE) TIMDHGERREPASSE, ");
		sqlInfoRep.append("     MAX(TIMDTREPASSE) TIMDTREPASSE, ");
		sqlInfoRep.append("     MAX(TIMDHGERREPPARCIAL) TIMDHGERREPPARCIAL, ");
		sqlInfoRep.append("     MAX(TIMDTREPPARCIAL) TIMDTREPPARCIAL ");
		sqlInfoRep.append(" FROM TGFFIN F ");
		sqlInfoRep.append(" WHERE EXISTS ( ");
		sqlInfoRep.append("     SELECT 1 ");
		sqlInfoRep.append("     FROM TIMAAC ");
		sqlInfoRep.append("     WHERE AACNUFIN = F.NUFIN ");
		sqlInfoRep.append("     AND AACACUMULO = ? ");
		sqlInfoRep.append(" ) ");
		ResultSetVisitor rsetRep = Query.execute(sqlInfoRep.toString(), acumuloVO.get("ACLCODIGO"));
		if (BigDecimal.ZERO.compareTo((BigDecimal) rsetRep.getFirstValue("QTDREPTOTAL")) < 0) {
			Timestamp dtRepParcial = (Timestamp) rsetRep.getFirstValue("TIMDTREPPARCIAL");
			Timestamp dhGerRepParcial = (Timestamp) rsetRep.getFirstValue("TIMDHGERREPPARCIAL");
			Timestamp dtRepasse = (Timestamp) rsetRep.getFirstValue("TIMDTREPASSE");
			Timestamp dhGerRepasse = (Timestamp) rsetRep.getFirstValue("TIMDHGERREPASSE");
			if (((BigDecimal) rsetRep.getFirstValue("QTDREP")).compareTo((BigDecimal) rsetRep.getFirstValue("QTD")) == 0) {
				finBaseVO.setProperty("TIMDTREPASSE", dtRepasse);
				finBaseVO.setProperty("TIMDHGERREPASSE", dhGerRepasse);
			} else {
				finBaseVO.setProperty("TIMDTREPASSE", TimTimeUtils.max(dtRepasse, dtRepParcial));
				finBaseVO.setProperty("TIMDTREPPARCIAL", TimTimeUtils.max(dtRepasse, dtRepParcial));
				finBaseVO.setProperty("TIMDHGERREPPARCIAL", TimTimeUtils.max(dhGerRepasse, dhGerRepParcial));
			}
		}
	}

	/**
	 * Copies every origin detail line onto the new title finVO, scaling DTLVALOR by percRatOrig
	 * and rounding. Each copy keeps a link to its source in DTLRENEG and DTLNUFINRENEG, and only
	 * copies with a value above zero are created and added to detaNewColl.
	 */
	private void importarDtlsOrigem(DynamicVO finBaseVO, DynamicVO finVO, List<WrapperVO> detaNewColl,
			ResultSetVisitor rsetImpDeta, BigDecimal percRatOrig) throws Exception {
		for (Map<String, Object> row : rsetImpDeta.getRows()) {
			DynamicVO detaVO = dwf.findByPK("TimDetalhamento",
					new Object[] { row.get("DTLPARCELA"), row.get("DTLCODIGO") });
			detaVO = detaVO.buildClone();
			detaVO.setProperty("DTLRENEG", detaVO.getProperty("DTLCODIGO"));
			detaVO.setProperty("DTLNUFINRENEG", detaVO.getProperty("DTLPARCELA"));
			detaVO.setProperty("DTLCODIGO", null);
			detaVO.setProperty("DTLPARCELA", finVO.getProperty("NUFIN"));
			detaVO.setProperty("DTLVALOR", NumberUtil.round(detaVO.asBigDecimalOrZero("DTLVALOR").multiply(percRatOrig)));
			detaVO.setProperty("DTLORIGCOMISSAO", null);
			detaVO.setProperty("DTLCODORIGEM", null);
			detaVO.setProperty("DTLORIGRENEG", "S");
			// The guarantee flag follows the base title's repasse state. A fully repassed base
			// gives S; a partially repassed base gives S only to lines that already had their own
			// repasse; with no repasse the copied flag is kept. Lines with the owner-repasse
			// history always get S.
			if (finBaseVO.getProperty("TIMDHGERREPPARCIAL") == null && finBaseVO.getProperty("TIMDHGERREPASSE") != null) {
				detaVO.setProperty("DTLGARANTIDO", "S");
			} else if (finBaseVO.getProperty("TIMDHGERREPPARCIAL") != null
					&& finBaseVO.getProperty("TIMDHGERREPASSE") == null) {
				if (detaVO.getProperty("DTLDHGERREPASSE") != null) {
					detaVO.setProperty("DTLGARANTIDO", "S");
				} else {
					detaVO.setProperty("DTLGARANTIDO", "N");
				}
			}
			if (paramHistDetlRepasseProp.compareTo(detaVO.asBigDecimal("DTLHISTORICO")) == 0) {
				detaVO.setProperty("DTLGARANTIDO", "S");
			}
			// Values that scaling or rounding brought to zero are dropped here.
			if (BigDecimal.ZERO.compareTo(detaVO.asBigDecimalOrZero("DTLVALOR")) < 0) {
				detaNewColl.add(dwf.createEntity("TimDetalhamento", detaVO));
			}
		}
	}

	/**
	 * Appends " (ref. acúmulo nro <code> <parcela>)" to each new line's complement and persists
	 * it, but only when the result stays under 250 characters. E.g. with a 30-character suffix,
	 * complements of 220 characters or more are left unchanged and are not persisted here.
	 */
	private void atualizarComplementoDtls(List<WrapperVO> detaNewColl, String nrParcela) throws Exception {
		String infoReneg = String.format(" (ref. acúmulo nro %s %s)", aclcodigo, nrParcela);
		for (WrapperVO detaVO : detaNewColl) {
			String complemento = StringUtils.getNullAsEmpty(detaVO.asString("DTLCOMPLEMENTO")).trim();
			if (complemento.length() < 250 - infoReneg.length()) {
				complemento = (complemento + infoReneg).trim();
				detaVO.set("DTLCOMPLEMENTO", complemento);
				detaVO.persist();
			}
		}
	}

	/**
	 * Builds a signed sum of the new lines: +value when received from 'I', −value when repassed to
	 * 'I', 0 otherwise, so IRRF compensation lines (A to L) do not count. The stored VLRDESDOB
	 * must be within less than 0.10 of that sum; otherwise the exception reports the installment
	 * number, the planned value and the stored value.
	 */
	private void validarDiferencaFinDtl(DynamicVO finVO, List<WrapperVO> detaNewColl, int numero) throws Exception {
		BigDecimal somaDtls = BigDecimal.ZERO;
		for (WrapperVO detaVO : detaNewColl) {
			BigDecimal recdesp = BigDecimal.ZERO;
			if ("I".equals(detaVO.get("DTLRECEBEDE"))) {
				recdesp = BigDecimal.ONE;
			} else if ("I".equals(detaVO.get("DTLREPASSAPARA"))) {
				recdesp = BigDecimal.ONE.negate();
			}
			somaDtls = somaDtls.add(detaVO.asBigDecimalOrZero("DTLVALOR").multiply(recdesp));
		}
		BigDecimal oldVlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
		// Reassigning finVO swaps the in-memory planned VO for the stored title; oldVlrDesdob
		// keeps the planned value for the message.
		finVO = (DynamicVO) dwf.findByPK("Financeiro", (Object) finVO.getProperty("NUFIN"));
		BigDecimal totalDif = finVO.asBigDecimalOrZero("VLRDESDOB").subtract(somaDtls);
		if (totalDif.abs().compareTo((new BigDecimal("0.10"))) >= 0) {
			MessageBuilder msg = new MessageBuilder();
			msg.appendMsg("Algo alterou a parcela %s indevidamente causando diferença de valor entre ");
			msg.appendMsg("o firmado no acúmulo %s e o atual valor do título %s.");
			msg.appendArg(numero);
			msg.appendCurrency(oldVlrDesdob);
			msg.appendCurrency(finVO.asBigDecimalOrZero("VLRDESDOB"));
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00597",
					new MGEModelException(msg.build()));
		}
	}

	/**
	 * Uses the same signed sum as validarDiferencaFinDtl, but against finVO's planned VLRDESDOB. A
	 * gap of 0.01 or more is added to the first rent-history line that can take it without going
	 * negative: always when the gap is positive, otherwise only when the line's value is at least
	 * the gap. E.g. planned 500.00 against a sum of 499.98 adds 0.02 to the rent line. With no
	 * rent line nothing changes; if rent lines exist but none can absorb a negative gap, the
	 * exception is thrown.
	 */
	private void corrigirDiferencaFinDtl(DynamicVO finVO, List<WrapperVO> detaNewColl, int numero, int qtdNewFin)
			throws Exception {
		BigDecimal somaDtls = BigDecimal.ZERO;
		for (WrapperVO detaVO : detaNewColl) {
			BigDecimal recdesp = BigDecimal.ZERO;
			if ("I".equals(detaVO.get("DTLRECEBEDE"))) {
				recdesp = BigDecimal.ONE;
			} else if ("I".equals(detaVO.get("DTLREPASSAPARA"))) {
				recdesp = BigDecimal.ONE.negate();
			}
			somaDtls = somaDtls.add(detaVO.asBigDecimalOrZero("DTLVALOR").multiply(recdesp));
		}
		BigDecimal totalDif = finVO.asBigDecimalOrZero("VLRDESDOB").subtract(somaDtls);
		if (totalDif.abs().compareTo(new BigDecimal("0.01")) >= 0) {
			boolean foiPossivelCorrigir = false;
			boolean foiLocalizadoAluguel = false;
			for (WrapperVO detaVO : detaNewColl) {
				if (detaVO.asBigDecimalOrZero("DTLHISTORICO").compareTo(paramHistAlug) == 0) {
					foiLocalizadoAluguel = true;
					if (totalDif.compareTo(BigDecimal.ZERO) >= 0
							|| totalDif.abs().compareTo(detaVO.asBigDecimalOrZero("DTLVALOR")) <= 0) {
						detaVO.set("DTLVALOR", detaVO.asBigDecimalOrZero("DTLVALOR").add(totalDif));
						detaVO.persist();
						foiPossivelCorrigir = true;
						break;
					}
				}
			}
			if (foiLocalizadoAluguel && !foiPossivelCorrigir) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01108",
						new MGEModelException(String.format(
								"Não foi possível corrigir a diferença entre detalhamentos e financeiro na parcela %s.",
								numero)));
			}
		}
	}

	/**
	 * Creates one honorarium line on the new title, received from 'I' and repassed to 'A', with
	 * the admin-fee, IRRF and interest flags off and dates, contract and origin taken from the
	 * title.
	 */
	private void ratearDtlHonorarios(DynamicVO finVO, List<WrapperVO> detaNewColl, BigDecimal vlrHonorario)
			throws Exception {
		DynamicVO detaVO = dwf.getDefaultVO("TimDetalhamento");
		detaVO.setProperty("DTLPARCELA", finVO.getProperty("NUFIN"));
		detaVO.setProperty("DTLVALOR", vlrHonorario);
		detaVO.setProperty("DTLRECEBEDE", "I");
		detaVO.setProperty("DTLREPASSAPARA", "A");
		detaVO.setProperty("DTLHISTORICO", paramHistHonorar);
		detaVO.setProperty("DTLTAXAADM", "N");
		detaVO.setProperty("DTLIRRF", "N");
		detaVO.setProperty("DLTRECALCIRRF", "N");
		detaVO.setProperty("DTLJUROSMULTA", "N");
		detaVO.setProperty("DTLGARANTIDO", "N");
		detaVO.setProperty("DTLORIGRENEG", "S");
		detaVO.setProperty("DTLCOMPLEMENTO", "Honorários de repactuação de dívida");
		detaVO.setProperty("DTLDATAMOV", TimeUtils.getNow());
		detaVO.setProperty("DTLCONTRATOLOC", finVO.getProperty("TIMCONTRATOLOC"));
		detaVO.setProperty("DTLNEGOCIACAO", finVO.getProperty("TIMNEGOCIACAO"));
		detaVO.setProperty("DTLDTINIC", finVO.getProperty("DTVENCINIC"));
		detaVO.setProperty("DTLDTFIM", finVO.getProperty("DTVENC"));
		detaVO.setProperty("DTLORIGEM", finVO.asString("TIMORIGEM"));
		detaNewColl.add(dwf.createEntity("TimDetalhamento", detaVO));
	}

	/**
	 * Returns the origin detail lines that have the IRRF history and a positive value, one row per
	 * line with its title (DTLPARCELA) and value. When such lines exist, the compensation history
	 * parameter must not be zero.
	 */
	private List<Map<String, Object>> validarIRRFRepasBaixado() throws Exception {
		StringBuilder sqlFinOrigemAcum = new StringBuilder();
		Collection<Object> params = new ArrayList<>();
		sqlFinOrigemAcum.append(" SELECT I.DTLPARCELA, D.DTLVALOR FROM VIMDIA I ");
		sqlFinOrigemAcum.append(" INNER JOIN TIMDTL D ");
		sqlFinOrigemAcum.append(" \tON (D.DTLPARCELA = I.DTLPARCELA AND D.DTLCODIGO = I.DTLCODIGO) ");
		sqlFinOrigemAcum.append(" WHERE I.AACACUMULO = ? ");
		sqlFinOrigemAcum.append(" AND D.DTLHISTORICO = ? ");
		sqlFinOrigemAcum.append(" AND D.DTLVALOR > 0 ");
		params.add(aclcodigo);
		params.add(paramHistIRRF);
		ResultSetVisitor rset = Query.execute(sqlFinOrigemAcum.toString(), params.toArray());
		if (paramHistCompIRF.compareTo(BigDecimal.ZERO) == 0 && rset.getRows().size() > 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01109",
					new MGEModelException(
							"O parâmetro TIMCOMPIRRF, para compensação de IRRF, não está configurado com o tipo de detalhamento para gerar a compensação de IRRF. O tipo de detalhamento deve ser cadastrado conforme a seguir: Recebe de Administratora e Repassa para Locador."));
		}
		WrapperVO hcbCompIrrfVO = dwf.findByPK("TimTipoDetalhamento", paramHistCompIRF);
		if (hcbCompIrrfVO.asString("HCBRECEBEDE").equals("A")
				&& hcbCompIrrfVO.asString("HCBRECEBEDE").equals("L")) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01110",
					new MGEModelException(
							"O tipo de detalhamento para compensação de IRRF, deve ser cadastrado conforme a seguir: Recebe de Administratora e Repassa para Locador."));
		}
		return rset.getRows();
	}

	/**
	 * For each origin IRRF line whose title already had a repasse generated (full or partial),
	 * adds to this new title a compensation line of that IRRF divided by the number of new titles;
	 * e.g. an IRRF of 90.00 over 3 new titles gives 30.00 on each. Origins without a repasse add
	 * nothing, and with zero new titles nothing is added.
	 */
	private void descontarIRRFRepasBaixado(List<Map<String, Object>> listParcOrigComIRF, List<WrapperVO> detaNewColl,
			BigDecimal nuFinNovo, int qtdParcelasNovas) throws Exception {
		BigDecimal vlrIrrfADeduzir = BigDecimal.ZERO;
		for (Map<String, Object> row : listParcOrigComIRF) {
			BigDecimal nuFinOrig = (BigDecimal) row.get("DTLPARCELA");
			BigDecimal vlrIrrf = (BigDecimal) row.get("DTLVALOR");
			WrapperVO finOrigVO = dwf.findByPK("Financeiro", nuFinOrig);
			if (finOrigVO.getProperty("TIMDHGERREPASSE") != null
					|| finOrigVO.getProperty("TIMDHGERREPPARCIAL") != null) {
				if (qtdParcelasNovas > 0) {
					vlrIrrfADeduzir = NumberUtil.divide(vlrIrrf, new BigDecimal(qtdParcelasNovas));
					gravarIRRFRepasBaixado(finOrigVO, detaNewColl, vlrIrrfADeduzir, nuFinNovo);
				}
			}
		}
	}

	/**
	 * Builds a compensation line on the new title, received from 'A' and repassed to 'L' and
	 * rounded to 2 places. Its contract, dates and origin come from the origin title, and its
	 * complement names that title.
	 */
	private void gravarIRRFRepasBaixado(WrapperVO finOrigVO, List<WrapperVO> detaNewColl, BigDecimal vlrIrrf,
			BigDecimal nuFinNovo) throws Exception {
		DynamicVO detaDescIRFVO = dwf.getDefaultVO("TimDetalhamento");
		detaDescIRFVO.setProperty("DTLPARCELA", nuFinNovo);
		detaDescIRFVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(vlrIrrf, 2));
		detaDescIRFVO.setProperty("DTLRECEBEDE", "A");
		detaDescIRFVO.setProperty("DTLREPASSAPARA", "L");
		detaDescIRFVO.setProperty("DTLHISTORICO", paramHistCompIRF);
		detaDescIRFVO.setProperty("DTLTAXAADM", "N");
		detaDescIRFVO.setProperty("DTLIRRF", "N");
		detaDescIRFVO.setProperty("DLTRECALCIRRF", "N");
		detaDescIRFVO.setProperty("DTLJUROSMULTA", "N");
		detaDescIRFVO.setProperty("DTLGARANTIDO", "N");
		detaDescIRFVO.setProperty("DTLORIGRENEG", "S");
		detaDescIRFVO.setProperty("DTLCOMPLEMENTO", "Compensação de IRRF referente ao título " + finOrigVO.getProperty("NUFIN"));
		detaDescIRFVO.setProperty("DTLDATAMOV", TimeUtils.getNow());
		detaDescIRFVO.setProperty("DTLCONTRATOLOC", finOrigVO.getProperty("TIMCONTRATOLOC"));
		detaDescIRFVO.setProperty("DTLNEGOCIACAO", finOrigVO.getProperty("TIMNEGOCIACAO"));
		detaDescIRFVO.setProperty("DTLDTINIC", finOrigVO.getProperty("DTVENCINIC"));
		detaDescIRFVO.setProperty("DTLDTFIM", finOrigVO.getProperty("DTVENC"));
		detaDescIRFVO.setProperty("DTLORIGEM", finOrigVO.asString("TIMORIGEM"));
		detaNewColl.add(dwf.createEntity("TimDetalhamento", detaDescIRFVO));
	}

	/**
	 * Creates the discount line on the new title when vlrDesc is positive, paid by ACLPAGADORDESC
	 * and repassed to 'I'. A discount paid by 'L' is refused when the base title carries a
	 * full-repasse timestamp, which happens only when every origin had a full repasse.
	 */
	private void ratearDtlDesconto(WrapperVO acumuloVO, DynamicVO finBaseVO, DynamicVO finVO,
			List<WrapperVO> detaNewColl, BigDecimal vlrDesc) throws Exception {
		if (vlrDesc.compareTo(BigDecimal.ZERO) > 0) {
			if ("L".equals(acumuloVO.asString("ACLPAGADORDESC"))
					&& finBaseVO.getProperty("TIMDHGERREPASSE") != null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01111",
						new MGEModelException(
								"Quando todo o repasse já foi feito em todas as parcelas de origem, não é possível incluir desconto para o locador pagar."));
			}
			DynamicVO detaDescVO = dwf.getDefaultVO("TimDetalhamento");
			detaDescVO.setProperty("DTLPARCELA", finVO.getProperty("NUFIN"));
			detaDescVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(vlrDesc, 2));
			detaDescVO.setProperty("DTLRECEBEDE", acumuloVO.getProperty("ACLPAGADORDESC"));
			detaDescVO.setProperty("DTLREPASSAPARA", "I");
			detaDescVO.setProperty("DTLHISTORICO", paramHistDesc);
			detaDescVO.setProperty("DTLTAXAADM", "N");
			detaDescVO.setProperty("DTLIRRF", "N");
			detaDescVO.setProperty("DLTRECALCIRRF", "N");
			detaDescVO.setProperty("DTLJUROSMULTA", "N");
			detaDescVO.setProperty("DTLGARANTIDO", "N");
			detaDescVO.setProperty("DTLORIGRENEG", "S");
			detaDescVO.setProperty("DTLCOMPLEMENTO", "Desconto de repactuação de dívida");
			detaDescVO.setProperty("DTLDATAMOV", TimeUtils.getNow());
			detaDescVO.setProperty("DTLCONTRATOLOC", finVO.getProperty("TIMCONTRATOLOC"));
			detaDescVO.setProperty("DTLNEGOCIACAO", finVO.getProperty("TIMNEGOCIACAO"));
			detaDescVO.setProperty("DTLDTINIC", finVO.getProperty("DTVENCINIC"));
			detaDescVO.setProperty("DTLDTFIM", finVO.getProperty("DTVENC"));
			detaDescVO.setProperty("DTLORIGEM", finVO.asString("TIMORIGEM"));
			detaNewColl.add(dwf.createEntity("TimDetalhamento", detaDescVO));
		}
	}

	/**
	 * Replaces the admin-fee lines that have no repasse timestamp with up to four merged lines,
	 * one per combination of DTLGARANTIDO and DTLCOMPADM. Each group sums the net values given by
	 * TaxaAdministracao.calcularVlrLiquido. A non-negative sum gives a line from L to A; a
	 * negative one gives a line from A to L with its absolute value, e.g. guaranteed lines netting
	 * −12.50 give 12.50 from A to L. Groups that round to zero create no line.
	 */
	private void calcularAgruparDtlsTxAdm(List<WrapperVO> detaNewColl, DynamicVO finBaseVO) throws Exception {
		Collection<WrapperVO> detaAtualTaxaAdmColl = new ArrayList<WrapperVO>();
		for (WrapperVO detaVO : detaNewColl) {
			if (detaVO.asBigDecimalOrZero("DTLHISTORICO").compareTo(paramHistTxAdm) == 0
					&& detaVO.asTimestamp("DTLDHGERREPASSE") == null) {
				detaAtualTaxaAdmColl.add(detaVO);
			}
		}
		if (detaAtualTaxaAdmColl.size() > 0) {
			// All four merged lines are clones of the first original, so they keep its title,
			// history and dates; only the fields set below differ.
			DynamicVO detaTaxaAdmGarantidoVO = ((WrapperVO) detaAtualTaxaAdmColl.iterator().next()).buildClone();
			DynamicVO detaTaxaAdmNaoGarantidoVO = detaTaxaAdmGarantidoVO.buildClone();
			DynamicVO detaTaxaAdmGarantidoCompVO = detaTaxaAdmGarantidoVO.buildClone();
			DynamicVO detaTaxaAdmNaoGarantidoCompVO = detaTaxaAdmGarantidoVO.buildClone();
			BigDecimal vlrGarantido = BigDecimal.ZERO;
			BigDecimal vlrNaoGarantido = BigDecimal.ZERO;
			BigDecimal vlrGarantidoComp = BigDecimal.ZERO;
			BigDecimal vlrNaoGarantidoComp = BigDecimal.ZERO;
			for (WrapperVO detaTaxaAdmVO : detaAtualTaxaAdmColl) {
				if ("S".equals(detaTaxaAdmVO.get("DTLGARANTIDO"))) {
					if ("S".equals(detaTaxaAdmVO.get("DTLCOMPADM"))) {
						vlrGarantidoComp = vlrGarantidoComp.add(TaxaAdministracao.calcularVlrLiquido(detaTaxaAdmVO));
					} else {
						vlrGarantido = vlrGarantido.add(TaxaAdministracao.calcularVlrLiquido(detaTaxaAdmVO));
					}
				} else {
					if ("S".equals(detaTaxaAdmVO.get("DTLCOMPADM"))) {
						vlrNaoGarantidoComp = vlrNaoGarantidoComp.add(TaxaAdministracao.calcularVlrLiquido(detaTaxaAdmVO));
					} else {
						vlrNaoGarantido = vlrNaoGarantido.add(TaxaAdministracao.calcularVlrLiquido(detaTaxaAdmVO));
					}
				}
				// The originals are removed and deleted while the loop walks the separate
				// detaAtualTaxaAdmColl, so the list being iterated is not modified.
				detaNewColl.remove(detaTaxaAdmVO);
				detaTaxaAdmVO.remove();
			}
			detaTaxaAdmGarantidoVO.setProperty("DTLCODIGO", null);
			detaTaxaAdmGarantidoVO.setProperty("DTLGARANTIDO", "S");
			detaTaxaAdmGarantidoVO.setProperty("DTLCOMPADM", "N");
			detaTaxaAdmGarantidoVO.setProperty("DTLRECEBEDE",
					vlrGarantido.compareTo(BigDecimal.ZERO) >= 0 ? "L" : "A");
			detaTaxaAdmGarantidoVO.setProperty("DTLREPASSAPARA",
					vlrGarantido.compareTo(BigDecimal.ZERO) >= 0 ? "A" : "L");
			detaTaxaAdmGarantidoVO.setProperty("DTLVALOR", NumberUtil.round(vlrGarantido.abs()));
			detaTaxaAdmGarantidoVO.setProperty("DTLDHGERREPASSE", null);
			detaTaxaAdmGarantidoVO.setProperty("DTLCOMPLEMENTO", "Tx adm repactuação de dívida");
			detaTaxaAdmNaoGarantidoVO.setProperty("DTLCODIGO", null);
			detaTaxaAdmNaoGarantidoVO.setProperty("DTLGARANTIDO", "N");
			detaTaxaAdmNaoGarantidoVO.setProperty("DTLCOMPADM", "N");
			detaTaxaAdmNaoGarantidoVO.setProperty("DTLRECEBEDE",
					vlrNaoGarantido.compareTo(BigDecimal.ZERO) >= 0 ? "L" : "A");
			detaTaxaAdmNaoGarantidoVO.setProperty("DTLREPASSAPARA",
					vlrNaoGarantido.compareTo(BigDecimal.ZERO) >= 0 ? "A" : "L");
			detaTaxaAdmNaoGarantidoVO.setProperty("DTLVALOR", NumberUtil.round(vlrNaoGarantido.abs()));
			detaTaxaAdmNaoGarantidoVO.setProperty("DTLDHGERREPASSE", null);
			detaTaxaAdmNaoGarantidoVO.setProperty("DTLCOMPLEMENTO", "Tx adm repactuação de dívida");
			detaTaxaAdmGarantidoCompVO.setProperty("DTLCODIGO", null);
			detaTaxaAdmGarantidoCompVO.setProperty("DTLGARANTIDO", "S");
			detaTaxaAdmGarantidoCompVO.setProperty("DTLCOMPADM", "S");
			detaTaxaAdmGarantidoCompVO.setProperty("DTLRECEBEDE",
					vlrGarantidoComp.compareTo(BigDecimal.ZERO) >= 0 ? "L" : "A");
			detaTaxaAdmGarantidoCompVO.setProperty("DTLREPASSAPARA",
					vlrGarantidoComp.compareTo(BigDecimal.ZERO) >= 0 ? "A" : "L");
			detaTaxaAdmGarantidoCompVO.setProperty("DTLVALOR", NumberUtil.round(vlrGarantidoComp.abs()));
			detaTaxaAdmGarantidoCompVO.setProperty("DTLDHGERREPASSE", null);
			detaTaxaAdmGarantidoCompVO.setProperty("DTLCOMPLEMENTO", "Tx adm repactuação de dívida");
			detaTaxaAdmNaoGarantidoCompVO.setProperty("DTLCODIGO", null);
			detaTaxaAdmNaoGarantidoCompVO.setProperty("DTLGARANTIDO", "N");
			detaTaxaAdmNaoGarantidoCompVO.setProperty("DTLCOMPADM", "S");
			detaTaxaAdmNaoGarantidoCompVO.setProperty("DTLRECEBEDE",
					vlrNaoGarantidoComp.compareTo(BigDecimal.ZERO) >= 0 ? "L" : "A");
			detaTaxaAdmNaoGarantidoCompVO.setProperty("DTLREPASSAPARA",
					vlrNaoGarantidoComp.compareTo(BigDecimal.ZERO) >= 0 ? "A" : "L");
			detaTaxaAdmNaoGarantidoCompVO.setProperty("DTLVALOR", NumberUtil.round(vlrNaoGarantidoComp.abs()));
			detaTaxaAdmNaoGarantidoCompVO.setProperty("DTLDHGERREPASSE", null);
			detaTaxaAdmNaoGarantidoCompVO.setProperty("DTLCOMPLEMENTO", "Tx adm repactuação de dívida");
			// All four new lines get the base's full-repasse timestamp when the base is fully
			// repassed; after a partial repasse only the guaranteed ones get the partial
			// timestamp; otherwise they all stay null.
			if (finBaseVO.getProperty("TIMDHGERREPPARCIAL") == null && finBaseVO.getProperty("TIMDHGERREPASSE") != null) {
				detaTaxaAdmGarantidoVO.setProperty("DTLDHGERREPASSE", finBaseVO.getProperty("TIMDHGERREPASSE"));
				detaTaxaAdmNaoGarantidoVO.setProperty("DTLDHGERREPASSE", finBaseVO.getProperty("TIMDHGERREPASSE"));
				detaTaxaAdmGarantidoCompVO.setProperty("DTLDHGERREPASSE", finBaseVO.getProperty("TIMDHGERREPASSE"));
				detaTaxaAdmNaoGarantidoCompVO.setProperty("DTLDHGERREPASSE", finBaseVO.getProperty("TIMDHGERREPASSE"));
			} else if (finBaseVO.getProperty("TIMDHGERREPPARCIAL") != null
					&& finBaseVO.getProperty("TIMDHGERREPASSE") == null) {
				detaTaxaAdmGarantidoVO.setProperty("DTLDHGERREPASSE", finBaseVO.getProperty("TIMDHGERREPPARCIAL"));
				detaTaxaAdmGarantidoCompVO.setProperty("DTLDHGERREPASSE", finBaseVO.getProperty("TIMDHGERREPPARCIAL"));
			}
			if (BigDecimal.ZERO.compareTo(detaTaxaAdmGarantidoVO.asBigDecimalOrZero("DTLVALOR")) < 0) {
				detaNewColl.add(dwf.createEntity("TimDetalhamento", detaTaxaAdmGarantidoVO));
			}
			if (BigDecimal.ZERO.compareTo(detaTaxaAdmNaoGarantidoVO.asBigDecimalOrZero("DTLVALOR")) < 0) {
				detaNewColl.add(dwf.createEntity("TimDetalhamento", detaTaxaAdmNaoGarantidoVO));
			}
			if (BigDecimal.ZERO.compareTo(detaTaxaAdmGarantidoCompVO.asBigDecimalOrZero("DTLVALOR")) < 0) {
				detaNewColl.add(dwf.createEntity("TimDetalhamento", detaTaxaAdmGarantidoCompVO));
			}
			if (BigDecimal.ZERO.compareTo(detaTaxaAdmNaoGarantidoCompVO.asBigDecimalOrZero("DTLVALOR")) < 0) {
				detaNewColl.add(dwf.createEntity("TimDetalhamento", detaTaxaAdmNaoGarantidoCompVO));
			}
		}
	}

	private void recalcularParcela(BigDecimal nufin) throws Exception {
		DetalhamentoHelper.recalcularParcela(nufin);
	}

	/**
	 * Next parcel number for renegotiated titles of the contract: the highest TIMPARCELA of 900 or
	 * more among its AL/FC/AV receivables plus one, or 901 when there is none; e.g. existing 901
	 * and 902 give 903.
	 */
	private BigDecimal resolverNextTimParcelaReneg(BigDecimal loccodigo) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT NVL(MAX(TIMPARCELA),900)+1 PROX ");
		sql.append(" FROM TGFFIN ");
		sql.append(" WHERE RECDESP = 1 ");
		sql.append(" AND TIMCONTRATOLOC = ? ");
		sql.append(" AND TIMORIGEM IN ('AL','FC','AV') ");
		sql.append(" AND TIMPARCELA >= 900 ");
		return Query.findBigDecimal(sql.toString(), loccodigo);
	}

	/**
	 * Origin code for the new titles: FC if any origin is FC, else AV when AV is present and AL is
	 * not, else AL. Origins with a null TIMORIGEM count as AL, e.g. {AL, AV} → AL, {AV} → AV, {AV,
	 * FC} → FC.
	 */
	private String resolverTimOrigem(BigDecimal aclcodigo) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT DISTINCT NVL(TIMORIGEM, 'AL') ORIGEM ");
		sql.append(" FROM TGFFIN ");
		sql.append(" WHERE EXISTS ( ");
		sql.append(" \tSELECT 1 ");
		sql.append(" \tFROM TIMAAC ");
		sql.append(" \tWHERE AACACUMULO = ? ");
		sql.append(" \tAND AACNUFIN = NUFIN ");
		sql.append(" ) ");
		List<String> timOrigemList = Query.findList(sql.toString(), aclcodigo);
		String timOrigem = "AL";
		if (timOrigemList.contains("FC")) {
			timOrigem = "FC";
		} else if (timOrigemList.contains("AV") && !timOrigemList.contains("AL")) {
			timOrigem = "AV";
		}
		return timOrigem;
	}

	/**
	 * Cancels an effected accumulation. It checks that the new titles are still untouched, undoes
	 * renegotiation ACLNURENEG with the session flags raised, then sets stage CN and reverses
	 * repasses generated when the origins were linked. If desfazer throws, the stage stays EF,
	 * because the flags are reset and the JDBC session closed in finally before the stage changes.
	 */
	public void cancelar() throws Exception {
		WrapperVO acumuloVO = dwf.findByPK("TimAcumulo", aclcodigo);
		if (!"EF".equals(acumuloVO.get("ACLESTAGIO"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01112",
					new MGEModelException("Só é permitido cancelar acumulo com estágio de "
							+ MetaUtil.optionLabel("TIMACL", "ACLESTAGIO", "EF") + "."));
		} else {
			this.validarCancelamento();
			BigDecimal nuReneg = acumuloVO.asBigDecimal("ACLNURENEG");
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwf.getJdbcWrapper();
				JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
				JapeSession.putProperty(
						"br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",
						Boolean.TRUE);
				JapeSession.putProperty(AcumuloHelper.CANCELANDO_RENEGOCIACAOALUGUEIS, Boolean.TRUE);
				RenegociacaoHelper.setupContext(ServiceContext.getCurrent());
				RenegociacaoHelper renegHelper = new RenegociacaoHelper();
				renegHelper.desfazer(nuReneg, dwf.getDWF(), jdbc);
			} finally {
				JapeSession.putProperty(
						"br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",
						Boolean.FALSE);
				JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
				JapeSession.putProperty(AcumuloHelper.CANCELANDO_RENEGOCIACAOALUGUEIS, Boolean.FALSE);
				JdbcWrapper.closeSession(jdbc);
			}
			acumuloVO.set("ACLESTAGIO", "CN");
			acumuloVO.persist();
			this.desfazerOrigem();
		}
	}

	/**
	 * Applies desfazerOrigem(DynamicVO) to each origin and clears AACREPASSEGERADO only on the
	 * origins whose repasse was actually cancelled, so a later call does not try to cancel it
	 * again.
	 */
	public void desfazerOrigem() throws Exception {
		FinderWrapper origemFinder = new FinderWrapper("TimAcumuloOrigem", "AACACUMULO = ?", aclcodigo);
		Collection<WrapperVO> origemColl = dwf.findByFinder(origemFinder);
		for (WrapperVO vo : origemColl) {
			if (desfazerOrigem(vo)) {
				vo.set("AACREPASSEGERADO", "N");
				vo.persist();
			}
		}
	}

	/**
	 * Cancels the repasse this module generated for one origin, when AACREPASSEGERADO is S and
	 * RepassesAluguelHelper.baixouRepasse reports it not settled, and returns whether it did. In
	 * every case, today's interest calculation for the title gets cancelarPossivel.
	 */
	public static boolean desfazerOrigem(DynamicVO origemVO) throws Exception {
		Boolean desfez = false;
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		Timestamp dhHoje = TimTimeUtils.getNowDate();
		BigDecimal nuFin = origemVO.asBigDecimal("AACNUFIN");
		if ("S".equals(origemVO.getProperty("AACREPASSEGERADO"))
				&& !RepassesAluguelHelper.baixouRepasse(nuFin, false)) {
			WrapperVO aluguelVO = dwf.findByPK("Financeiro", nuFin);
			// repassouGarantido is set from TIMDHGERREPPARCIAL and repassouParcial from
			// TIMDHGERREPASSE. When only TIMDHGERREPASSE is set, cancelar receives true for both
			// flags; otherwise it receives the two values in that order.
			boolean repassouGarantido = aluguelVO.get("TIMDHGERREPPARCIAL") != null;
			boolean repassouParcial = aluguelVO.get("TIMDHGERREPASSE") != null;
			if (!repassouGarantido && repassouParcial) {
				RepassesAluguelHelper.cancelar(nuFin, true, true);
			} else {
				RepassesAluguelHelper.cancelar(nuFin, repassouGarantido, repassouParcial);
			}
			desfez = true;
		}
		CalculoJurosMultaHelper calculador = new CalculoJurosMultaHelper(dhHoje,
				origemVO.asBigDecimal("AACNUFIN"), false, dhHoje);
		calculador.cancelarPossivel();
		return desfez;
	}

	/**
	 * Loads TitulosNovosInvalidos.sql for this accumulation and expects it to return a row. When
	 * QTDINVALIDA is above zero, each category (renegotiated, settled, repassed, printed, with a
	 * linked expense) is checked in turn through validarPar, with the title placed in the message.
	 */
	private void validarCancelamento() throws Exception {
		String sqlFinState = SqlUtil.loadSql(AcumuloHelper.class, "TitulosNovosInvalidos.sql");
		List<Map<String, BigDecimal>> rows = (List) Query.findRows(sqlFinState, new Object[] { aclcodigo });
		Map<String, BigDecimal> row = rows.iterator().next();
		BigDecimal qtdInvalidos = (BigDecimal) row.get("QTDINVALIDA");
		if (qtdInvalidos.longValue() > 0L) {
			validarPar(row, "QTDRENEG", "FINRENEG", "Não é possível cancelar! Parcela %s foi renegociada.");
			validarPar(row, "QTDBAIXADA", "FINBAIXADO", "Não é possível cancelar! Parcela %s está baixada.");
			validarPar(row, "QTDREPASSADO", "FINREPASSADO",
					"Não é possível cancelar! Parcela %s teve repasse gerado.");
			validarPar(row, "QTDIMPRESSA", "FINIMPRESSO", "Não é possível cancelar! Parcela %s foi impressa.");
			validarPar(row, "QTDDESPVINC", "FINDESPVINC",
					"Não é possível cancelar! Parcela %s possui despesa vinculada.");
		}
	}

	/**
	 * Delegates to SqlResultValidador.validarPar with the count column, the title column and the
	 * message template, so the checks here and in validar share one rule.
	 */
	private void validarPar(Map<String, BigDecimal> row, String fieldQtd, String fieldFin, String message)
			throws Exception {
		SqlResultValidador.validarPar(row, fieldQtd, fieldFin, message);
	}
}
