/*
 * Generates an EDI remittance file from a layout chosen in the service request. For each financial
 * record it can also fill in bank slip data and open, then close, a customer-service ticket (SAC)
 * built from a template. The constructor fixes the EDI kind (rental or land subdivision) and reads
 * two flags from the parameters. When ticket creation is on, it also loads the template ticket and
 * the history code that later detail lookups need. gerarEDI opens a session, reads the layout,
 * e-mails and typed parameters from the request XML, and passes them to GeracaoEDIHelper together
 * with a listeners object built from this instance. gerarBoleto loads one financial record,
 * computes its our-number, digitable line and barcode, optionally stamps the print date and
 * launches a ticket, then writes the record back.
 */
package br.com.meldaria.timimob.model.utils.edi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.boleto.BoletoHelper;
import br.com.meldaria.timimob.model.utils.boleto.TimBoletoHelper;
import br.com.meldaria.timimob.model.utils.sac.SACHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.jdom.Element;

/**
 * One instance serves a single EDI kind; the template ticket and history codes loaded in the
 * constructor are reused by every gerarBoleto call on it.
 */
public class GeraEDIHelper {

  /**
   * Facade shared by all lookups and writes of this instance except the two detail searches, which
   * each create their own.
   */
  private EntityFacade dwf         = EntityFacadeFactoryW.newEntityFacade();
  /**
   * Read once in the constructor; when true, gerarBoleto stamps TIMDTIMPBOL with the current time.
   */
  boolean              setarDtImpBol;
  /**
   * When true, the constructor loads the template ticket and gerarBoleto launches a ticket for
   * each record.
   */
  boolean              gerarSac;
  /**
   * Parameter source for the mge.tim module; inside lancarSAC a local Element also named params
   * hides this field.
   */
  private MGEParameters    params      = new MGEParameters("mge.tim");
  /**
   * Template ticket whose fields lancarSAC copies; it is loaded only when gerarSac is true, which
   * is the same condition under which lancarSAC runs.
   */
  private DynamicVO    sacModVO;
  /**
   * History code matched against DTLHISTORICO in buscarDTL; set only for rental EDIs with tickets
   * enabled.
   */
  private BigDecimal   historicoAluguel;
  /**
   * History code matched against LDTHISTORICO in buscarLDT; set only for subdivision EDIs with
   * tickets enabled.
   */
  private BigDecimal   historicoLoteam;
  /**
   * Assigned after the template is loaded; the two prepare methods do not read it, but lancarSAC
   * uses it to pick which data filler runs.
   */
  private TipoEDI      tipoEDI;
  /**
   * Built from this instance and handed to GeracaoEDIHelper as both its SQL visitor and its
   * result-set wrapper.
   */
  private ResultSetListeners listeners;

  /**
   * Reads the whole text before deleting the session file, then creates a new file with the same
   * name and content type from the rewritten text, encoded with the platform default charset.
   * Callers must use the returned object, because the argument has been deleted.
   */
  public static SessionFile replacePontoDoArquivo(SessionFile file) throws Exception {
    String fileTxt = file.getString();
    // Each match of two digits, dot, two digits, dot, digits becomes slash-separated: 12.34.56
    // becomes 12/34/56. In 12.34.5678 the two-digit alternative is tried first, so only 12.34.56
    // is rewritten and the result is still 12/34/5678.
    fileTxt = fileTxt.replaceAll("(\\d{2})(\\.)(\\d{2})(\\.)(\\d{2}|\\d{4})", "$1/$3/$5");
    file.delete();
    return SessionFile.createSessionFile(file.getName(), file.getContentType(), fileTxt.getBytes());
  }

  /**
   * Same rewrite as the file overload, applied to an in-memory string.
   */
  public static String replacePontoDoArquivo(String fileTxt) throws Exception {
    fileTxt = fileTxt.replaceAll("(\\d{2})(\\.)(\\d{2})(\\.)(\\d{2}|\\d{4})", "$1/$3/$5");
    return fileTxt;
  }

  /**
   * Both flags are read before the kind is checked. Any kind other than LOCACAO or LOTEAMENTO,
   * null included, fails with TIM_E01196.
   */
  public GeraEDIHelper(TipoEDI tipoEdi) throws Exception {
    setarDtImpBol = params.requiredAsBoolean("br.com.meldaria.timimob.parametro.timsetdtimpbol");
    gerarSac = params.requiredAsBoolean("br.com.meldaria.timimob.parametro.timedigersac");

    if (!(TipoEDI.LOCACAO.equals(tipoEdi) || TipoEDI.LOTEAMENTO.equals(tipoEdi)))
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01196", new MGEModelException("É necessário informar o tipo de EDI que esta sendo gerado, Locação ou Loteamento."));

    // Template loading happens only with gerarSac on; otherwise sacModVO and the history codes
    // stay null.
    if (gerarSac && TipoEDI.LOCACAO.equals(tipoEdi))
      prepararSACsLocacao();
    else if (gerarSac && TipoEDI.LOTEAMENTO.equals(tipoEdi))
      prepararSACsLoteamento();

    this.tipoEDI = tipoEdi;
    // Created last, so the listeners receive an instance whose kind and template are already set.
    this.listeners = new ResultSetListeners(this);
  }

  /**
   * Delegates to gerarArquivoRemessa, so it returns null for batch layouts.
   */
  public File gerarEDI(ServiceContext ctx) throws Exception {
    return gerarArquivoRemessa(ctx);
  }

  /**
   * -1 marks an unset template code and fails with TIM_E01197. Otherwise the first ticket with
   * that code becomes the template, and an empty result fails with TIM_E01198.
   */
  private void prepararSACsLocacao() throws Exception {
    BigDecimal codSacMod = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timcodsacmod");
    if (codSacMod.compareTo(new BigDecimal("-1")) == 0) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01197",
          new MGEModelException("O parametro \"TIMCODSACMOD\" não foi configurado. Para prosseguir configure ele com o código de um SAC modelo para boletos polyprint."));
    }

    Collection<DynamicVO> list = dwf.findByDynamicFinderAsVO(new FinderWrapper("TimAtendimentoCliente", " SACCODIGO = ? ", codSacMod));
    if (list.size() == 0) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01198", new MGEModelException("O SAC modelo de código(" + codSacMod + ") não foi encontrado."));
    } else {
      sacModVO = list.iterator().next();
    }

    // The rental history code gets the same -1 check and fails with TIM_E01199.
    historicoAluguel = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhistdetlalug");
    if (historicoAluguel.compareTo(new BigDecimal("-1")) == 0) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01199", new MGEModelException("O parametro \"TIMHISTDETLALUG\" não foi configurado."));
    }

  }

  /**
   * On this path only an empty template lookup stops processing (TIM_E01200); both the template
   * code and the history code are used as configured.
   */
  private void prepararSACsLoteamento() throws Exception {
    BigDecimal codSacMod = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timcodsaclot");

    Collection<DynamicVO> list = dwf.findByDynamicFinderAsVO(new FinderWrapper("TimAtendimentoCliente", " SACCODIGO = ? ", codSacMod));
    if (list.size() == 0) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01200", new MGEModelException("O SAC modelo de código(" + codSacMod + ") não foi encontrado."));
    } else {
      sacModVO = list.iterator().next();
    }

    historicoLoteam = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhistmlot");
  }

  /**
   * Builds a new ticket from the template, lets the kind-specific filler persist it and set
   * SACCODIGO, then records a closed follow-up and concludes and closes the ticket. SACORIGEM and
   * SACOCORRENCIA are copied here but are overwritten by the filler.
   */
  private void lancarSAC(DynamicVO finVO) throws Exception {
    DynamicVO sacVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimAtendimentoCliente");
    copyProp("SACORIGCHAMADA", sacModVO, sacVO);
    copyProp("SACTIPO", sacModVO, sacVO);
    copyProp("SACORIGEM", sacModVO, sacVO);
    copyProp("SACTIPOHIST", sacModVO, sacVO);
    copyProp("SACESTAGIOFAC", sacModVO, sacVO);
    copyProp("SACEHOS", sacModVO, sacVO);
    copyProp("SACOCORRENCIA", sacModVO, sacVO);
    // The six service-order fields are copied only when the template itself is a service order
    // ('S').
    String ehOs = sacModVO.asString("SACEHOS");
    if ("S".equals(ehOs)) {
      copyProp("SACTIPOOS", sacModVO, sacVO);
      copyProp("SACCODPARCPREST", sacModVO, sacVO);
      copyProp("SACQUEMPAGA", sacModVO, sacVO);
      copyProp("SACESTAGIOOS", sacModVO, sacVO);
      copyProp("SACVALORSERVICO", sacModVO, sacVO);
      copyProp("SACCONTESTACAO", sacModVO, sacVO);
    }

    // The constructor admits only these two kinds, so one branch always runs and SACCODIGO is set
    // before it is read below.
    if (TipoEDI.LOCACAO.equals(tipoEDI))
      definirDadosLocacao(sacVO, finVO);
    else if (TipoEDI.LOTEAMENTO.equals(tipoEDI))
      definirDadosLoteam(sacVO, finVO);

    BigDecimal sacCodigo = sacVO.asBigDecimal("SACCODIGO");
    String ocorrencia = sacVO.asString("SACOCORRENCIA");

    // The same attribute set goes to both concluirSAC and fecharSAC. It carries the code assigned
    // on creation and the substituted occurrence text.
    Element params = new Element("params");
    params.setAttribute("sac", sacCodigo.toString());
    params.setAttribute("resultado", ocorrencia);
    params.setAttribute("comunicacao", "P");
    params.setAttribute("seAguardar", "N");
    params.setAttribute("comoConcluiu", "C");
    params.setAttribute("semSucesso", "-");
    params.setAttribute("comSucesso", "S");
    params.setAttribute("comReclamacao", "-");

    // The user comes from the current service context. The follow-up is written first, then the
    // ticket is concluded and only after that closed.
    BigDecimal usuario = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
    SACHelper.gravarAcompanhamentoFechado(sacCodigo, ocorrencia, ocorrencia, usuario);
    SACHelper.concluirSAC(params);
    SACHelper.fecharSAC(params);
  }

  /**
   * Links the ticket to the rental contract, the partner and the contract's property, and fills
   * the template placeholders. It then creates the entity and copies the generated SACCODIGO back
   * into sacVO for lancarSAC.
   */
  private void definirDadosLocacao(DynamicVO sacVO, DynamicVO finVO) throws Exception {
    BigDecimal locCodigo = finVO.asBigDecimal("TIMCONTRATOLOC");
    sacVO.setProperty("SACORIGEM", "CL");
    sacVO.setProperty("SACLOCACAO", locCodigo);
    sacVO.setProperty("SACPARCEIRO", finVO.asBigDecimal("CODPARC"));

    DynamicVO contratoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimLocacao", locCodigo);
    sacVO.setProperty("SACIMOVEL", contratoVO.asBigDecimal("LOCIMOVEL"));

    String ocorrencia = sacModVO.asString("SACOCORRENCIA");
    // The rental detail is optional; without one, @DTLCOMPLEMENTO gets a fixed notice and
    // @DTLVALOR becomes empty.
    DynamicVO detalhamento = buscarDTL(finVO.asBigDecimal("NUFIN"));

    // Textos livres podem conter '$' ou '\', por isso a substituicao e literal
    ocorrencia = ocorrencia.replaceAll("@NUFIN", String.valueOf(finVO.asBigDecimal("NUFIN")));
    // These placeholders contain no regex metacharacters, so they match literally. String.valueOf
    // turns a null NUFIN or NOSSONUM into the text null.
    ocorrencia = ocorrencia.replaceAll("@NOSSONUM", String.valueOf(finVO.asString("NOSSONUM")));
    ocorrencia = ocorrencia.replaceAll("@DTLCOMPLEMENTO", Matcher.quoteReplacement(detalhamento != null ? StringUtils.getNullAsEmpty(detalhamento.asString("DTLCOMPLEMENTO")) : " Não foi possivel encontrar um detalhamento de aluguel."));
    ocorrencia = ocorrencia.replaceAll("@DTLVALOR", detalhamento != null ? String.valueOf(detalhamento.asBigDecimal("DTLVALOR")) : "");
    ocorrencia = ocorrencia.replaceAll("@HISTORICO", Matcher.quoteReplacement(StringUtils.getNullAsEmpty(finVO.asString("HISTORICO"))));

    sacVO.setProperty("SACOCORRENCIA", ocorrencia);
    // The value object of the created entity carries the key assigned on creation.
    PersistentLocalEntity sacPLE = dwf.createEntity("TimAtendimentoCliente", (EntityVO) sacVO);
    sacVO.setProperty("SACCODIGO", ((DynamicVO) sacPLE.getValueObject()).asBigDecimal("SACCODIGO"));
  }

  /**
   * Same flow as the rental filler, but it links the subdivision reached through contract, lot and
   * subdivision instead of a property, and its placeholders use the LDT prefix.
   */
  private void definirDadosLoteam(DynamicVO sacVO, DynamicVO finVO) throws Exception {
    BigDecimal ltvCodigo = finVO.asBigDecimal("TIMCONTRATOLTV");
    sacVO.setProperty("SACORIGEM", "LO");
    DynamicVO contratoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", ltvCodigo);
    sacVO.setProperty("SACLOTEAMENTO", contratoVO.asDymamicVO("TimLote").asDymamicVO("TimLoteamento").asBigDecimal("LOTCODIGO"));
    sacVO.setProperty("SACPARCEIRO", finVO.asBigDecimal("CODPARC"));

    String ocorrencia = sacModVO.asString("SACOCORRENCIA");
    // Without a lot detail, @LDTCOMPLEMENTO gets a fixed notice and @LDTVALOR becomes empty.
    DynamicVO detalhamento = buscarLDT(finVO.asBigDecimal("NUFIN"));
    ocorrencia = ocorrencia.replaceAll("@NUFIN", String.valueOf(finVO.asBigDecimal("NUFIN")));
    ocorrencia = ocorrencia.replaceAll("@NOSSONUM", String.valueOf(finVO.asString("NOSSONUM")));
    ocorrencia = ocorrencia.replaceAll("@LDTCOMPLEMENTO", Matcher.quoteReplacement(detalhamento != null ? StringUtils.getNullAsEmpty(detalhamento.asString("LDTCOMPLEMENTO")) : " Não foi possivel encontrar um detalhamento de lote."));
    ocorrencia = ocorrencia.replaceAll("@LDTVALOR", detalhamento != null ? String.valueOf(detalhamento.asBigDecimal("LDTVALOR")) : "");
    ocorrencia = ocorrencia.replaceAll("@HISTORICO", Matcher.quoteReplacement(StringUtils.getNullAsEmpty(finVO.asString("HISTORICO"))));

    sacVO.setProperty("SACOCORRENCIA", ocorrencia);
    PersistentLocalEntity sacPLE = dwf.createEntity("TimAtendimentoCliente", (EntityVO) sacVO);
    sacVO.setProperty("SACCODIGO", ((DynamicVO) sacPLE.getValueObject()).asBigDecimal("SACCODIGO"));
  }

  /**
   * Finds the lot detail for this installment with the configured subdivision history code. If
   * several match it returns the first element of the collection, and if none match it returns
   * null.
   */
  private DynamicVO buscarLDT(BigDecimal nuFin) throws Exception {
    EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
    Collection<DynamicVO> detalhamentos = dwfFacade.findByDynamicFinderAsVO(
        new FinderWrapper("TimDetalhamentoLoteamento", " LDTPARCELA = ? AND LDTHISTORICO = ? ", new Object[] { nuFin, historicoLoteam }));
    if (detalhamentos.size() > 0)
      return detalhamentos.toArray(new DynamicVO[detalhamentos.size()])[0];
    return null;
  }

  /**
   * Rental counterpart of buscarLDT, keyed on DTLPARCELA and DTLHISTORICO with historicoAluguel.
   */
  private DynamicVO buscarDTL(BigDecimal nuFin) throws Exception {
    EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
    Collection<DynamicVO> detalhamentos = dwfFacade
        .findByDynamicFinderAsVO(new FinderWrapper("TimDetalhamento", " DTLPARCELA = ? AND DTLHISTORICO = ? ", new Object[] { nuFin, historicoAluguel }));
    if (detalhamentos.size() > 0)
      return detalhamentos.toArray(new DynamicVO[detalhamentos.size()])[0];
    return null;
  }

  /**
   * Copies the raw value from the template into the new ticket, null included.
   */
  private void copyProp(String propertyName, DynamicVO origemVO, DynamicVO destinoVO) throws Exception {
    destinoVO.setProperty(propertyName, origemVO.getProperty(propertyName));
  }

  /**
   * Every change is made on finVO and written by the single setValueObject at the end, so if
   * anything throws first, ticket creation included, the record's new values are not written.
   */
  void gerarBoleto(BigDecimal nuFin) throws Exception {
    PersistentLocalEntity finPLE = dwf.findEntityByPrimaryKey("Financeiro", nuFin);
    DynamicVO finVO = (DynamicVO) finPLE.getValueObject();

    TimBoletoHelper.validarImpressao(finVO);

    BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();

    infoBoleto.setContaBancariaVO(finVO.asDymamicVO("ContaBancaria"));
    infoBoleto.setFilaImpressaoVO(ImpressaoUtils.getFilaImpressao(dwf));
    infoBoleto.setFinVO(finVO);
    infoBoleto.setPersistentFinVO(finPLE);
    infoBoleto.setCodParc(finVO.asInt("CODPARC"));
    infoBoleto.setVlrTotBoleto(finVO.asBigDecimal("VLRDESDOB"));
    infoBoleto.setCalcularPelaNatureza(false);

    BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
    boleto.setCodContaUtilizada(finVO.asBigDecimal("CODCTABCOINT"));
    // An empty our-number is normalised to null, so the check below treats empty and missing
    // alike.
    boleto.setNossoNumero(StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")));
    boleto.setCodBarra(null);
    boleto.setLinhaDigitavel(null);

    // Only records with RECDESP 1 and no our-number get one computed; a record that already has
    // one keeps it.
    if (finVO.asInt("RECDESP") == 1 && StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")) == null) {
      BoletoHelper.preparaCalculoNossoNumero(boleto, infoBoleto);
      BoletoHelper.verificarContaBoleto(boleto, finVO);
      BoletoHelper.calcularNossoNumero(dwf, infoBoleto, boleto);
      finVO.setProperty("NOSSONUM", StringUtils.getEmptyAsNull(boleto.getNossoNumero()));
    }

    // Line and barcode are recalculated for every RECDESP 1 record. This happens after the
    // our-number step, so a newly computed number is used.
    if (finVO.asInt("RECDESP") == 1) {
      boleto = BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, boleto);
      finVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());
      finVO.setProperty("CODIGOBARRA", boleto.getCodBarra());
    }

    if (setarDtImpBol) {
      finVO.setProperty("TIMDTIMPBOL", TimeUtils.getNow());
    }

    // Runs after NOSSONUM is set on finVO, so the ticket's @NOSSONUM placeholder receives the new
    // value.
    if (gerarSac)
      lancarSAC(finVO);

    finPLE.setValueObject((EntityVO) finVO);
  }

  /**
   * Reads the request's param element, picks the layout, and either returns null for batch layouts
   * or builds the typed parameters and asks GeracaoEDIHelper for the file.
   */
  private File gerarArquivoRemessa(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();

      // Recupera os parametros
      Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
      // Recupera o codigo do layout
      BigDecimal codLayout = XMLUtils.getAttributeAsBigDecimal(element, "layout");
      // Recupera o(s) email(s)
      String strEmails = XMLUtils.getAttributeAsString(element, "strEmails");
      // Recupera os parametros do layout
      Element inputParamsElem = element.getChild("parametros");

      Map<BigDecimal, List<Object>> parametros = new HashMap<BigDecimal, List<Object>>();
      Map<BigDecimal, Map<String, Object>> parametrosPorNome = new HashMap<BigDecimal, Map<String, Object>>();

      GeracaoEDIHelper helper = new GeracaoEDIHelper();
      if (listeners != null) {
        helper.setResultSetVisitorSql(listeners);
        helper.setResultSetWrapper(listeners);
      }

      EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
      // The layout is fetched by the composite key ("C", layout code).
      DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", codLayout });

      String queryGeracaoEmLote = StringUtils.getEmptyAsNull(remessaOrigemVO.asString("CONSULTASQLLOTE"));
      // A filled batch query means batch generation, and the method returns null without building
      // parameters or a file.
      if (queryGeracaoEmLote != null) { // Se esta preenchido eh geracao em lote
        return null;
      }

      // Monta os parametros do layout
      montaParametros(inputParamsElem, parametros, parametrosPorNome);

      File arquivoGerado = helper.gerarArquivo(codLayout, strEmails, parametros, parametrosPorNome);

      // A null file is turned into an error whose message says the file was generated and
      // e-mailed, so this method returns null only on the batch path.
      if (arquivoGerado == null)
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00953", new MGEModelException("Arquivo gerado e enviado por E-mail."));

      return arquivoGerado;
    } finally {
      // Runs on every exit, including the batch return and exceptions.
      JapeSession.close(hnd);
    }
  }

  /**
   * Groups child values by their codigo attribute, keeping for each code a list in document order
   * and a name-to-value map. For example, children (5, A, 1), (5, B, 2), (5, A, 3) give the list
   * [1, 2, 3] and the map {A=3, B=2}, since a repeated name overwrites. Code -1 is skipped, and a
   * null element leaves both maps untouched.
   */
  private void montaParametros(Element parameters, Map<BigDecimal, List<Object>> parametros, Map<BigDecimal, Map<String, Object>> parametrosPorNome) throws Exception {
    if (parameters != null) {
      Iterator<Element> ite = parameters.getChildren().iterator();
      while (ite.hasNext()) {
        final Element param = ite.next();
        // Recupera o nro. unico
        final BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(param, "codigo");
        if (!codigo.equals(BigDecimalUtil.valueOf(-1L))) {
          // Cria/Recupera lista de parametros para o nro. unico
          List<Object> params = parametros.get(codigo);
          if (params == null) {
            params = new ArrayList<Object>();
            parametros.put(codigo, params);
          }

          // Obtem o valor de acordo com o tipo informado
          Object paramValue = getTypedValue(param);
          // Recupera o nome do parametro
          final String nome = XMLUtils.getAttributeAsString(param, "nome");
          // Armazena o valor do parametro
          params.add(paramValue);

          // Adiciona o parametro no map por nome
          Map<String, Object> paramsPorNome = parametrosPorNome.get(codigo);
          if (paramsPorNome == null) {
            paramsPorNome = new HashMap<String, Object>();
            parametrosPorNome.put(codigo, paramsPorNome);
          }

          paramsPorNome.put(nome, paramValue);
        }
      }
    }
  }

  private Object getTypedValue(Element param) {
    String tipo = XMLUtils.getAttributeAsString(param, "tipo");

    Object paramValue;
    if ("I-F".indexOf(tipo) > -1)
      paramValue = XMLUtils.getContentAsBigDecimal(param);
    else if ("D".equals(tipo))
      paramValue = XMLUtils.getContentAsTimeStamp(param);
    else
      paramValue = XMLUtils.getContentAsString(param);
    return paramValue;

  }

}
