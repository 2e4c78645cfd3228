/*
 * Validates and adjusts each TimDetalhamento row around insert, update and delete, then keeps its
 * parent financial title, dependent detail rows and linked expense in step. Each callback builds a
 * LocalCachedInfo from the event and runs a fixed sequence of private steps that read the detail
 * VO, the title VO, the history VO, the modified fields and numeric or flag parameters from that
 * cache. Before-callbacks fill defaults and reject changes that clash with a generated repasse or
 * a linked expense. After-callbacks validate the saved row, recompute IRRF and administration-fee
 * details, rewrite the parent title's amount and type, and create or update the expense. Every
 * rejection is an MGEModelException registered through SKError with its own TIM_ code. Apart from
 * the child removal at the start of beforeDelete, every callback returns at once while the
 * renegotiation-accumulation session flag is true.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.timimob.model.aluguel.DespesaVinculadaHelper;
import br.com.meldaria.timimob.model.aluguel.DetalhamentoHelper;
import br.com.meldaria.timimob.model.aluguel.TaxaAdministracaoHelper;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds no instance state besides serialVersionUID: every callback creates a fresh
 * LocalCachedInfo, so nothing carries over between events and each step re-reads its values
 * through that per-event cache.
 */
public class TimDetalhamentoListener extends PersistenceEventAdapter {
  private static final long serialVersionUID = 1L;

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    // While the renegotiation-accumulation flag is set, the whole chain is skipped, so rows
    // written by that process bypass the defaults, the repasse checks and the expense-field
    // validation.
    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
      return;
    }

    LocalCachedInfo cache = new LocalCachedInfo(event);

    // ajustarGarantido runs first, so a detail on a title that already has a full or partial
    // repasse is judged as non-guaranteed by the repasse checks that follow.
    // ajustarDetalhamentoAluguel also copies lease, negotiation and origin from the title before
    // validarDetalhamento later requires DTLCONTRATOLOC.
    ajustarGarantido(cache);
    ajustarDetalhamentoAluguel(cache);
    // aplicarValidacoesRepasse picks its branch from the numeric event type, so this one call
    // covers insert here, update in beforeUpdate and delete in beforeDelete.
    aplicarValidacoesRepasse(cache);
    permitirRepasseParcial(cache);
    validarCamposParaDespesa(cache);
  }

  @Override
  public void afterInsert(PersistenceEvent event) throws Exception {
    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
      return;
    }

    LocalCachedInfo cache = new LocalCachedInfo(event);

    // The checks run before the recalculations, so dependent IRRF and fee details and the parent
    // title are only recomputed for a row that passed them.
    validarDetalhamento(cache);
    validarPosRepasse(cache);
    recalcularDetalhamentosDependentes(cache);
    recalcularFinanceirosDependentes(cache);

    // incluirFinanceiroDespesa takes the detail as a WrapperVO, so the cached DynamicVO is first
    // wrapped under the TimDetalhamento entity name.
    WrapperVO detalhamentoVO = WrapperVO.castToWrapper(cache.getDetaVO(), "TimDetalhamento");
    incluirFinanceiroDespesa(cache, detalhamentoVO);

    // The screen flag is read as a String property that defaults to "false". Boolean.parseBoolean
    // accepts only the text true, in any case, so any other value leaves the extra screen checks
    // off.
    boolean origemTelaAlugueisRepasses = Boolean.parseBoolean((String) JapeSession.getProperty("br.com.meldaria.timimob.inserindo.alterando.da.tela.alugueiserepasses", "false"));
    if (origemTelaAlugueisRepasses) {
      validarInserirDtlTelaAlugueisRepasse(cache);
    }
  }

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
      return;
    }

    LocalCachedInfo cache = new LocalCachedInfo(event);

    ajustarGarantido(cache);
    ajustarDetalhamentoAluguel(cache);
    aplicarValidacoesRepasse(cache);
    permitirRepasseParcial(cache);
    // Only the update path runs these two guards, because both decide by which fields are
    // changing.
    permitirAlterarGarantiaDetalhamentoRepasse(cache);
    permitirAlterarCamposFinDespesa(cache);
    validarCamposParaDespesa(cache);
    // Marks the modified-field set for reevaluation, because the steps above may have set
    // DTLGARANTIDO, DTLVALOR, DTLCOMPLEMENTO and the audit columns on the VO after the change was
    // first captured.
    cache.getModFields().setReavaliate(true);
  }

  @Override
  public void afterUpdate(PersistenceEvent event) throws Exception {
    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
      return;
    }

    LocalCachedInfo cache = new LocalCachedInfo(event);

    validarDetalhamento(cache);
    validarPosRepasse(cache);
    recalcularDetalhamentosDependentes(cache);
    recalcularFinanceirosDependentes(cache);
    // Only the update path pushes changes to an already linked expense. The insert path may create
    // one instead.
    atualizarFinanceiroDespesa(cache);

    boolean origemTelaAlugueisRepasses = Boolean.parseBoolean((String) JapeSession.getProperty("br.com.meldaria.timimob.inserindo.alterando.da.tela.alugueiserepasses", "false"));
    if (origemTelaAlugueisRepasses) {
      validarAlterarDtlTelaAlugueisRepasse(cache);
    }
  }

  @Override
  public void beforeDelete(PersistenceEvent event) throws Exception {
    LocalCachedInfo cache = new LocalCachedInfo(event);
    // Deletes the other details of the same parcel whose DTLORIGCOMISSAO holds this detail's code.
    // This runs before the renegotiation check, so those dependants are removed even while
    // accumulation is running.
    Object[] paramsRemoverRef = { cache.getDetaVO().getProperty("DTLPARCELA"), cache.getDetaVO().getProperty("DTLCODIGO") };
    cache.getDWF().removeByCriteria("TimDetalhamento", "DTLPARCELA=? AND DTLORIGCOMISSAO=?", paramsRemoverRef);

    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
      return;
    }

    // Before a delete, only the repasse rules apply. The other delete rules run in afterDelete,
    // once the row is gone.
    aplicarValidacoesRepasse(cache);
  }

  @Override
  public void afterDelete(PersistenceEvent event) throws Exception {
    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
      return;
    }

    LocalCachedInfo cache;
    // Any failure below, including the specific TIM_ errors, is caught as Throwable and rethrown
    // as TIM_E00156, carrying the last non-empty message found in the cause chain.
    try {
      cache = new LocalCachedInfo(event);

      // Accumulated rows (DTLORIGRENEG=S) skip this guard. Any other detail with DTLFINDESP set
      // cannot be deleted when the title's origin is in the AL-AV-FC list.
      if (!"S".equals(cache.getDetaVO().getProperty("DTLORIGRENEG"))) {
	if (cache.getDetaVO().getProperty("DTLFINDESP") != null && StringUtilsImob.safeContains("AL-AV-FC", cache.getFinVO().asString("TIMORIGEM"))) {
	  // SKError.registry receives the level, a TIM_ code and the exception, and its result is cast
	  // back to MGEModelException and thrown. Every rejection in this listener follows this
	  // pattern.
	  throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01004",
	      new MGEModelException("N\u00e3o \u00e9 poss\u00edvel excluir um detalhamento vinculado \u00e0 uma despesa. Cancele a despesa, clicando em \"A\u00e7\u00f5es\", \"Cancelar contas a pagar\", e tente novamente."));
	}
      }

      validarPosRepasse(cache);
      recalcularDetalhamentosDependentes(cache);
      recalcularFinanceirosDependentes(cache);
      // Each of these three screen checks reads the removal flag itself and only refuses when the
      // delete came from the rents-and-transfers screen.
      validarTelaRemoverTodos(cache);
      validarRemoverDtlTelaAlugueisRepasse(cache);
      validarTelaRemoverAcumulado(cache);
    } catch (Throwable e) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00156",
	  new MGEModelException(ExceptionNavigator.getLastNotEmptyMessage(e), e));
    }
  }

  /**
   * Impede remover pela tela de alugu\u00e9is e repasses detalhamentos acumulados (DTLORIGRENEG=S) que n\u00e3o sejam de imposto de renda nem de taxa de administra\u00e7\u00e3o.
   * 
   * @param cache
   * @throws Exception
   */
  private void validarTelaRemoverAcumulado(LocalCachedInfo cache) throws Exception {
    DynamicVO detalhamentoVO = cache.getDetaVO();
    // Removal uses its own session flag, separate from the insert/update flag that afterInsert and
    // afterUpdate read.
    boolean origemTelaAlugueisRepasses = Boolean.parseBoolean((String) JapeSession.getProperty("br.com.meldaria.timimob.removendo.da.tela.alugueiserepasses", "false"));

    BigDecimal paramHistIRRF = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlirrf");
    BigDecimal paramHistAdm = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhtdtltad");
    BigDecimal historico = detalhamentoVO.asBigDecimalOrZero("DTLHISTORICO");

    // IRRF and fee-history details are never blocked here. Example: a detail whose history equals
    // timhtdtltad passes even with DTLORIGRENEG=S and the screen flag on. Any other history fails
    // only when both of those hold.
    if ((historico.compareTo(paramHistAdm) != 0) && (historico.compareTo(paramHistIRRF) != 0)) {
      if (origemTelaAlugueisRepasses && "S".equals(detalhamentoVO.getProperty("DTLORIGRENEG"))) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01005",
	    new MGEModelException(String.format("N\u00e3o \u00e9 permitido remover da parcela %s detalhamento %s acumulado.", detalhamentoVO.getProperty("DTLPARCELA"), detalhamentoVO.getProperty("DTLCODIGO"))));
      }
    }

  }

  /**
   * Neste momento o sistema j\u00e1 deve ter validado se o usu\u00e1rio est\u00e1 incluindo um detalhamento na tela de alugueis e repasses.
   * 
   * @param cache
   * @throws Exception
   */
  private void validarInserirDtlTelaAlugueisRepasse(LocalCachedInfo cache) throws Exception {
    DynamicVO detalhamentoVO = cache.getDetaVO();
    String msgErroDtlComp = "N\u00e3o \u00e9 poss\u00edvel inserir uma compensa\u00e7\u00e3o manualmente.";
    String msgErroDtlRep = "N\u00e3o \u00e9 poss\u00edvel inserir detalhamento de repasse manualmente.";

    // Transfer-history details are refused whatever DTLNUACERTO holds.
    validarAcoesDtlRepasse(cache, msgErroDtlRep);

    // A detail carrying DTLNUACERTO skips the compensation check, so only compensations without
    // that value are refused on insert.
    if (detalhamentoVO.getProperty("DTLNUACERTO") != null) {
      return;
    }

    validarAcoesDtlCompens(cache, msgErroDtlComp);

  }

  /**
   * Neste momento o sistema j\u00e1 deve ter validado se o usu\u00e1rio est\u00e1 editando um detalhamento na tela de alugueis e repasses.
   * 
   * @param cache
   * @throws Exception
   */
  private void validarAlterarDtlTelaAlugueisRepasse(LocalCachedInfo cache) throws Exception {
    ModifingFields modFields = cache.getModFields();

    // An edit that touches none of these columns, for example one that only changes DTLCOMPLEMENTO
    // or DTLDHGERREPASSE, passes without the history checks.
    String camposProtegidos = new StringBuilder().append("DTLVALOR,DTLHISTORICO,DTLRECEBEDE,DTLREPASSAPARA,DTLDTVENCDESP,")
	.append("DTLDATAMOV,DTLPARCDESP,DTLORIGEM,DTLDTINIC,DTLDTFIM,DTLPARCEIRO,DTLCONTATO,DTLJUROSMULTA,")
	.append("DTLIRRF,DLTRECALCIRRF,DTLTAXAADM,DTLGARANTIDO,DTLORIGRENEG")
	.toString();
    if (!modFields.isModifingAny(camposProtegidos)) {
      return;
    }

    String msgErroDtlComp = "N\u00e3o \u00e9 poss\u00edvel alterar uma compensa\u00e7\u00e3o manualmente.";
    String msgErroDtlRep = "N\u00e3o \u00e9 poss\u00edvel alterar detalhamento de repasse manualmente.";

    /* Validar se est\u00e1 modificando um detalhamento de compensa\u00e7\u00e3o ou repasse. */
    validarAcoesDtlRepasse(cache, msgErroDtlRep);
    validarAcoesDtlCompens(cache, msgErroDtlComp);

  }

  /**
   * Valida a remo\u00e7\u00e3o de um detalhamento feita pela tela de alugueis e repasses.
   * 
   * @param cache
   * @throws Exception
   */
  private void validarRemoverDtlTelaAlugueisRepasse(LocalCachedInfo cache) throws Exception {
    WrapperVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();
    boolean origemTelaAlugueisRepasses = Boolean.parseBoolean((String) JapeSession.getProperty("br.com.meldaria.timimob.removendo.da.tela.alugueiserepasses", "false"));

    if (!origemTelaAlugueisRepasses) {
      return;
    }

    // A rent-history detail can only be refused when the title's origin is in the RP-RB-AL list.
    // There, a history equal to timhistdetlalug raises TIM_E01006 before the transfer and
    // compensation checks run.
    if (StringUtilsImob.safeContains("RP-RB-AL", finVO.asString("TIMORIGEM"))) {

      BigDecimal paramHistDtlAluguel = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug");

      if ((paramHistDtlAluguel.compareTo(detalhamentoVO.asBigDecimalOrZero("DTLHISTORICO")) == 0)) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01006",
	    new MGEModelException(String.format("N\u00e3o \u00e9 permitido remover detalhamento de aluguel da parcela %s.", detalhamentoVO.getProperty("DTLPARCELA"))));
      }

    }

    String msgErroDtlRep = "N\u00e3o \u00e9 poss\u00edvel remover manualmente detalhamentos de repasse. Para isso, clique em cancelar repasse.";
    String msgErroDtlComp = "N\u00e3o \u00e9 poss\u00edvel remover uma compensa\u00e7\u00e3o manualmente. Para isso, utilize a op\u00e7\u00e3o cancelar compensa\u00e7\u00e3o.";
    // The transfer check runs first, so its message wins if a history matches both kinds of
    // parameter.
    validarAcoesDtlRepasse(cache, msgErroDtlRep);
    validarAcoesDtlCompens(cache, msgErroDtlComp);

  }

  /**
   * Throws TIM_E00160 with the caller's text when DTLHISTORICO equals timhisdtlcomrep. Callers
   * pass wording for insert, update or remove.
   */
  private void validarAcoesDtlCompens(LocalCachedInfo cache, String msg) throws Exception {
    DynamicVO detalhamentoVO = cache.getDetaVO();
    BigDecimal paramtipoDtlcomp = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhisdtlcomrep");
    BigDecimal tipoDtl = detalhamentoVO.asBigDecimal("DTLHISTORICO");
    boolean ehHistDtlComp = paramtipoDtlcomp.compareTo(tipoDtl) == 0;
    if (ehHistDtlComp) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00160", new MGEModelException(msg));
    }
  }

  /**
   * Throws TIM_E00161 when the history equals either the owner-transfer parameter timhisdtlreppro
   * or the improvement parameter timhisdtlrepben. A null history is read as zero, so it only
   * matches a parameter whose value is zero.
   */
  private void validarAcoesDtlRepasse(LocalCachedInfo cache, String msg) throws Exception {
    DynamicVO detalhamentoVO = cache.getDetaVO();
    BigDecimal paramtipoDtlRepasseProp = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhisdtlreppro");
    BigDecimal paramtipoDtlRepasseBen = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhisdtlrepben");
    BigDecimal tipoDtl = detalhamentoVO.asBigDecimalOrZero("DTLHISTORICO");
    boolean ehHistRepProp = paramtipoDtlRepasseProp.compareTo(tipoDtl) == 0;
    boolean ehHistRepBen = paramtipoDtlRepasseBen.compareTo(tipoDtl) == 0;
    if (ehHistRepProp || ehHistRepBen) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00161", new MGEModelException(msg));
    }
  }

  /**
   * Notifica que n\u00e3o \u00e9 permitido remover todos os detalhamentos de uma parcela de aluguel pela tela de alugueis e repasses.
   * 
   * @param cache
   */
  private void validarTelaRemoverTodos(LocalCachedInfo cache) throws Exception {
    WrapperVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();

    if (!StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {
      return;
    }

    boolean origemTelaAlugueisRepasses = Boolean.parseBoolean((String) JapeSession.getProperty("br.com.meldaria.timimob.removendo.da.tela.alugueiserepasses", "false"));
    if (!origemTelaAlugueisRepasses) {
      return;
    }

    // This runs after the row is gone, so a count of zero means the removed detail was the last
    // one of its parcel.
    BigDecimal qtdDtls = Query.findBigDecimal("SELECT COUNT(*) FROM TIMDTL WHERE DTLPARCELA = ?", detalhamentoVO.getProperty("DTLPARCELA"));
    if (qtdDtls.compareTo(BigDecimal.ZERO) <= 0) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01007",
	  new MGEModelException(String.format("N\u00e3o \u00e9 permitido remover todos os detalhamentos de uma parcela %s.", detalhamentoVO.getProperty("DTLPARCELA"))));
    }

  }

  private boolean fazParteRepasse(LocalCachedInfo cache) throws Exception {
    DynamicVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();
    boolean fazParteRepasse = false;

    if (!StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {
      return fazParteRepasse;
    }

    // The parameter is a comma-separated list, and the split tolerates spaces around commas, so
    // "5, 7 ,9" yields 5, 7 and 9. A TreeSet of BigDecimal matches by compareTo, so 7 and 7.0
    // count as the same history.
    String[] paramHistPermitirAlterarAposRepasse = cache.requiredAsString("mge.tim", "br.com.meldaria.timimob.parametro.timaltaprep").trim().split("\\s*,\\s*");
    Set<BigDecimal> paramHistPermitirAlterarAposRepasseSet = new TreeSet<>();
    for (String param : paramHistPermitirAlterarAposRepasse) {
      paramHistPermitirAlterarAposRepasseSet.add(new BigDecimal(param));
    }

    BigDecimal paramHistRepProp = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhisdtlreppro");
    BigDecimal paramHistRepBen = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhisdtlrepben");

    /*
     * Se \u00e9 origem de repasse ou benfeitoria, nunca pode fazer parte do repasse. OU Se o hist\u00f3rico do detalhamento pode ser configurado em um par\u00e2metro que permite alterar detalhamentos
     * que fazem parte de repasse n\u00e3o impactando na soma de pagamentos feitos.
     */
    fazParteRepasse = !(paramHistRepProp.compareTo(detalhamentoVO.asBigDecimalOrZero("DTLHISTORICO")) == 0 || paramHistRepBen.compareTo(detalhamentoVO.asBigDecimalOrZero("DTLHISTORICO")) == 0
	|| paramHistPermitirAlterarAposRepasseSet.contains(detalhamentoVO.asBigDecimalOrZero("DTLHISTORICO")));

    // S\u00f3 faz parte do repasse se envolver o locador ou incidir IRRF ou taxa de administra\u00e7\u00e3o.
    fazParteRepasse = fazParteRepasse
	&& ("L".equals(detalhamentoVO.asString("DTLRECEBEDE")) || "L".equals(detalhamentoVO.asString("DTLREPASSAPARA")) || "S".equals(detalhamentoVO.asString("DTLIRRF"))
	    || "S".equals(detalhamentoVO.asString("DTLTAXAADM")) || "S".equals(detalhamentoVO.asString("DLTRECALCIRRF")));
    return fazParteRepasse;
  }

  /**
   * Repasse rules, split by event type. The type 0 branch refuses inclusions, type 4 refuses edits
   * to protected fields of repassed details, and type 2 refuses deletions. Titles outside the
   * AL-AV-FC list are never checked. The guaranteed and non-guaranteed rules apply only when
   * fazParteRepasse is true, but a detail with its own DTLDHGERREPASSE always blocks insert and
   * delete.
   */
  private void aplicarValidacoesRepasse(LocalCachedInfo cache) throws Exception {
    PersistenceEvent event = cache.getEvent();
    DynamicVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();
    if (!StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {
      return;
    }

    boolean fazParteRepasse = fazParteRepasse(cache);
    // This suffix goes on every message here, so the user can see NUFIN and DTLCODIGO.
    String pkDetaDescr = " Nro. \u00danico:" + finVO.getProperty("NUFIN") + ", Detalhamento:" + detalhamentoVO.getProperty("DTLCODIGO") + ".";

    if (event.getType() == 0) {

      if (detalhamentoVO.getProperty("DTLDHGERREPASSE") != null) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01013",
	    new MGEModelException("N\u00e3o \u00e9 permitido incluir detalhamento com data de gera\u00e7\u00e3o de repasse." + pkDetaDescr));
      }
      // A guaranteed detail that counts toward repasse is refused once the title has either a
      // partial or a full repasse timestamp. A non-guaranteed one is refused only once the full
      // repasse timestamp exists.
      if (fazParteRepasse && "S".equals(detalhamentoVO.asString("DTLGARANTIDO"))
	  && (finVO.getProperty("TIMDHGERREPPARCIAL") != null || finVO.getProperty("TIMDHGERREPASSE") != null)) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01014",
	    new MGEModelException("N\u00e3o \u00e9 permitido incluir detalhamento que incide no repasse garantido gerado." + pkDetaDescr));
      }
      if (fazParteRepasse && !"S".equals(detalhamentoVO.asString("DTLGARANTIDO")) && finVO.getProperty("TIMDHGERREPASSE") != null) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01015",
	    new MGEModelException("N\u00e3o \u00e9 permitido incluir detalhamento que incide no repasse gerado." + pkDetaDescr));
      }

    } else if (event.getType() == 4) {

      if (fazParteRepasse) {
	ModifingFields modFields = event.getModifingFields();
	String camposProtegidosAposRepasse =
	    new StringBuilder().append("DTLVALOR,DTLHISTORICO,DTLRECEBEDE,DTLREPASSAPARA,").append("DTLORIGEM,DTLDTINIC,DTLDTFIM,DTLPARCEIRO,DTLCONTATO,DTLJUROSMULTA,")
		.append("DTLIRRF,DLTRECALCIRRF,DTLTAXAADM,DTLGARANTIDO,DTLORIGRENEG").toString();

	// repasseRealizado reads the value being saved. The in-progress and cancelling flags cover the
	// two transitions of DTLDHGERREPASSE, so the updates that generate or cancel a repasse are not
	// treated as protected edits.
	boolean repasseRealizado = detalhamentoVO.getProperty("DTLDHGERREPASSE") != null;
	// Repasse sendo gerado: DTLDHGERREPASSE passa de nulo para preenchido.
	boolean repasseEmAndamento = modFields.isModifing("DTLDHGERREPASSE") && modFields.getOldValue("DTLDHGERREPASSE") == null;
	// Repasse sendo cancelado: DTLDHGERREPASSE passa para nulo.
	boolean repasseEmCancelamento = modFields.isModifing("DTLDHGERREPASSE") && modFields.getNewValue("DTLDHGERREPASSE") == null;
	// Alterando os campos protegidos ap\u00f3s algum repasse.
	boolean alterandoProtegidos = modFields.isModifingAny(camposProtegidosAposRepasse);

	// Example: a repassed detail whose DTLVALOR changes from 100 to 120, without touching
	// DTLDHGERREPASSE, fails with TIM_E01011. The message lists the labels of all protected
	// fields, built by MetaUtil.listFields.
	if (repasseRealizado && !repasseEmCancelamento && !repasseEmAndamento && alterandoProtegidos) {
	  String camposProtegidos = MetaUtil.listFields("TimDetalhamento", camposProtegidosAposRepasse.split("\\s*,\\s*"));
	  throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01011",
	      new MGEModelException("N\u00e3o \u00e9 permitido alterar os campos " + camposProtegidos + " de detalhamento repassado." + pkDetaDescr));
	}

	// This only checks a switch of DTLGARANTIDO to S during a partial guaranteed repasse (partial
	// timestamp set, full timestamp not set). permitirAlterarGarantiaDetalhamentoRepasse
	// separately refuses any DTLGARANTIDO change once either timestamp exists.
	if (!repasseRealizado && !repasseEmCancelamento && !repasseEmAndamento) {

	  boolean alterandoGarantia = modFields.isModifing("DTLGARANTIDO");
	  boolean tornandoGarantido = alterandoGarantia && "S".equals(detalhamentoVO.asString("DTLGARANTIDO"));
	  boolean houveRepasseGarantidoParcial = finVO.getProperty("TIMDHGERREPPARCIAL") != null && finVO.getProperty("TIMDHGERREPASSE") == null;
	  // N\u00e3o permite tornar um detalhamento garantido ap\u00f3s um repasse garantido parcial.
	  if (houveRepasseGarantidoParcial && tornandoGarantido) {
	    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01012",
		new MGEModelException("N\u00e3o \u00e9 permitido alterar detalhamento que incide no repasse garantido gerado." + pkDetaDescr));
	  }
	}
      }
    } else if (event.getType() == 2) {

      // In the delete branch, a detail with its own repasse timestamp can never be removed. The
      // next two rules mirror the insert branch, using their own codes.
      if (detalhamentoVO.getProperty("DTLDHGERREPASSE") != null) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01008", new MGEModelException("N\u00e3o \u00e9 permitido deletar detalhamento repassado." + pkDetaDescr));
      }

      if (fazParteRepasse && "S".equals(detalhamentoVO.asString("DTLGARANTIDO"))
	  && (finVO.getProperty("TIMDHGERREPPARCIAL") != null || finVO.getProperty("TIMDHGERREPASSE") != null)) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01009",
	    new MGEModelException("Este detalhamento n\u00e3o pode ser alterado ap\u00f3s o repasse garantido." + pkDetaDescr));
      }
      if (fazParteRepasse && !"S".equals(detalhamentoVO.asString("DTLGARANTIDO")) && finVO.getProperty("TIMDHGERREPASSE") != null) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01010", new MGEModelException("Este detalhamento n\u00e3o pode ser alterado ap\u00f3s o repasse." + pkDetaDescr));
      }
    }
  }

  /**
   * Caso o par\u00e2metro de repasse parcial esteja desabilitado, n\u00e3o ser\u00e1 poss\u00edvel utilizar o mesmo, com detalhamentos que n\u00e3o sejam garantidos.
   * 
   * @param cache
   * @throws Exception
   */
  private void permitirRepasseParcial(LocalCachedInfo cache) throws Exception {
    DynamicVO finVO = cache.getFinVO();
    DynamicVO vo = cache.getDetaVO();

    if (!StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {
      return;
    }

    // Only details that count toward repasse are restricted, and only non-guaranteed ones need
    // timperrepparc to be enabled.
    if (!fazParteRepasse(cache)) {
      return;
    }

    // Example: DTLGARANTIDO=N, timperrepparc false and a history that is neither transfer
    // parameter throws TIM_E01016. With DTLGARANTIDO=S or the parameter true, the method returns.
    boolean permiteRepParcial = cache.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timperrepparc");
    BigDecimal paramHistDetlRepasseProp = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhisdtlreppro");
    BigDecimal paramHistDetlRepasseBen = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhisdtlrepben");
    // Se for um detalhamento garantido ou se permite repasse parcial continua se n\u00e3o for passa fora.
    if (!("S".equals(vo.asString("DTLGARANTIDO")) || permiteRepParcial)) {
      // Detalhamentos de repasse ao propriet\u00e1rio ou de benfeitoria n\u00e3o s\u00e3o barrados.
      if (!(vo.asBigDecimal("DTLHISTORICO").compareTo(paramHistDetlRepasseProp) == 0 || vo.asBigDecimal("DTLHISTORICO").compareTo(paramHistDetlRepasseBen) == 0)) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01016",
	    new MGEModelException("N\u00e3o \u00e9 poss\u00edvel usar detalhamentos sem garantia com o repasse parcial desabilitado. Habilite o par\u00e2metro TIMPERREPPARC e tente novamente."));
      }
    }
  }

  /**
   * N\u00e3o permite salvar, alterar ou remover detalhamentos de loca\u00e7\u00f5es n\u00e3o garantidas ap\u00f3s a gera\u00e7\u00e3o de repasse.
   */
  private void validarPosRepasse(LocalCachedInfo cache) throws Exception {
    EntityFacadeW dwf = cache.getDWF();
    DynamicVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();

    // This applies only to titles whose origin is exactly AL, unlike the AL-AV-FC list used
    // elsewhere, and only after the full repasse timestamp exists. It runs after insert, update
    // and delete, so it judges the row as it was saved.
    if (finVO.asTimestamp("TIMDHGERREPASSE") == null || !"AL".equals(finVO.asString("TIMORIGEM"))) {
      return;
    }

    boolean paramImpedeAltAtlPosRep = cache.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timaltdtlposrep");
    if (!paramImpedeAltAtlPosRep) {
      return;
    }

    // The guarantee is read from the lease found through the title's TIMCONTRATOLOC, not from the
    // detail's own DTLGARANTIDO.
    DynamicVO contratoLocacaoVO = dwf.findEntityByPrimaryKey("TimLocacao", finVO.asBigDecimal("TIMCONTRATOLOC"));
    BigDecimal historico = detalhamentoVO.asBigDecimal("DTLHISTORICO");
    BigDecimal paramHistMulta = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistmultaloc");
    BigDecimal paramHistJuros = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistjurosloc");
    BigDecimal paramHistCorrMonet = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistcormoloc");

    // A non-guaranteed lease refuses every change. A guaranteed one accepts only the fine,
    // interest and monetary-correction histories. Example: a rent-history detail on a guaranteed
    // lease throws TIM_E01017.
    if (!"S".equals(contratoLocacaoVO.asString("LOCGARANTIDO"))) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01018",
	  new MGEModelException("N\u00e3o \u00e9 poss\u00edvel inserir, alterar ou remover detalhamentos de parcelas com repasse gerado. NUFIN: " + finVO.asBigDecimal("NUFIN")));
    } else if ((historico.compareTo(paramHistMulta) != 0) && (historico.compareTo(paramHistJuros) != 0) && (historico.compareTo(paramHistCorrMonet) != 0)) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01017",
	  new MGEModelException("S\u00f3 \u00e9 poss\u00edvel inserir, alterar ou remover detalhamentos de juros e multa para alugu\u00e9is garantidos com repasse gerado. NUFIN: " + finVO.asBigDecimal("NUFIN")));
    }
  }

  /**
   * Se a parcela j\u00e1 foi repassada e o detalhamento ainda n\u00e3o, sua garantia deve ser desativada.
   */
  private void ajustarGarantido(LocalCachedInfo cache) throws Exception {
    DynamicVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();

    // A detail with its own repasse timestamp keeps its flag. Otherwise, any full or partial
    // repasse on the title forces DTLGARANTIDO to N. Example: a title with TIMDHGERREPPARCIAL set
    // and a new detail marked S without DTLDHGERREPASSE is saved as N.
    boolean jaFoiRepassado = detalhamentoVO.asTimestamp("DTLDHGERREPASSE") != null;

    if (!jaFoiRepassado) {
      boolean descontado = finVO.asTimestamp("TIMDHGERREPASSE") != null || finVO.asTimestamp("TIMDHGERREPPARCIAL") != null;
      if (descontado) {
	detalhamentoVO.setProperty("DTLGARANTIDO", "N");
      }
    }
  }

  private void validarDetalhamento(LocalCachedInfo cache) throws Exception {
    DynamicVO detalhamentoVO = cache.getDetaVO();

    if (detalhamentoVO.asBigDecimal("DTLCONTRATOLOC") == null) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01019",
	  new MGEModelException("Somente parcelas vinculadas a um contrato de loca\u00e7\u00e3o podem possuir detalhamentos"));
    }

    if ("S".equals(detalhamentoVO.asString("DTLTAXAADM")) && (!"L".equals(detalhamentoVO.asString("DTLRECEBEDE")) && !"L".equals(detalhamentoVO.asString("DTLREPASSAPARA")))) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01020",
	  new MGEModelException("Detalhamentos que n\u00e3o envolvam o locador n\u00e3o podem possuir taxa de administra\u00e7\u00e3o."));
    }

    if (detalhamentoVO.asString("DTLREPASSAPARA").equals(detalhamentoVO.asString("DTLRECEBEDE"))) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01021",
	  new MGEModelException("O valor do campo 'Recebe de' n\u00e3o pode ser igual ao valor do campo 'Repassa para'."));
    }

    BigDecimal paramHistDetlAluguel = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug");

    if (detalhamentoVO.asBigDecimal("DTLHISTORICO").compareTo(paramHistDetlAluguel) == 0) {
      if (detalhamentoVO.asTimestamp("DTLDTINIC") == null) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01022",
	    new MGEModelException("O campo 'Dt. In\u00edcio Per\u00edodo' \u00e9 obrigat\u00f3rio em detalhamentos de tipo 'Aluguel'."));
      }
      if (detalhamentoVO.asTimestamp("DTLDTFIM") == null) {
	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01023",
	    new MGEModelException("O campo 'Dt. Fim Per\u00edodo' \u00e9 obrigat\u00f3rio em detalhamentos de tipo 'Aluguel'."));
      }
    }
  }

  /**
   * When any of lease, negotiation or origin is missing, all three are overwritten from the title
   * together. Rent-history details with origin AL then get their proportional value and period
   * complement, and every call stamps the change date and user. It returns the cached VO itself,
   * and the callers here ignore that value.
   */
  private DynamicVO ajustarDetalhamentoAluguel(LocalCachedInfo cache) throws Exception {
    DynamicVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();

    // Event types 0 and 1 both count as inserting here. Any other type takes the update branch,
    // which looks at modified fields.
    boolean isInserting = cache.getEvent().getType() == 0 || cache.getEvent().getType() == 1;
    if (detalhamentoVO.asBigDecimal("DTLCONTRATOLOC") == null || detalhamentoVO.asBigDecimal("DTLNEGOCIACAO") == null || detalhamentoVO.asString("DTLORIGEM") == null) {
      detalhamentoVO.setProperty("DTLCONTRATOLOC", finVO.getProperty("TIMCONTRATOLOC"));
      detalhamentoVO.setProperty("DTLNEGOCIACAO", finVO.getProperty("TIMNEGOCIACAO"));
      detalhamentoVO.setProperty("DTLORIGEM", finVO.getProperty("TIMORIGEM"));
    }

    if ("AL".equals(detalhamentoVO.asString("DTLORIGEM")) && ehTipoHistAluguel(cache, detalhamentoVO)) {
      if (isInserting) {
	if ("S".equals(detalhamentoVO.asString("DTLPROPORCIONAL"))) {
	  // The proportional value is computed by DetalhamentoHelper.calculoProporcional and rounded
	  // to two decimals before it replaces DTLVALOR.
	  detalhamentoVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(calculaValorProporcional(detalhamentoVO), 2));
	}

	// On insert, a complement typed by the user is kept, and an empty one counts as missing. On
	// update, it is rewritten whenever the period, DTLREAJUSTE or DTLORIGRENEG changes, which
	// replaces any manual text.
	if ((StringUtils.getEmptyAsNull(detalhamentoVO.asString("DTLCOMPLEMENTO")) == null)) {
	  detalhamentoVO.setProperty("DTLCOMPLEMENTO", DetalhamentoHelper.getComplementoPeriodo(detalhamentoVO));
	}
      } else if (cache.getModFields().isModifingAny("DTLDTINIC,DTLDTFIM,DTLREAJUSTE,DTLORIGRENEG")) {
	detalhamentoVO.setProperty("DTLCOMPLEMENTO", DetalhamentoHelper.getComplementoPeriodo(detalhamentoVO));
      }
    }

    // The audit columns are set on every insert and update that reaches this step, including rows
    // whose other values did not change.
    detalhamentoVO.setProperty("DTLDATAALTERACAO", TimeUtils.getNow());
    detalhamentoVO.setProperty("DTLUSUARIOALT", AuthenticationInfo.getCurrent().getUserID());

    return detalhamentoVO;

  }

  /**
   * Delegates to DetalhamentoHelper.calculoProporcional. The caller rounds the result to two
   * decimals.
   */
  private BigDecimal calculaValorProporcional(DynamicVO detalhamentoVO) throws Exception {
    return DetalhamentoHelper.calculoProporcional(detalhamentoVO);
  }

  /**
   * Recalcula os detalhamentos de imposto de renda e de taxa de administra\u00e7\u00e3o da parcela de aluguel quando o detalhamento alterado incide sobre eles.
   * 
   * @param cache
   * @throws Exception
   */
  private void recalcularDetalhamentosDependentes(LocalCachedInfo cache) throws Exception {
    DynamicVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();
    ModifingFields modFields = cache.getModFields();

    if (!StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {
      return;
    }

    // IRRF details of the whole title are recalculated when a non-IRRF detail with DTLIRRF=S is
    // saved without a modified-field set, when DTLIRRF toggles, or when an IRRF-bearing detail
    // changes its value, parties or history. Writing the IRRF detail itself never starts a
    // recalculation.
    BigDecimal paramHistDetlIRRF = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlirrf");
    /*
     * E n\u00e3o for o IRRF.
     */
    if (detalhamentoVO.asBigDecimal("DTLHISTORICO").compareTo(paramHistDetlIRRF) != 0) {
      // A null modFields is handled as a whole-row write, so the flag alone decides.
      if (modFields == null && "S".equals(detalhamentoVO.asString("DTLIRRF"))) {
	DetalhamentoHelper.recalculaIRRFs(finVO);
      } else if (modFields != null) {
	if (modFields.isModifing("DTLIRRF")) {
	  DetalhamentoHelper.recalculaIRRFs(finVO);
	} else if ("S".equals(detalhamentoVO.asString("DTLIRRF"))
	    && modFields.isModifingAny("DTLVALOR,DTLRECEBEDE,DTLREPASSAPARA,DTLHISTORICO")) {
	  DetalhamentoHelper.recalculaIRRFs(finVO);
	}
      }
    }

    BigDecimal histTaxaAdm = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhtdtltad");
    // Fees are recalculated only when the title's TIMTXADMGERALU is S, and never for the fee
    // detail itself. DTLGARANTIDO is a trigger here, though not for IRRF.
    if ("S".equals(finVO.asString("TIMTXADMGERALU")) && detalhamentoVO.asBigDecimal("DTLHISTORICO").compareTo(histTaxaAdm) != 0) {
      TaxaAdministracaoHelper taxaAdmHelper = new TaxaAdministracaoHelper();

      if (modFields == null && "S".equals(detalhamentoVO.asString("DTLTAXAADM"))) {
	taxaAdmHelper.atualizarTaxas(finVO);
      } else if (modFields != null) {
	if (modFields.isModifing("DTLTAXAADM")) {
	  taxaAdmHelper.atualizarTaxas(finVO);
	} else if ("S".equals(detalhamentoVO.asString("DTLTAXAADM"))
	    && modFields.isModifingAny("DTLGARANTIDO,DTLVALOR,DTLRECEBEDE,DTLREPASSAPARA,DTLHISTORICO")) {
	  taxaAdmHelper.atualizarTaxas(finVO);
	}
      }
    }

  }

  /**
   * Ajusta o valor de desdobramento, os valores embutidos e o tipo de lan\u00e7amento do t\u00edtulo conforme o valor dos detalhamentos vinculados a parcela.
   * 
   * @param cache
   * @throws Exception
   */
  private void recalculaParcelaAluguel(LocalCachedInfo cache) throws Exception {
    WrapperVO aluguelVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();

    // A title whose RECDESP is zero is left untouched. Otherwise it takes the VIMALU totals for
    // this parcel.
    if (aluguelVO.asInt("RECDESP") == 0) {
      return;
    }

    Map<String, Object> paramsByName = new HashMap<>();
    paramsByName.put("NUFIN", detalhamentoVO.getProperty("DTLPARCELA"));

    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT  ");
    sql.append(" \tVLRDESDOB, ");
    sql.append(" \tVLRJUROEMBUT, ");
    sql.append(" \tVLRMULTAEMBUT, ");
    sql.append(" \tVLRDESCEMBUT, ");
    sql.append(" \tSOMAADM ");
    sql.append(" FROM VIMALU ");
    sql.append(" WHERE DTLPARCELA = :NUFIN ");

    ResultSetVisitor rset = NativeQuery.executeByColName(sql.toString(), paramsByName);
    // If the view returns no row, the title is not changed.
    if (rset.getRows().size() > 0) {
      // The sign of the view's VLRDESDOB becomes RECDESP, and its absolute value becomes the
      // amount. Example: -150.00 gives VLRDESDOB 150.00 and RECDESP -1, while 150.00 gives RECDESP
      // 1.
      BigDecimal vlrDesdob = ((BigDecimal) rset.getFirstValue("VLRDESDOB")).abs();
      BigDecimal recDesp = ((BigDecimal) rset.getFirstValue("VLRDESDOB")).compareTo(BigDecimal.ZERO) < 0 ? new BigDecimal(-1) : BigDecimal.ONE;
      BigDecimal vlrTxAdm = (BigDecimal) rset.getFirstValue("SOMAADM");

      // compareTo == -1 is a strict less-than. Example: net 150.00 against fees of 200.00 throws
      // TIM_E01024 when timvaldescparc is on, unless the AlugueisNegociacaoHelper.gerar session
      // flag is set. With the parameter off, the title is still rewritten with 150.00.
      if (vlrDesdob.compareTo(vlrTxAdm) == -1) {
	Boolean paramValDescParc = cache.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timvaldescparc");
	Boolean gerandoAluguel = JapeSession.getPropertyAsBoolean("AlugueisNegociacaoHelper.gerar", false);
	if (paramValDescParc && !gerandoAluguel) {
	  throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01024", new MGEModelException("O valor desdobramento(R$ " + new DecimalFormat("#,##0.00;-#,##0.00").format(vlrDesdob)
	      + ") da parcela (" + detalhamentoVO.asBigDecimal("DTLPARCELA") + ") n\u00e3o pode ser menor que o valor a ser repassado para a administradora(R$ "
	      + new DecimalFormat("#,##0.00;-#,##0.00").format(vlrTxAdm) + ")"));
	}
      }

      // The paid-title validation flag is switched off only around this persist. It is restored to
      // its prior value in finally, even when the persist throws.
      boolean validTitBaixados = JapeSession.getPropertyAsBoolean("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
      try {
	JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
	aluguelVO.setProperty("RECDESP", recDesp);
	aluguelVO.setProperty("VLRDESDOB", NumberUtil.round(vlrDesdob));
	aluguelVO.setProperty("VLRMULTAEMBUT", NumberUtil.round((BigDecimal) rset.getFirstValue("VLRMULTAEMBUT")));
	aluguelVO.setProperty("VLRJUROEMBUT", NumberUtil.round((BigDecimal) rset.getFirstValue("VLRJUROEMBUT")));
	aluguelVO.setProperty("VLRDESCEMBUT", NumberUtil.round((BigDecimal) rset.getFirstValue("VLRDESCEMBUT")));
	aluguelVO.persist();
      } finally {
	JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", validTitBaixados);
      }
    }
  }

  /**
   * For transfer titles, sums the parcel's details through
   * DetalhamentoHelper.calcularVlrLiquidoRepasse and sets the title's amount, sign, operation type
   * and DESDOBDUPL. Example: net -80.40 gives VLRDESDOB 80.40, RECDESP 1, DESDOBDUPL ZZ and
   * operation timtoprepreccom. Net 80.40 gives RECDESP -1, operation timtoprep, and clears
   * DESDOBDUPL if it held ZZ.
   */
  private void recalculaParcelaRepasse(LocalCachedInfo cache) throws Exception {
    EntityFacadeW dwf = cache.getDWF();
    WrapperVO repasseVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();

    if (repasseVO.asInt("RECDESP") == 0) {
      return;
    }

    // This runs after the write, so the collection already reflects the insert, update or delete
    // just made.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    Collection<DynamicVO> detaColl = (Collection<DynamicVO>) (Collection) dwf.findByFinder("TimDetalhamento", "DTLPARCELA = ?", detalhamentoVO.asBigDecimal("DTLPARCELA"));
    BigDecimal vlrDesdob = DetalhamentoHelper.calcularVlrLiquidoRepasse(detaColl);

    BigDecimal paramTopRep = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timtoprep");
    BigDecimal paramTopRepRecCom = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timtoprepreccom");
    if (vlrDesdob.compareTo(BigDecimal.ZERO) == -1) {
      // The operation type is switched only when it differs. DHTIPOPER is copied from the first
      // TipoOperacao row with that code, and an empty result becomes TIM_E01026.
      if (repasseVO.asBigDecimal("CODTIPOPER").compareTo(paramTopRepRecCom) != 0) {

	DynamicVO paramTopRepRecComVO = null;
	Collection<WrapperVO> VOList = dwf.findByFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", paramTopRepRecCom));
	try {
	  paramTopRepRecComVO = (DynamicVO) VOList.iterator().next();

	  repasseVO.setProperty("CODTIPOPER", paramTopRepRecCom);
	  repasseVO.setProperty("DHTIPOPER", paramTopRepRecComVO.asTimestamp("DHALTER"));
	} catch (NoSuchElementException e) {
	  throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01026",
	      new MGEModelException("A TOP (" + paramTopRepRecCom + ") vinculada ao par\u00e2metro TIMTOPREPRECCOM n\u00e3o existe."));
	}
      }
      repasseVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob.abs(), 2));
      repasseVO.setProperty("RECDESP", BigDecimal.ONE);
      repasseVO.setProperty("DESDOBDUPL", "ZZ");
    } else {
      // Zero net falls into this branch, so a title whose details cancel out is saved with RECDESP
      // -1 and the timtoprep operation.
      if (repasseVO.asBigDecimal("CODTIPOPER").compareTo(paramTopRep) != 0) {

	DynamicVO paramTopRepVO = null;
	Collection<WrapperVO> VOList = dwf.findByFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", paramTopRep));
	try {
	  paramTopRepVO = (DynamicVO) VOList.iterator().next();

	  repasseVO.setProperty("CODTIPOPER", paramTopRep);
	  repasseVO.setProperty("DHTIPOPER", paramTopRepVO.asTimestamp("DHALTER"));
	} catch (NoSuchElementException e) {
	  throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01025",
	      new MGEModelException("A TOP (" + paramTopRep + ") vinculada ao par\u00e2metro TIMTOPREP n\u00e3o existe."));
	}
      }
      repasseVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob, 2));
      repasseVO.setProperty("RECDESP", new BigDecimal("-1"));
      // Only the value ZZ is cleared. Any other DESDOBDUPL stays as it was.
      if ("ZZ".equals(repasseVO.asString("DESDOBDUPL"))) {
	repasseVO.setProperty("DESDOBDUPL", "");
      }
    }

    repasseVO.persist();
  }

  private void recalcularFinanceirosDependentes(LocalCachedInfo cache) throws Exception {
    WrapperVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();
    ModifingFields modFields = cache.getModFields();

    if (StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {

      boolean antigoRecebEhInq = false;
      boolean antigoRepassEhInq = false;

      if (modFields != null) {// modificando
	antigoRecebEhInq = "I".equals(modFields.getOldValue("DTLRECEBEDE"));
	antigoRepassEhInq = "I".equals(modFields.getOldValue("DTLREPASSAPARA"));
      }

      if ("I".equals(detalhamentoVO.asString("DTLRECEBEDE")) || "I".equals(detalhamentoVO.asString("DTLREPASSAPARA")) || antigoRecebEhInq || antigoRepassEhInq) {
	recalculaParcelaAluguel(cache);
      }
    } else if (StringUtilsImob.safeContains("RP-RB", finVO.asString("TIMORIGEM"))) {

      boolean antigoRecebEhLoc = false;
      boolean antigoRepassEhLoc = false;

      if (modFields != null) {// modificando
	antigoRecebEhLoc = "L".equals(modFields.getOldValue("DTLRECEBEDE"));
	antigoRepassEhLoc = "L".equals(modFields.getOldValue("DTLREPASSAPARA"));
      }
      if ("L".equals(detalhamentoVO.asString("DTLRECEBEDE")) || "L".equals(detalhamentoVO.asString("DTLREPASSAPARA")) || antigoRecebEhLoc || antigoRepassEhLoc) {
	recalculaParcelaRepasse(cache);
      }
    }
  }

  /**
   * Refuses any DTLGARANTIDO change on AL-AV-FC titles once either repasse timestamp is set,
   * including for details not yet repassed. It calls isModifing without a null check, so it relies
   * on the update path supplying the modified fields.
   */
  private void permitirAlterarGarantiaDetalhamentoRepasse(LocalCachedInfo cache) throws Exception {
    ModifingFields modFields = cache.getModFields();
    DynamicVO finVO = cache.getFinVO();

    if (StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {
      if (modFields.isModifing("DTLGARANTIDO")) {
	if (finVO.getProperty("TIMDHGERREPASSE") != null || finVO.getProperty("TIMDHGERREPPARCIAL") != null) {
	  throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01027",
	      new MGEModelException("N\u00e3o \u00e9 poss\u00edvel alterar a garantia de um detalhamento repassado."));
	}
      }
    }
  }

  /**
   * A null history returns false rather than failing in compareTo.
   */
  private boolean ehTipoHistAluguel(LocalCachedInfo cache, DynamicVO detalhamentoVO) throws Exception {
    final BigDecimal tipoDtlAluguel = cache.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug");

    return detalhamentoVO.getProperty("DTLHISTORICO") != null && tipoDtlAluguel.compareTo(detalhamentoVO.asBigDecimal("DTLHISTORICO")) == 0;
  }

  /**
   * N\u00e3o permite alterar campos que impactam a despesa vinculada ao detalhamento.
   * 
   * @param cache
   * @throws Exception
   */
  private void permitirAlterarCamposFinDespesa(LocalCachedInfo cache) throws Exception {
    DynamicVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();
    ModifingFields modFields = cache.getModFields();

    if (!StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {
      return;
    }

    if (modFields == null) {
      /*
       * Valida\u00e7\u00e3o n\u00e3o necess\u00e1ria pois somente durante a altera\u00e7\u00e3o ou remo\u00e7\u00e3o o usu\u00e1rio poder\u00e1 alterar ou remover campos.
       */
      return;
    }

    // Once DTLFINDESP links an expense, only payer and payee are locked. Other changes reach the
    // expense through atualizarFinanceiroDespesa in afterUpdate.
    String camposProtegidosPosDespesa = new StringBuilder().append("DTLRECEBEDE,DTLREPASSAPARA").toString();
    boolean alterandoProtegidos = modFields.isModifingAny(camposProtegidosPosDespesa);
    boolean tentativaInterferirCamposLandDespesa = alterandoProtegidos && detalhamentoVO.getProperty("DTLFINDESP") != null;

    if (tentativaInterferirCamposLandDespesa) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01028", new MGEModelException("N\u00e3o \u00e9 poss\u00edvel alterar os campos "
	  + MetaUtil.listFields("TimDetalhamento", new String[] { "DTLRECEBEDE", "DTLREPASSAPARA" }) + " para detalhamentos vinculados \u00e0 uma despesa."));
    }
  }

  /**
   * Insere uma despesa vinculada ao detalhamento quando ele repassa para a administradora e seu hist\u00f3rico gera despesa.
   * 
   * @throws Exception
   */
  private void incluirFinanceiroDespesa(LocalCachedInfo cache, WrapperVO detalhamentoVO) throws Exception {
    WrapperVO finVO = cache.getFinVO();

    // An expense is created only for non-accumulated details on AL-AV-FC titles whose payee is A,
    // whose history has HCBGERADESP=S, and only while DTLFINDESP is still empty.
    boolean ehAluguel = StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"));
    boolean ehOrigemAcumulo = "S".equals(detalhamentoVO.asString("DTLORIGRENEG"));
    if (!ehAluguel || ehOrigemAcumulo) {
      return;
    }
    WrapperVO tipoDtlVO = cache.getHistVO();
    if ("A".equals(detalhamentoVO.asString("DTLREPASSAPARA")) && "S".equals(tipoDtlVO.asString("HCBGERADESP")) && detalhamentoVO.getProperty("DTLFINDESP") == null) {
      DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();
      despHelper.incluirFinDespesaAluguel(finVO, detalhamentoVO);
    }

  }

  /**
   * Atualiza o financeiro de despesa com base nos valores do detalhamento.
   * 
   * @param cache
   * @throws Exception
   */
  private void atualizarFinanceiroDespesa(LocalCachedInfo cache) throws Exception {
    DynamicVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();
    ModifingFields modFields = cache.getModFields();

    if (!StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {
      return;
    }

    // An update needs both a linked expense and a modified-field set. The helper receives those
    // changes to apply to the expense.
    if (!(detalhamentoVO.getProperty("DTLFINDESP") != null && modFields != null)) {
      return;
    }

    DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();

    despHelper.atualizarFinanceiroDespesa(detalhamentoVO, modFields);
  }

  /**
   * Valida se os campos DTLPARCDESP e DTLDTVENCDESP foram configurados de acordo com a flag HCBGERADESP do hist\u00f3rico.
   * 
   * @param cache
   * @throws Exception
   */
  private void validarCamposParaDespesa(LocalCachedInfo cache) throws Exception {
    DynamicVO finVO = cache.getFinVO();
    DynamicVO detalhamentoVO = cache.getDetaVO();

    /*
     * A valida\u00e7\u00e3o s\u00f3 se aplica a detalhamentos atrelados a financeiros de aluguel.
     */
    if (!StringUtilsImob.safeContains("AL-AV-FC", finVO.asString("TIMORIGEM"))) {
      return;
    }

    // If both DTLPARCDESP and DTLDTVENCDESP are empty, the method returns without loading the
    // history. If either is filled, the history must have HCBGERADESP=S, or TIM_E00184 is thrown
    // naming both fields.
    if (!(detalhamentoVO.getProperty("DTLPARCDESP") != null || detalhamentoVO.getProperty("DTLDTVENCDESP") != null)) {
      return;
    }

    WrapperVO tipoDtlVO = cache.getHistVO();
    if (!"S".equals(tipoDtlVO.asString("HCBGERADESP"))) {
      StringBuilder msg = new StringBuilder();
      msg.append("N\u00e3o \u00e9 permitido informar os campos ").append(MetaUtil.listFields("TimDetalhamento", new String[] { "DTLPARCDESP", "DTLDTVENCDESP" }))
	  .append(" para detalhamentos que n\u00e3o geram despesa.");
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00184", new MGEModelException(msg.toString()));
    }
  }

}
