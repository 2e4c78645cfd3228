/*
 * Coordinates the generation and cancellation of transfers (repasses) for financial titles, and
 * loads and checks the configuration they need. Construction reads the mge.tim parameters and
 * verifies that the referenced operation types, natures, project, detail types, services and
 * negotiation type exist, so a misconfiguration fails before any title is touched. Each generating
 * or cancelling entry point takes the title number (NUFIN), either as an argument or from the
 * request's params element. It then runs the work inside a TituloLocker block keyed by that
 * number, delegating to AluguelRepasse or CancelamentoRepasseHelper. The static queries find
 * titles due for transfer and tell whether a transfer made from a title was already settled.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.jdom.Element;

public class RepassesAluguelHelper {
	/**
	 * Sign values for a title's direction; RECEITA matches the RECDESP = 1 filter used by
	 * findPendentesRepasse.
	 */
	public static final int DESPESA = -1;
	public static final int RECEITA = 1;

	/**
	 * Origin codes of transfer titles; baixouRepasse counts only titles whose TIMORIGEM is one of
	 * these two.
	 */
	public static final String REPASSE_PROPRIETARIO = "RP";

	public static final String REPASSE_BENEFICIARIO = "RB";

	/**
	 * Each helper instance gets its own facade at construction, used by findAluguelVO and by the
	 * TOP lookups in inicializaParametros.
	 */
	EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

	/**
	 * Set by each gerar entry point before the locked block runs, so the instance handed to
	 * AluguelRepasse carries the current request context.
	 */
	ServiceContext ctx;

	/**
	 * Full TipoOperacao records for the transfer TOP and the NF TOP; inicializaParametros keeps
	 * only the first match of each lookup.
	 */
	DynamicVO paramTopRepassesVO;
	DynamicVO paramTopNFVO;

	/**
	 * Configuration loaded once by inicializaParametros; these fields are package-private and
	 * reach AluguelRepasse through the helper instance passed to it.
	 */
	BigDecimal paramCodTipOperRepasses;
	BigDecimal paramNatRepasses;
	BigDecimal paramProjRepasses;
	BigDecimal paramHistDetlRepasseProp;
	BigDecimal paramHistDetlRepasseBen;
	BigDecimal paramHisDtlComRep;
	BigDecimal paramDiasCompRep; // Quantidade de dias para compensação

	BigDecimal paramHistDetlTxIntermed;
	BigDecimal paramHistDetlTxAdm;

	BigDecimal paramTopBaiDesCom; // Top para baixar títulos de despesa no contas pagar - Compensação
	BigDecimal paramTopBaiRecCom; // Top para baixar títulos de receita no contas receber - Compensação

	BigDecimal paramServTxAdm;
	BigDecimal paramServTxTnt;

	BigDecimal paramNatTxAdmNF;
	BigDecimal paramNatTxTntNF;

	BigDecimal paramCodCfopNF; // CFOP para Notas Fiscais de serviços de locação

	BigDecimal paramTopNF;
	String paramSerieNF;

	boolean paramCompensarApenasProjeto;
	boolean paramCompensarImpresso;

	BigDecimal paramTipNegNF; // Tipo de negociação das notas fiscais de serviços de locação

	/**
	 * Returns the NUFIN of receivable, non-provisional titles of origin AL, AV or FC that have no
	 * generated transfer yet and whose transfer date falls in a window around now. Titles without
	 * a partial transfer are matched on TIMDTREPASSE; titles with one must also be settled
	 * (DHBAIXA set) and are matched on TIMDTREPPARCIAL. Example: with 3 past days, 2 future days
	 * and today the 10th, the window runs from the 7th to the 12th.
	 */
	public static List<BigDecimal> findPendentesRepasse() throws Exception {
		StringBuilder whereBuf = new StringBuilder();
		whereBuf.append("SELECT NUFIN ");
		whereBuf.append("FROM TGFFIN this ");
		whereBuf.append("WHERE this.RECDESP = 1 ");
		whereBuf.append("AND nullvalue(this.PROVISAO,'N') = 'N' ");
		whereBuf.append("AND this.TIMORIGEM IN ('AL', 'AV', 'FC') ");
		whereBuf.append("AND ((this.TIMDHGERREPPARCIAL IS NULL AND ");
		whereBuf.append("      onlyDate(TIMDTREPASSE) BETWEEN (onlyDate(?) - ?) AND (onlyDate(?) + ?)) ");
		whereBuf.append("    OR ");
		whereBuf.append("    (this.TIMDHGERREPPARCIAL IS NOT NULL ");
		whereBuf.append("     AND DHBAIXA IS NOT NULL ");
		whereBuf.append("     AND onlyDate(TIMDTREPPARCIAL) BETWEEN (onlyDate(?) - ?) AND (onlyDate(?) + ?))) ");
		whereBuf.append("AND this.TIMDHGERREPASSE IS NULL ");

		// Quantidade de dias que será buscado para trás da dta atual
		BigDecimal qtdDiasPassados = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdiapasrepaut");

		// Quantidade de dias a ser buscado para frente
		BigDecimal qtdDiasFuturos = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdiaantrepaut");

		// Agora
		Timestamp dtAgora = TimeUtils.getNow();

		// Parâmetros para a gerar o repasse
		Object[] paramsGerarRep = new Object[] { dtAgora, qtdDiasPassados, dtAgora, qtdDiasFuturos, dtAgora, qtdDiasPassados, dtAgora, qtdDiasFuturos };

		// The eight placeholders are bound in order: now, past days, now, future days for the
		// first branch, then the same four again for the partial-transfer branch.
		return Query.findList(whereBuf.toString(), paramsGerarRep);
	}

	/**
	 * Loads and validates the parameters up front; an unregistered TOP, nature, project, detail
	 * type, service or negotiation type makes construction throw.
	 */
	public RepassesAluguelHelper() throws Exception {
		inicializaParametros();
	}

	/**
	 * @param cancelarGarantido
	 *            se true o repasse será cancelado mesmo que exista um repasse Garantido
	 * @param cancelarParcial
	 *            se true cancela o finaceiro parcial sem precisar informar tercerio
	 */
	public static void cancelar(final BigDecimal nuFin, final boolean cancelarGarantido, final boolean cancelarParcial) throws Exception {
		// The cancellation runs inside TituloLocker.execute keyed by nuFin, through the same
		// locker that generation uses for that title.
		TituloLocker locker = new TituloLocker();
		locker.execute(nuFin, new TituloLocker.LockedBlock() {
			@Override
			public void execute() throws Exception {
				CancelamentoRepasseHelper cancelamentoHelper = new CancelamentoRepasseHelper();
				cancelamentoHelper.cancelar(nuFin, cancelarGarantido, cancelarParcial);
			}
		});
	}

	/**
	 * Reads nuFin from the params element only to key the lock; CancelamentoRepasseHelper receives
	 * the whole context and reads its own inputs from it.
	 */
	public static void cancelar(final ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		final BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuFin");
		TituloLocker locker = new TituloLocker();
		locker.execute(nuFin, new TituloLocker.LockedBlock() {
			@Override
			public void execute() throws Exception {
				CancelamentoRepasseHelper cancelamentoHelper = new CancelamentoRepasseHelper();
				cancelamentoHelper.cancelar(ctx);
			}
		});
	}

	/**
	 * Uses the supplied title record directly, without reloading it; only its NUFIN is read here,
	 * to key the lock.
	 */
	public void gerar(final DynamicVO aluguelRepasseVO, final ServiceContext ctx) throws Exception {
		this.ctx = ctx;
		// Inside the anonymous block this refers to the LockedBlock, so the helper is captured as
		// self to hand to AluguelRepasse.
		final RepassesAluguelHelper self = this;
		BigDecimal nuFin = aluguelRepasseVO.asBigDecimal("NUFIN");
		TituloLocker locker = new TituloLocker();
		locker.execute(nuFin, new TituloLocker.LockedBlock() {
			@Override
			public void execute() throws Exception {
				AluguelRepasse aluguel = new AluguelRepasse(self, aluguelRepasseVO);
				aluguel.gerarRepasses();
			}
		});
	}

	/**
	 * nuFin is parsed here to key the lock, and findAluguelVO parses it again from the same
	 * request, so the Financeiro record is loaded only after the lock is taken.
	 */
	public void gerar(final ServiceContext ctx) throws Exception {
		this.ctx = ctx;
		final RepassesAluguelHelper self = this;
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		final BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuFin");
		TituloLocker locker = new TituloLocker();
		locker.execute(nuFin, new TituloLocker.LockedBlock() {
			@Override
			public void execute() throws Exception {
				DynamicVO aluguelVO = findAluguelVO(ctx);
				AluguelRepasse aluguel = new AluguelRepasse(self, aluguelVO);
				aluguel.gerarRepasses();
			}
		}); 
	}

	/**
	 * Same flow as gerar(ServiceContext), but AluguelRepasse is built with its third argument true
	 * and runs gerarRepasseInteligente instead of gerarRepasses.
	 */
	public void gerarRepasseInteligente(final ServiceContext ctx) throws Exception {
		this.ctx = ctx;
		final RepassesAluguelHelper self = this;
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		final BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuFin");
		TituloLocker locker = new TituloLocker();
		locker.execute(nuFin, new TituloLocker.LockedBlock() {
			@Override
			public void execute() throws Exception {
				DynamicVO aluguelVO = findAluguelVO(ctx);
				// Gerando repasse_inteligente true, gera um repasse inteligente
				AluguelRepasse aluguel = new AluguelRepasse(self, aluguelVO, true);
				aluguel.gerarRepasseInteligente();
			}
		});
	}

	/**
	 * Loads the Financeiro entity whose primary key is the request's nuFin attribute.
	 */
	private DynamicVO findAluguelVO(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuFin");
		DynamicVO aluguelVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
		return aluguelVO;
	}

	private void inicializaParametros() throws Exception {
		MGEParameters params = new MGEParameters("mge.tim");
		paramCodTipOperRepasses = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timtoprep");
		paramTopNF = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timtopnfloc");
		paramTopBaiDesCom = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timtopbaidescom");
		paramTopBaiRecCom = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timtopbaireccom");
		paramNatRepasses = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timnatrep");
		paramNatTxAdmNF = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timnattxadmnf");
		paramNatTxTntNF = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timnattxintnf");
		paramProjRepasses = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timprojrep");
		// These two flags use asBoolean, not a required getter like the BigDecimal parameters.
		paramCompensarApenasProjeto = params.asBoolean("br.com.meldaria.timimob.parametro.timforprjrep");
		paramCompensarImpresso = params.asBoolean("br.com.meldaria.timimob.parametro.timbolrepas");
		paramHistDetlRepasseProp = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhisdtlreppro");
		paramHistDetlRepasseBen = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhisdtlrepben");
		paramHistDetlTxAdm = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhtdtltad");
		paramHistDetlTxIntermed = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhtdetltxint");
		paramHisDtlComRep = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhisdtlcomrep");
		paramServTxAdm = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timservtxadm");
		paramServTxTnt = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timservtxint");
		paramCodCfopNF = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timcodcfopnfloc");
		paramTipNegNF = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timtipnegnfloc");
		paramDiasCompRep = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timdiascomprep");

		// Série para as Notas fiscais
		paramSerieNF = params.asString("br.com.meldaria.timimob.parametro.timlocserienf");

		// The TOP lookups keep the whole record, not just a count; an empty result makes
		// iterator().next() throw NoSuchElementException, which is turned into a registered
		// MGEModelException with its own error code.
		Collection<DynamicVO> VOList = dwfFacade
				.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { paramCodTipOperRepasses }));

		try {
			paramTopRepassesVO = VOList.iterator().next();
		} catch (NoSuchElementException e) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00145",
					new MGEModelException("A TOP (" + paramCodTipOperRepasses + ") vinculada ao parmetro TIMTOPREP no existe.")));
		}

		VOList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { paramTopNF }));

		try {
			paramTopNFVO = VOList.iterator().next();
		} catch (NoSuchElementException e) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00146",
					new MGEModelException("A TOP (" + paramTopNF + ") vinculada ao parmetro TIMTOPNF no existe.")));
		}

		// The last argument false selects feminine endings in the error message for TOP and
		// Natureza; the five-argument overload defaults to masculine.
		validarCadastro(paramTopBaiDesCom, "timtopbaidescom", "A TOP ", "TGFTOP", "CODTIPOPER", false);
		validarCadastro(paramTopBaiRecCom, "timtopbaireccom", "A TOP ", "TGFTOP", "CODTIPOPER", false);

		validarCadastro(paramNatRepasses, "timnatrep", "A Natureza ", "TGFNAT", "CODNAT", false);
		validarCadastro(paramNatTxAdmNF, "timnattxadmnf", "A Natureza ", "TGFNAT", "CODNAT", false);
		validarCadastro(paramNatTxTntNF, "timnattxintnf", "A Natureza ", "TGFNAT", "CODNAT", false);

		validarCadastro(paramProjRepasses, "timprojrep", "O Projeto ", "TCSPRJ", "CODPROJ");

		validarCadastro(paramHistDetlRepasseProp, "timhisdtlreppro", "O Tipo de Detalhamento ", "TIMHCB", "HCBCODIGO");
		validarCadastro(paramHistDetlRepasseBen, "timhisdtlrepben", "O Tipo de Detalhamento ", "TIMHCB", "HCBCODIGO");
		validarCadastro(paramHistDetlTxAdm, "timhtdtltad", "O Tipo de Detalhamento ", "TIMHCB", "HCBCODIGO");
		validarCadastro(paramHistDetlTxIntermed, "timhtdetltxint", "O Tipo de Detalhamento ", "TIMHCB", "HCBCODIGO");
		validarCadastro(paramHisDtlComRep, "timhisdtlcomrep", "O Tipo de Detalhamento ", "TIMHCB", "HCBCODIGO");

		validarCadastro(paramServTxAdm, "timservtxadm", "O Servio ", "TGFPRO", "CODPROD");
		validarCadastro(paramServTxTnt, "timservtxint", "O Servio ", "TGFPRO", "CODPROD");
		validarCadastro(paramTipNegNF, "timtipnegnfloc", "O Tipo de Negociao ", "TGFTPV", "CODTIPVENDA");
	}

	/**
	 * Delegates with mas set to true, giving masculine word endings in the message.
	 */
	private void validarCadastro(BigDecimal pkValue, String paramName, String descr, String nomeTab, String pkName) throws Exception {
		validarCadastro(pkValue, paramName, descr, nomeTab, pkName, true);
	}

	/**
	 * Counts rows in nomeTab whose pkName column equals pkValue, and throws a registered
	 * MGEModelException (TIM_E00147) when the count is zero or less. Table and column names are
	 * concatenated into the SQL, and every caller passes fixed literals for them; only the key
	 * value is bound.
	 */
	private void validarCadastro(BigDecimal pkValue, String paramName, String descr, String nomeTab, String pkName, boolean mas) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) QTD FROM ");
		sql.append(nomeTab);
		sql.append(" WHERE ");
		sql.append(pkName);
		sql.append(" = ? ");

		ResultSetVisitor rset = new ResultSetVisitor();

		Query query = new Query(sql.toString(), pkValue, rset);

		query.execute();

		// Reads the QTD value of the first row; compareTo returning zero or more means the count
		// is not above zero.
		if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getList("QTD").get(0)) >= 0) {
			// The message joins descr, the value in parentheses and paramName, with mas choosing
			// the o or a ending twice; for example, paramNatRepasses 5 with mas false names
			// Natureza (5) and the parameter timnatrep in the feminine form.
			StringBuilder msg = new StringBuilder();
			msg.append(descr);
			msg.append("(");
			msg.append(pkValue);
			msg.append(") definid");
			if (mas)
				msg.append("o");
			else
				msg.append("a");
			msg.append(" no parmetro \"");
			msg.append(paramName);
			msg.append("\" no est cadastrad");
			if (mas)
				msg.append("o");
			else
				msg.append("a");

			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00147", new MGEModelException(msg.toString())));
		}
	}

	/**
	 * Efetua o select no campo, recebendo o valor e verifca se está cadastrado.
	 * 
	 * @param nomeTab
	 *            Nome da Tabela
	 * @param pkField
	 *            Nome Primary Key do parâmetro a ser validado
	 * @param pkValue
	 *            Valor Primary Key do parâmetro a ser validado
	 */
	public static boolean cadastroExiste(String nomeTab, String pkField, String pkValue) throws Exception {
		// Returns false without querying when any argument is null, otherwise true when COUNT(*)
		// is not zero; unlike validarCadastro, the key is bound as a String.
		if (nomeTab == null || pkField == null || pkValue == null)
			return false;
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) FROM ");
		sql.append(nomeTab);
		sql.append(" WHERE ");
		sql.append(pkField);
		sql.append(" = ? ");
		return !NumberUtil.igualZero(Query.findBigDecimal(sql.toString(), pkValue));
	}

	/**
	 * @param consideraZerado
	 *            Um repasse zerado pode ser o resultado da quitação de outro.
	 */
	public static boolean baixouRepasse(BigDecimal aluguelOrigem, Boolean consideraZerado) throws Exception {
		// Counts settled titles of origin RP or RB generated from aluguelOrigem. consideraZerado
		// is unboxed, so it must not be null; when it is false, titles with VLRDESDOB of zero are
		// ignored, so a zeroed title alone does not count as settled.
		StringBuilder sqlBaixouRepasse = new StringBuilder();

		sqlBaixouRepasse.append(" SELECT COUNT(*) ");
		sqlBaixouRepasse.append(" FROM TGFFIN ");
		sqlBaixouRepasse.append(" WHERE TIMNUFINORIG = ? ");
		sqlBaixouRepasse.append(" AND TIMORIGEM IN ('RP', 'RB') ");
		sqlBaixouRepasse.append(" AND DHBAIXA IS NOT NULL ");
		if (!consideraZerado) {
			sqlBaixouRepasse.append(" AND VLRDESDOB <> 0 ");
		}

		// A null count becomes zero, so the result is true only for a count above zero.
		BigDecimal count = NumberUtil.getValueOrZero(Query.findBigDecimal(sqlBaixouRepasse.toString(), aluguelOrigem));
		return NumberUtil.maiorQueZero(count);
	}
}
