/*
 * Groups a lot-sale contract's overdue receivable titles into one accumulation record and turns
 * them into a single renegotiated title. The constructor loads the contract and the accumulation
 * once and fixes "today", and every public operation works on that shared state. vincularParcelas
 * and recalcularParcelas compute late corrections for each title up to the accumulation due date
 * and store them as origin rows (TIMACO). efetivar checks those rows again, writes per-title
 * charges and discount, renegotiates the titles into one new title and sets the stage to "EF".
 * cancelar either just closes a "CA" accumulation or undoes an "EF" one. Session flags are raised
 * around key persists and always lowered in finally blocks.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.acumulo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.timimob.model.utils.data.Periodo;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.formacalc.DistribuidorValorTodas;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetByIndex;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.timloteamento.model.bo.DetalhaLoteamBO;
import br.com.meldaria.timloteamento.model.parcelaslote.ContratoVO;
import br.com.meldaria.timloteamento.model.parcelaslote.CorretorParcelaAtrasoHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaFinancInfo;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaVO;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.CorrecaoMora;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.ClonadorModelo;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.GravadorAtrasoUnicos;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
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
	 * Session flag set to true only while negociarSkw persists the accumulation as effectuated.
	 */
	public final static String EFETIVANDO_ACUMULO = "br.com.meldaria.timlte.parcelaslote.acumulo.efetivando";
	/**
	 * Session flag set to true only while cancelar persists an effectuated accumulation as
	 * cancelled.
	 */
	public final static String CANCELANDO_ACUMULO = "br.com.meldaria.timlte.parcelaslote.acumulo.cancelando";
	/**
	 * Session flag set to true only while vincularParcela creates each origin-installment row.
	 */
	public final static String MANIPULANDO_PARC_ORIG = "br.com.meldaria.timlte.parcelaslote.acumulo.mainpulandoparcorig";
	private final static String MANIPULANDO_RENEGOCIACAO = "mov.financeiro.renegociacao";
	/**
	 * Parameter key with two uses: its value (pHistDescAcm) selects discount detail rows to
	 * delete, and the key itself is passed to ClonadorModelo in persistDesconto.
	 */
	private final static String PARAM_HIST_DESC_ACM = "br.com.meldaria.timloteamento.parametro.timacmdesc";
	
	private EntityFacade dwf;
	private BigDecimal ltvCodigo; 
	private BigDecimal acmCodigo;
	private WrapperVO acmVO;
	private DynamicVO contratoVO;
	/**
	 * Captured once at construction and used as "today" for the overdue cutoff, the cancel date
	 * and every renegotiation date, so a long-lived instance keeps that day.
	 */
	private Timestamp dtHoje;
	private BigDecimal pHistDescAcm;
	
	/**
	 * The accumulation is looked up by the composite key (acmCodigo, ltvCodigo). The history
	 * parameter is read here, so every operation, not only discount handling, depends on it being
	 * configured.
	 */
	public AcumuloHelper(BigDecimal ltvCodigo, BigDecimal acmCodigo) throws Exception {
		this.ltvCodigo = ltvCodigo;
		this.acmCodigo = acmCodigo;
		this.dtHoje = TimTimeUtils.getNowDate();
		this.dwf = EntityFacadeFactoryW.newEntityFacade();
		this.contratoVO = (DynamicVO) this.dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", ltvCodigo);
		this.acmVO = new WrapperVO(this.dwf.findEntityByPrimaryKey("TimAcumuloParcelas", new Object[]{acmCodigo, ltvCodigo}));
		this.pHistDescAcm = new MGEParameters("mge.timlte").requiredAsBigDecimal(PARAM_HIST_DESC_ACM);
	}
	
	/**
	 * Only allowed in stage "CA". Old links are removed and then replaced by the contract's
	 * currently overdue titles, so linking again replaces the set instead of adding to it.
	 */
	public void vincularParcelas() throws Exception {
		this.acmVO.reloadVO();
		if (!"CA".equals (this.acmVO.asString("ACMESTAGIO") ) ) {
			EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01603",
					new MGEModelException("Não é permitido vincular parcelas a um acúmulo com estágio diferente de \"" + meta.getFieldOptionLabel("ACMESTAGIO", "CA") + "\"."));
		}
		
		// Removing first keeps a title from being linked twice when the operation is repeated.
		this.removerParcsOrig();
		// Picks receivable (RECDESP = 1), open, positive-NUFIN titles of origin "FI" whose initial
		// due day is strictly before today: a title first due yesterday is taken, one due today is
		// not.
		FinderWrapper finderParcelas = new FinderWrapper("Financeiro", " TIMCONTRATOLTV = ? AND RECDESP = 1 AND TIMORIGEM = 'FI' AND TIMTRUNCDAY(DTVENCINIC) < TIMTRUNCDAY(?) AND DHBAIXA IS NULL AND NUFIN > 0 ", new Object[]{ltvCodigo, this.dtHoje});
		
		Collection<DynamicVO> parcelaColl = this.dwf.findByDynamicFinderAsVO(finderParcelas);
		
		Collection<ParcelaCorrigida> correcaoList = this.corrigirParcelas(parcelaColl);
		this.persistirAcumulo(correcaoList);
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void recalcularParcelas() throws Exception {
		this.acmVO.reloadVO();
		if (!"CA".equals (this.acmVO.asString("ACMESTAGIO") ) ) {
			EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01604",
					new MGEModelException("Não é permitido recalcular parcelas a um acúmulo com estágio diferente de \"" + meta.getFieldOptionLabel("ACMESTAGIO", "CA") + "\"."));
		}
		
		this.validarTitulosOrigem();
		
		// Corrections are computed before removerParcsOrig because buscarFinancOrig finds the
		// titles through the TIMACO links; removing the links first would leave nothing to
		// recalculate.
		Collection<ParcelaCorrigida> correcaoList = corrigirParcelas((Collection<DynamicVO>) (Collection) this.buscarFinancOrig());
		this.removerParcsOrig();
		
		this.persistirAcumulo(correcaoList);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void efetivar() throws Exception {
		this.acmVO.reloadVO();
		if (!"CA".equals (this.acmVO.asString("ACMESTAGIO") ) ) {
			EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01605",
					new MGEModelException("Não é permitido efetivar um acúmulo com estágio diferente de \"" + meta.getFieldOptionLabel("ACMESTAGIO", "CA") + "\"."));
		}
		
		this.validarContratoSemParcelas();
		
		this.validarSeEhUltimo();
		
		this.validarTitulosOrigem();
		
		Collection<ParcelaCorrigida> correcaoList = corrigirParcelas((Collection<DynamicVO>) (Collection) this.buscarFinancOrig());
		
		// Fails with DiferencaRecalculoException when the linked titles changed since the last
		// recalculation, before anything is written.
		this.validarDiferencas(correcaoList);
		
		this.removerParcsOrig();
		this.persistirAcumulo(correcaoList);
		
		// Reads the origin rows that persistirAcumulo has just recreated, so it must come after
		// it.
		this.atualizarParcelas();
	
		this.negociarSkw();
	}
	
	/**
	 * From "CA" nothing has been renegotiated, so only the stage changes. From "EF" the
	 * renegotiation is undone and the discount detail rows are deleted.
	 */
	public void cancelar() throws Exception {
		this.acmVO.reloadVO();
		if (!"CA".equals(this.acmVO.asString("ACMESTAGIO")) && !"EF".equals(this.acmVO.asString("ACMESTAGIO"))) {
			String msg = "Só é permitido cancelar acúmulo nos estágios de %s.";
			msg = String.format(msg, MetaUtil.listOptions("TIMACM", "ACMESTAGIO", new String[]{"CA", "EF"}));
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E00080",
				new MGEModelException(msg));
		}
		
		if ("CA".equals( this.acmVO.asString("ACMESTAGIO")) ) {
			this.acmVO.set("ACMESTAGIO", "CN");
			this.acmVO.persist();
			return;
		}
		
		BigDecimal nuReneg = this.acmVO.asBigDecimal("ACMNURENEG");
		
		this.acmVO.setProperty("ACMNUFIN", null);
		this.acmVO.setProperty("ACMNURENEG", null);
		this.acmVO.setProperty("ACMDTCANCELADO",this.getNowDate());
		this.acmVO.setProperty("ACMESTAGIO", "CN");
		try {
			JapeSession.putProperty(AcumuloHelper.CANCELANDO_ACUMULO, true);
			this.acmVO.persist();
		} finally {
			JapeSession.putProperty(AcumuloHelper.CANCELANDO_ACUMULO, false);
		}
				
		this.desfazerRenegSkw(nuReneg);
		
		this.removerDesconto();
	}
	
	/**
	 * Effectuation needs LTVGEROUPARCS to be exactly "S"; null or any other value is rejected.
	 */
	private void validarContratoSemParcelas() throws Exception {
		if (!"S".equals(this.contratoVO.asString("LTVGEROUPARCS"))) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01606",
					new MGEModelException("Não foram geradas parcelas para o contrato."));
		}
	}
	
	/**
	 * Finds the sequence of the "CA" accumulation with the latest ACMDHINCUSAO for the same
	 * contract and compares it with this one. Example: drafts 3 and 5 where 5 was included later
	 * means only 5 can be effectuated. Only the first row returned is compared.
	 */
	private void validarSeEhUltimo() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ACMSEQUENCIA ");
		sql.append(" FROM TIMACM A ");
		sql.append(" WHERE ACMCONTRATO = :CONTRATO ");
		sql.append(" AND ACMESTAGIO = 'CA' ");
		sql.append(" AND ACMDHINCUSAO = ( ");
		sql.append("     SELECT MAX(ACMDHINCUSAO) ");
		sql.append("     FROM TIMACM ");
		sql.append("     WHERE ACMCONTRATO = A.ACMCONTRATO ");
		sql.append("     AND ACMESTAGIO = A.ACMESTAGIO ");
		sql.append(" ) ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CONTRATO", this.acmVO.getProperty("ACMCONTRATO"));
		ResultSetByIndex rset = NativeQuery.execute(sql.toString(), params);
		BigDecimal ultimo = (BigDecimal) rset.getFirstValue(0);
		if (this.acmVO.asBigDecimal("ACMSEQUENCIA").compareTo(ultimo) != 0) {
			String msg = String.format("Só é permitido efetivar último acumulo cadastrado. Código do último: \"%s\".", ultimo);
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E00082",
				new MGEModelException(msg));
		}
	}
	
	/**
	 * Counts linked titles that have since become payable (RECDESP = 0) or been settled. A count
	 * above zero blocks recalculation and effectuation. The bind order (contract, sequence)
	 * matches the two placeholders.
	 */
	private void validarTitulosOrigem() throws Exception {
		StringBuilder sqlTitInvalid = new StringBuilder();
		sqlTitInvalid.append(" SELECT COUNT(*) QTD ");
		sqlTitInvalid.append(" FROM TGFFIN F ");
		sqlTitInvalid.append(" WHERE EXISTS ( ");
		sqlTitInvalid.append("     SELECT 1 ");
		sqlTitInvalid.append("     FROM TIMACO ");
		sqlTitInvalid.append("     WHERE ACONUFIN = F.NUFIN ");
		sqlTitInvalid.append("     AND ACOCONTRATO = ? ");
		sqlTitInvalid.append("     AND ACOACUMULO = ? ");
		sqlTitInvalid.append(" ) AND (RECDESP = 0 OR DHBAIXA IS NOT NULL) ");
		
		ResultSetVisitor rset = Query.execute(sqlTitInvalid.toString(), new Object[]{this.acmVO.get("ACMCONTRATO"), this.acmVO.get("ACMSEQUENCIA")});
		if (BigDecimal.ZERO.compareTo( (BigDecimal)rset.getFirstValue("QTD") ) < 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01607", 
					new MGEModelException("Não é permitido recalcular/efetivar acumulo com títulos origem já renegociados."));
		}
	}
	
	/**
	 * Deletes, for each linked title, the detail rows whose history equals the discount parameter
	 * value. It finds the titles through TIMACO links, which cancelar leaves in place.
	 */
	private void removerDesconto() throws Exception {
		FinderWrapper finderRemDesc = null;
				
		for (WrapperVO finOrigVO : this.buscarFinancOrig()) {
			finderRemDesc = new FinderWrapper("TimDetalhamentoLoteamento", " LDTPARCELA = ? AND LDTHISTORICO = ? ",
					new Object[]{finOrigVO.asBigDecimal("NUFIN"), this.pHistDescAcm});
			this.dwf.removeByCriteria(finderRemDesc);
		}
	}
	
	/**
	 * Sums the unrounded corrected values, subtracts the discount, rounds to 2 places and demands
	 * equality with ACMVLRTOTAL, with nulls read as zero. Example: 100.00 + 50.00 - 10.00 = 140.00
	 * passes only if the total stored is 140.00.
	 */
	private void validarDiferencas(Collection<ParcelaCorrigida> correcaoList) throws Exception {
		this.acmVO.reloadVO();
		BigDecimal sum = BigDecimal.ZERO;
		for (ParcelaCorrigida parcCor : correcaoList) {
			sum = sum.add(parcCor.correcao.getValorCorrigido());
		}
		
		sum = sum.subtract(this.acmVO.asBigDecimalOrZero("ACMVLRDESCONTO"));
		
		sum = BigDecimalUtil.getRounded(sum, 2);
		
		if (sum.compareTo(this.acmVO.asBigDecimalOrZero("ACMVLRTOTAL")) != 0) {
			throw (DiferencaRecalculoException)SKError.registry(TSLevel.ERROR, "TIM_E01608", 
					new DiferencaRecalculoException("Houve alterações nas parcelas atualmente vinculadas, favor recalcule novamente."));
		}
		
		// Checked after the match, so a stored total of zero that matches a zero sum still fails
		// here.
		if (BigDecimal.ZERO.compareTo(sum) >= 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01609",
					new MGEModelException("Não é permitido efetivar um acúmulo cujo a soma das parcelas vinculadas seja menor ou igual a zero."));
		}
	}
	
	/**
	 * Creates one origin row per corrected title and sums the unrounded corrected values. Only the
	 * total is rounded, so ACMVLRACUMULADO can differ by cents from the sum of the rounded
	 * ACOVLRATUAL values.
	 */
	private void persistirAcumulo(Collection<ParcelaCorrigida> correcaoList) throws Exception { 
		BigDecimal totalValorAtraso = BigDecimal.ZERO;
		for (ParcelaCorrigida parcCor : correcaoList) {
			this.vincularParcela(parcCor);
			totalValorAtraso = totalValorAtraso.add(parcCor.correcao.getValorCorrigido());
		}
		
		// Reloaded so the persist starts from the record as it stands after the origin rows were
		// created.
		this.acmVO.reloadVO();
		this.acmVO.setProperty("ACMVLRACUMULADO", BigDecimalUtil.getRounded(totalValorAtraso, 2));
		this.acmVO.persist();
	}
	
	/**
	 * For each title, builds a ParcelaVO whose due date is the accumulation due date and whose
	 * value is the principal from ParcelaFinancInfo. It then corrects it up to ACMDTVENC. The
	 * original VO is kept for the fields copied into the origin row. An empty input gives an empty
	 * list.
	 */
	private Collection<ParcelaCorrigida> corrigirParcelas(Collection<DynamicVO> parcelaColl) throws Exception {
		CorretorParcelaAtrasoHelper corretor = new CorretorParcelaAtrasoHelper(new ContratoVO(this.contratoVO));
		List<ParcelaCorrigida> parcelaCorrigidaList = new ArrayList<ParcelaCorrigida>();
		ParcelaCorrigida parcelaCorrigida = null;
		ParcelaVO parc = null;
		ParcelaFinancInfo parcInfo = null;
		for (DynamicVO parcelaVO : parcelaColl) {
			parcInfo = new ParcelaFinancInfo(parcelaVO.asBigDecimal("NUFIN"));
			parc = new ParcelaVO(parcelaVO);
			parc.setDtVenc(this.acmVO.asTimestamp("ACMDTVENC"));
			parc.setVlrDesdob(parcInfo.buscarValorPrincipal());
			parcelaCorrigida = new ParcelaCorrigida();
			parcelaCorrigida.parcelaVO = parcelaVO;
			parcelaCorrigida.correcao = corretor.corrigir(parc, this.acmVO.asTimestamp("ACMDTVENC"));
			parcelaCorrigidaList.add(parcelaCorrigida);
		}
		
		return parcelaCorrigidaList;
	}

	/**
	 * The origin row keeps the title's original initial due date and amount next to the correction
	 * parts, each rounded to 2 places. atualizarParcelas later reads these rounded figures back.
	 */
	private void vincularParcela(ParcelaCorrigida parcCor) throws Exception {
		DynamicVO parcelaVO = parcCor.parcelaVO;
		CorrecaoMora correcao = parcCor.correcao;
		
		DynamicVO parcOrigVO = (DynamicVO)this.dwf.getDefaultValueObjectInstance("TimParcelasOrigem");
		parcOrigVO.setProperty("ACONUFIN", parcelaVO.getProperty("NUFIN"));
		parcOrigVO.setProperty("ACOTIMPARCELA", parcelaVO.getProperty("TIMPARCELA"));
		parcOrigVO.setProperty("ACODTVENC", parcelaVO.getProperty("DTVENCINIC"));
		parcOrigVO.setProperty("ACOVLRDESDOB", parcelaVO.getProperty("VLRDESDOB"));
		parcOrigVO.setProperty("ACOVLRCORRMONET", BigDecimalUtil.getRounded(correcao.getCorrMonetaria(), 2));
		parcOrigVO.setProperty("ACOVLRJUROS", BigDecimalUtil.getRounded(correcao.getJuro(), 2));
		parcOrigVO.setProperty("ACOVLRMULTA", BigDecimalUtil.getRounded(correcao.getMulta(), 2));
		parcOrigVO.setProperty("ACOVLRATUAL", BigDecimalUtil.getRounded(correcao.getValorCorrigido(), 2));
		parcOrigVO.setProperty("ACOCONTRATO", this.ltvCodigo);
		parcOrigVO.setProperty("ACOACUMULO", this.acmCodigo);
		
		try {
			JapeSession.putProperty(AcumuloHelper.MANIPULANDO_PARC_ORIG, true);
			this.dwf.createEntity("TimParcelasOrigem", (EntityVO)parcOrigVO);
			this.acmVO.reloadVO();
		} finally {
			JapeSession.putProperty(AcumuloHelper.MANIPULANDO_PARC_ORIG, false);
		}
	}
	
	private Timestamp getNowDate() {
		return this.dtHoje;
	}
	
	/**
	 * Origin rows (TIMACO) of this contract and accumulation.
	 */
	private Collection<WrapperVO> buscarParcsOrig() throws Exception {
		FinderWrapper finderParcOrig = new FinderWrapper("TimParcelasOrigem", " ACOCONTRATO = ? AND ACOACUMULO = ? ", new Object[]{this.ltvCodigo, this.acmCodigo});
		return WrapperVO.toList(this.dwf.findByDynamicFinder(finderParcOrig));
	}
	
	/**
	 * The titles themselves, reached through the TIMACO links; the bind order (accumulation,
	 * contract) matches the placeholders.
	 */
	private Collection<WrapperVO> buscarFinancOrig() throws Exception {
		FinderWrapper finder = new FinderWrapper("Financeiro", " EXISTS (SELECT NULL FROM TIMACO WHERE ACOACUMULO = ? AND ACOCONTRATO = ? AND ACONUFIN = NUFIN ) ", new Object[]{this.acmCodigo, this.ltvCodigo});
		return WrapperVO.toList(this.dwf.findByDynamicFinder(finder));
	}
	
	private void removerParcsOrig() throws Exception {
		FinderWrapper finderRemoveAcm = new FinderWrapper("TimParcelasOrigem", " ACOCONTRATO = ? AND ACOACUMULO = ? ", new Object[]{this.ltvCodigo, this.acmCodigo});
		this.dwf.removeByCriteria(finderRemoveAcm);
	}
	
	/**
	 * Splits the accumulation discount evenly by the number of origin rows through
	 * DistribuidorValorTodas. Each title's charges are written for the period from its original
	 * due date to the accumulation due date, and its DTVENC is then moved to ACMDTVENC.
	 */
	private void atualizarParcelas() throws Exception {
		this.acmVO.reloadVO();
		Collection<WrapperVO> parcOrigColl =  this.buscarParcsOrig();
		BigDecimal totalDesconto = this.acmVO.asBigDecimalOrZero("ACMVLRDESCONTO");
		DistribuidorValorTodas dist = new DistribuidorValorTodas(totalDesconto, BigDecimal.valueOf(parcOrigColl.size()));
		BigDecimal vlrDesc = dist.getValorIndividual();
		for (DynamicVO acoVO : parcOrigColl) {
			BigDecimal nuFin = acoVO.asBigDecimal("ACONUFIN");
			Periodo per = new Periodo();
			per.setDataInicial(acoVO.asTimestamp("ACODTVENC"));
			per.setDataFinal(this.acmVO.asTimestamp("ACMDTVENC"));

			BigDecimal juros = acoVO.asBigDecimal("ACOVLRJUROS");
			// Interest and fine are written only when positive. Monetary correction is written
			// whenever it is non-zero, so a negative correction is recorded too.
			if (BigDecimal.ZERO.compareTo(juros) < 0) {
				this.persistJuro(nuFin, juros, per);
			}
			
			BigDecimal multa = acoVO.asBigDecimal("ACOVLRMULTA");
			if (BigDecimal.ZERO.compareTo(multa) < 0) {
				this.persistMulta(nuFin, multa, per);
			}
			
			BigDecimal corrMonet = acoVO.asBigDecimal("ACOVLRCORRMONET");
			if (BigDecimal.ZERO.compareTo(corrMonet) != 0) {
				this.persistCorrMonet(nuFin, corrMonet, per);
			}
			
			// The same share vlrDesc is used for every title; nothing is written when the discount
			// is zero.
			if (BigDecimal.ZERO.compareTo(vlrDesc) < 0) {
				this.persistDesconto(nuFin, vlrDesc, per);
			}
			
			WrapperVO finVO = new WrapperVO(this.dwf.findEntityByPrimaryKey("Financeiro", nuFin));
			finVO.setProperty("DTVENC", this.acmVO.asTimestamp("ACMDTVENC"));
			finVO.persist();
		}
		this.acmVO.reloadVO();
	}
	
	/**
	 * Each charge goes through a new GravadorAtrasoUnicos for the title and period, followed by
	 * the matching update call.
	 */
	private void persistJuro(BigDecimal nuFin, BigDecimal juro, Periodo per) throws Exception {
		GravadorAtrasoUnicos gravador = new GravadorAtrasoUnicos(nuFin, per);
		gravador.updateJuro(juro);
	}
	
	private void persistMulta(BigDecimal nuFin, BigDecimal multa, Periodo per) throws Exception {
		GravadorAtrasoUnicos gravador = new GravadorAtrasoUnicos(nuFin, per);
		gravador.updateMulta(multa);
	}
	
	private void persistCorrMonet(BigDecimal nuFin, BigDecimal corrMonet, Periodo per) throws Exception {
		GravadorAtrasoUnicos gravador = new GravadorAtrasoUnicos(nuFin, per);
		gravador.updateCorrMonet(corrMonet);
	}
	
	/**
	 * Builds a detail row from defaults, fills it through ClonadorModelo with the discount
	 * parameter key, then sets the period, the title and the rounded share.
	 */
	private void persistDesconto(BigDecimal nuFin, BigDecimal desconto, Periodo per) throws Exception {
		DynamicVO detalhaVO = (DynamicVO) this.dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
		ClonadorModelo copia = new ClonadorModelo(detalhaVO);
		copia.clonar(PARAM_HIST_DESC_ACM);
		
		detalhaVO.setProperty("LDTDTINIC", per.getDataInicial());
		detalhaVO.setProperty("LDTDTFIM", per.getDataFinal());
		detalhaVO.setProperty("LDTPARCELA", nuFin);
		detalhaVO.setProperty("LDTVALOR", BigDecimalUtil.getRounded(desconto, 2));
		detalhaVO.setProperty("LDTCOMPLEMENTO", "Desconto de acúmulo de parcelas");
		
		this.dwf.createEntity("TimDetalhamentoLoteamento", (EntityVO)detalhaVO);
		
		this.acmVO.reloadVO();
	}
	
	/**
	 * Builds the renegotiation from the linked titles, checks the new due date against today and
	 * the day-limit parameter, and creates one new title worth ACMVLRTOTAL. It then runs the
	 * renegotiation, copies the origin details onto the new title and records the result on the
	 * accumulation.
	 */
	private void negociarSkw() throws Exception {
		// Preparando a negociação na SKW
		DadosRenegociacao dadosReneg = this.createDadosReneg();
		
		Collection<WrapperVO> finOrigColl = this.buscarFinancOrig();
		for (WrapperVO itemVO : finOrigColl) {
			// createDadosReneg always turns keeping the NOSSONUM value off, so here every linked
			// title has NOSSONUM cleared before renegotiation.
			if (!dadosReneg.isManterNossoNumero()) {
				itemVO.setProperty("NOSSONUM", null);
				itemVO.persist();
			}
			
			dadosReneg.addTitOriginal(new DadosRenegociacao.Financeiro(
					itemVO.asBigDecimal("NUFIN")
					, itemVO.asBigDecimalOrZero("VLRJURO")
					, itemVO.asBigDecimalOrZero("VLRMULTA")) );
		}
		
		this.acmVO.reloadVO();
		Timestamp dtVenc = this.acmVO.asTimestamp("ACMDTVENC");
		MGEParameters params = new MGEParameters("mge.timlte");
		BigDecimal maxDiasAteDtVenc = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timacmdtvenc");
		Periodo per = new Periodo(this.getNowDate(), dtVenc);
		// Example: a due date 30 days away with the parameter at 20 is rejected; with the
		// parameter at 30 it passes.
		if (per.getDifferenceInDays() > maxDiasAteDtVenc.intValue()) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01610",
					new MGEModelException("A quantidade de dias entre a data de hoje e a data de vencimento da parcela deve ser menor ou igual ao valor especificado no parâmetro: \"TIMACMDTVENC\"=(" + maxDiasAteDtVenc + ")."));
		}
		
		if (this.getNowDate().after(dtVenc)) {
			EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E00087", 
				new MGEModelException("O campo \"" + meta.getFieldLabel("ACMDTVENC") + "\" quando informado deve possuir uma data igual ou posterior a data de hoje."));
		}

		// The new title starts from the contract's financing model. Its keys are cleared so that a
		// new title is created, and it is marked origin "AC" with the next installment number.
		DynamicVO finRenegVO = VendaLoteHelper.parcelaModeloFinanciamento(this.contratoVO);
		
		finRenegVO.setProperty("NUFIN", null);
		finRenegVO.setProperty("NURENEG", null);
		finRenegVO.setProperty("NUCOMPENS", null);
		
		finRenegVO.setProperty("PROVISAO", "N");
		finRenegVO.setProperty("RECDESP", BigDecimal.ONE);
		finRenegVO.setProperty("TIMCONTRATOLTV", this.ltvCodigo);
		finRenegVO.setProperty("TIMORIGEM", "AC");
		finRenegVO.setProperty("TIMPARCELA", this.getNextTimParcela());
		finRenegVO.setProperty("TIMBLOQUEADA", "N");
		
		finRenegVO.setProperty("DTVENC", dtVenc);
		finRenegVO.setProperty("DTVENCINIC", dtVenc);
		finRenegVO.setProperty("DTNEG", this.getNowDate());
		finRenegVO.setProperty("DTENTSAI", this.getNowDate());
		finRenegVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(this.acmVO.asBigDecimal("ACMVLRTOTAL"), 2));
		
		dadosReneg.addTitParcelado(finRenegVO);

		// The renegotiation runs with MANIPULANDO_RENEGOCIACAO raised; the flag is lowered in
		// finally even when renegociar throws.
		TimAuthenticationInfo authInfo = new TimAuthenticationInfo();
		try {
			JapeSession.putProperty(MANIPULANDO_RENEGOCIACAO, Boolean.TRUE);
		
			RenegociacaoHelper.setupContext(ServiceContext.getCurrent());
		
			RenegociacaoHelper renegHelper = new RenegociacaoHelper();
			renegHelper.setDadosRenegociacao(dadosReneg);
			renegHelper.setCodigoUsuario(authInfo.getCodUsuario());
			renegHelper.renegociar(finOrigColl);
		} finally {
			JapeSession.putProperty(MANIPULANDO_RENEGOCIACAO, Boolean.FALSE);
		}
		
		// The NUFIN used here is whatever the renegotiation left on finRenegVO; NUFIN was set to
		// null above.
		this.importarDetalhamentos(finRenegVO.asBigDecimal("NUFIN"), authInfo.getCodUsuario());
		DetalhaLoteamBO.recalcularParcela(finRenegVO.asBigDecimal("NUFIN"), null);
		
		// Reloaded before the final writes because the steps above create and change related rows.
		// The stage becomes "EF" with EFETIVANDO_ACUMULO raised.
		this.acmVO.reloadVO();
		this.acmVO.setProperty("ACMNURENEG", dadosReneg.getNureneg());
		this.acmVO.setProperty("ACMNUFIN", finRenegVO.asBigDecimal("NUFIN"));
		this.acmVO.setProperty("ACMDTACUMULO", this.getNowDate());
		this.acmVO.setProperty("ACMESTAGIO", "EF");
		try {
			JapeSession.putProperty(AcumuloHelper.EFETIVANDO_ACUMULO, true);
			this.acmVO.persist();
		} finally {
			JapeSession.putProperty(AcumuloHelper.EFETIVANDO_ACUMULO, false);
		}
	}
	
	/**
	 * Undoes the renegotiation with the detail-listener bypass flag and the renegotiation flag
	 * raised. Both flags are reset and the JDBC session closed in finally.
	 */
	private void desfazerRenegSkw(BigDecimal nuReneg) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwf.getJdbcWrapper();
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", Boolean.TRUE);
			JapeSession.putProperty(MANIPULANDO_RENEGOCIACAO, Boolean.TRUE);
			RenegociacaoHelper.setupContext(ServiceContext.getCurrent());
			RenegociacaoHelper renegHelper = new RenegociacaoHelper();
			renegHelper.desfazer(nuReneg, this.dwf, jdbc);
			
		} finally {
			JapeSession.putProperty(MANIPULANDO_RENEGOCIACAO, Boolean.FALSE);
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", Boolean.FALSE);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Runs the bundled DetalhamentosOrigem.sql for this contract and accumulation and copies each
	 * returned row onto the new title. LDTCODIGO is cleared so that each copy is a new row, and
	 * all three dates plus the user are stamped with the current values.
	 */
	private void importarDetalhamentos(BigDecimal nuFin, BigDecimal codUsu) throws Exception {
		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(this.dwf
				, SqlUtil.loadSql(AcumuloHelper.class, "DetalhamentosOrigem.sql")
				, new Object[]{this.ltvCodigo, this.acmCodigo}
				, rset);
		query.execute();
		DynamicVO detaVO = null;
		for (Map<String, Object> row : rset.getRows()) {
			detaVO = (DynamicVO)this.dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
			detaVO.setProperty("LDTPARCELA", nuFin);
			detaVO.setProperty("LDTCODIGO", null);
			detaVO.setProperty("LDTRECEBEDE", row.get("LDTRECEBEDE"));
			detaVO.setProperty("LDTREPASSAPARA", row.get("LDTREPASSAPARA"));
			detaVO.setProperty("LDTHISTORICO", row.get("LDTHISTORICO"));
			detaVO.setProperty("LDTCOMPLEMENTO", row.get("LDTCOMPLEMENTO"));
			detaVO.setProperty("LDTVALOR", row.get("LDTVALOR"));
			detaVO.setProperty("LDTDTINIC", row.get("LDTDTINIC"));
			detaVO.setProperty("LDTDTFIM", row.get("LDTDTFIM"));
			detaVO.setProperty("LDTDATAINCLUSAO", TimeUtils.getNow());
			detaVO.setProperty("LDTDATAMOV", TimeUtils.getNow());
			detaVO.setProperty("LDTDATAALTERACAO", TimeUtils.getNow());
			detaVO.setProperty("LDTUSUARIO", codUsu);
			this.dwf.createEntity("TimDetalhamentoLoteamento", (EntityVO)detaVO);
		}
	}
	
	/**
	 * Runs NextTimParcela.sql for the contract and takes the first value of its NEXT column as the
	 * new installment number.
	 */
	private BigDecimal getNextTimParcela() throws Exception {
		ResultSetVisitor nextTimRSET = new ResultSetVisitor();
		Query query = new Query(SqlUtil.loadSql(AcumuloHelper.class, "NextTimParcela.sql"), this.ltvCodigo, nextTimRSET);
		query.execute();
		return (BigDecimal) nextTimRSET.getList("NEXT").get(0);
	}
	
	/**
	 * Starts with renegotiation number zero and with keeping nosso numero, split-contact
	 * renegotiation, goal updates and apportionment copying all off, and no interest or fine
	 * discount.
	 */
	private DadosRenegociacao createDadosReneg() {
		DadosRenegociacao dadosReneg = new DadosRenegociacao();
		dadosReneg.setNureneg(BigDecimal.ZERO);
		dadosReneg.setManterNossoNumero(false);
		dadosReneg.setDescontoMultasJuros(0);
		dadosReneg.setRenegContatoDif(false);
		dadosReneg.setAtualizaMetas(false);
		dadosReneg.setCopiarRateio(false);
		return dadosReneg;
	}
	
	/**
	 * Pairs each overdue title with its computed correction so that linking can read both.
	 */
	private static class ParcelaCorrigida {
		public CorrecaoMora correcao;
		public DynamicVO parcelaVO;
	}
	
	/**
	 * Its own type so that callers can tell a stale-total failure in validarDiferencas from the
	 * other model errors.
	 */
	public static class DiferencaRecalculoException extends Exception {
		public DiferencaRecalculoException(String message) {
			super(message);
		}
		private static final long serialVersionUID = 1L;
	}
	
}
