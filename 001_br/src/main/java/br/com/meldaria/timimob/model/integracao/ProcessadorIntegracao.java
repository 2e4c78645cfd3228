/*
 * Runs one stored integration process, keyed by nupin, and writes its result as a JSON or XML file
 * in the repository. The process record and its linked source, filter, order, portal, collector,
 * translator and generator records are loaded once. processar builds SQL from them, runs it, and
 * passes the same row list through the optional collector and translator. The generator then turns
 * the rows into output through a Rhino script or an XML layout. createFile may rewrite the
 * generator's DIRNAME and FILENAME, and buildFilePath and buildFileURL read those names later, so
 * the file must be written before the last-run path and URL are stored.
 */
package br.com.meldaria.timimob.model.integracao;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ProcessadorIntegracao {

  private TransformerFactory transformerFactory;
  private DocumentBuilderFactory factory;
  private DocumentBuilder builder;
  private BigDecimal nupin;
  /**
   * Set when processar begins. It is stored as the last run time and is also used by createFile
   * for a blank file name, so createFile depends on processar having set it.
   */
  private Timestamp start;
  private EntityFacadeW dwf;
  private WrapperVO processoVO;
  private DynamicVO portalVO;
  private DynamicVO fonteVO;
  private DynamicVO filtroVO;
  private DynamicVO ordemVO;
  private DynamicVO coletorVO;
  private DynamicVO tradutorVO;
  private DynamicVO geradorVO;
  /**
   * Makes loadVOs read the records only once per instance, even though processar and
   * validarProcesso both call it.
   */
  private boolean vosLoaded;

  /**
   * Each instance gets its own facade; the DocumentBuilder built here is reused by
   * processarSaidaXML and parseFile.
   */
  public ProcessadorIntegracao(BigDecimal nupin) throws Exception {
    this.nupin = nupin;
    dwf = EntityFacadeW.newDWF();
    factory = DocumentBuilderFactory.newInstance();
    // o layout XML vem do cadastro; entidades e DTDs externos não são resolvidos
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    builder = factory.newDocumentBuilder();
    transformerFactory = TransformerFactory.newInstance();
  }

  /**
   * Only XML and JSO pass. Any other value, null included, raises the registered error TIM_E01637
   * with the field's label.
   */
  public void validarProcesso() throws Exception {
    loadVOs();
    String outputType = geradorVO.asString("OUTPUTTYPE");
    if (!"XML".equals(outputType) && !"JSO".equals(outputType))
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01637",
          new MGEModelException(
              String.format("Valor inválido informado para o campo %s.", MetaUtil.label("TimGeradorDados", "OUTPUTTYPE"))));
  }

  /**
   * A linked record that the process lacks comes back as null, and processar tests for that before
   * each optional step.
   */
  private void loadVOs() throws Exception {
    if (vosLoaded)
      return;
    processoVO = dwf.findByPK("TimProcessoIntegracao", nupin);
    portalVO = processoVO.asDymamicVO("TimPortalImoveis");
    fonteVO = processoVO.asDymamicVO("TimFonteDados");
    filtroVO = processoVO.asDymamicVO("TimFiltroDados");
    ordemVO = processoVO.asDymamicVO("TimOrdemDados");
    coletorVO = processoVO.asDymamicVO("TimColetorDados");
    tradutorVO = processoVO.asDymamicVO("TimTradutorDados");
    geradorVO = processoVO.asDymamicVO("TimGeradorDados");
    vosLoaded = true;
  }

  public Map<String, String> processar() throws Exception {

    start = TimeUtils.getNow();

    loadVOs();

    validarProcesso();

    // Starts from the source's base SELECT. When a portal is linked, two joins keep only rows
    // whose property (the CAMPOIMOVEL column expression) is in a plan of that portal; both values
    // go in as SQL text.
    StringBuilder sql = new StringBuilder(new String(fonteVO.asClob("SQLSELECT")));
    if (portalVO != null) {
      sql.append(" \n");
      sql.append("INNER JOIN TIMTPL PL ON PL.TPLPORTAL = " + portalVO.asBigDecimal("PORCODIGO"));
      sql.append(" \n");
      sql.append("INNER JOIN TIMTIP IP ON IP.TIPPLANO = PL.TPLCODIGO AND IP.TIPIMOVEL = " + fonteVO.asString("CAMPOIMOVEL"));
    }
    // Filter and order texts are appended verbatim, so they carry their own WHERE and ORDER BY
    // keywords, and the filter has to come before the order.
    if (filtroVO != null) {
      sql.append(" \n");
      sql.append(filtroVO.asClob("SQLWHERE"));
    }
    if (ordemVO != null) {
      sql.append(" \n");
      sql.append(ordemVO.asClob("SQLORDERBY"));
    }

    // This one list object then goes to the collector, the translator and the generator, in that
    // order.
    List<Map<String, Object>> rows = Query.execute(sql.toString()).getRows();

    if (coletorVO != null) {
      Class<?> clazzColetor = CustomModuleLoader.getClass(dwf.getDWF(), coletorVO.asBigDecimal("CODMODULO"), coletorVO.asString("CLASSNAME"));
      Coletor coletor = (Coletor) clazzColetor.newInstance();
      coletor.coletar(rows, fonteVO.asString("CAMPOIMOVEL"));
    }

    if (tradutorVO != null) {
      Class<?> clazzTradutor = CustomModuleLoader.getClass(dwf.getDWF(), tradutorVO.asBigDecimal("CODMODULO"), tradutorVO.asString("CLASSNAME"));
      Tradutor tradutor = (Tradutor) clazzTradutor.newInstance();
      tradutor.traduzir(rows);
    }

    String outputType = geradorVO.asString("OUTPUTTYPE");

    // validarProcesso has already rejected every other type, so exactly one branch runs.
    if ("JSO".equals(outputType))
      processarSaidaJSON(rows);
    else if ("XML".equals(outputType))
      processarSaidaXML(rows);

    // These are read after the output step so the stored path and URL use any names createFile
    // rewrote.
    processoVO.setProperty("DHULTIMAEXEC", start);
    processoVO.setProperty("FILEULTIMAEXEC", buildFilePath());
    processoVO.setProperty("URLULTIMAEXEC", buildFileURL());

    processoVO.persist();

    // The values are read back from the process record after persist, so the caller sees what was
    // stored.
    Map<String, String> retorno = new HashMap<>();
    retorno.put("DESCRICAO", processoVO.asString("DESCRICAO"));
    retorno.put("URL", processoVO.asString("URLULTIMAEXEC"));
    retorno.put("REPOSITORIO", processoVO.asString("FILEULTIMAEXEC"));

    return retorno;

  }

  private String extensaoSaida() {
    String outputType = geradorVO.asString("OUTPUTTYPE");
    return "JSO".equals(outputType) ? "json" : outputType.toLowerCase();
  }

  /**
   * Joins the repository folder, DIRNAME, FILENAME and extension, then turns backslashes into
   * forward slashes. With DIRNAME portalA, FILENAME carga and XML output, the result ends in
   * portalA/carga.xml.
   */
  private String buildFilePath() {
    return (pathCargaRepo() + "\\" + geradorVO.asString("DIRNAME") + "\\" + geradorVO.asString("FILENAME") + "."
        + extensaoSaida()).trim().replace("\\", "/").replace("\\\\", "\\");
  }

  private String buildFileURL() throws Exception {
    // The regex swaps a trailing mge, with or without slashes around it, for /timimob, so a base
    // ending in /mge/ ends in /timimob. The carga path is then appended with the portal and file
    // query values.
    String host = MGEParameters.requiredAsString("mge.core", "endereco.acesso.externo.wge").replaceFirst("(/?mge/?)$", "/timimob");
    String servlet = String.format("/integracao/carga/?portal=%s&carga=%s.%s", geradorVO.asString("DIRNAME"), geradorVO.asString("FILENAME"),
        extensaoSaida());
    String link = host + servlet;
    return link.trim();
  }

  /**
   * The script sees the Java row list as the global rows and must leave a String as its last
   * evaluated value. A null result raises TIM_E01638, and any other type raises TIM_E01639 naming
   * that type. The file always gets the .json extension and is written in the generator's
   * ENCODING.
   */
  private void processarSaidaJSON(List<Map<String, Object>> rows) throws Exception {
    Context scriptContext = Context.enter();
    try {
      Scriptable scope = scriptContext.initStandardObjects();
      ScriptableObject.putProperty(scope, "rows", rows);
      String javascript = new String(geradorVO.asClob("JAVASCRIPT"));
      Object result = scriptContext.evaluateString(scope, javascript, "processamentoJSON", 1, null);
      result = unwrap(result);
      if (result == null)
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01638",
            new MGEModelException("Processamento do javascript, não retornou resultado."));
      if (!(result instanceof String))
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01639", new MGEModelException(
            "Processamento do javascript, não retornou resultado do tipo java.lang.String. Tipo retornado: " + result.getClass().getName() + "."));
      // O próprio script monta o JSON e o devolve já serializado como String.
      String json = (String) result;
      String dirName = geradorVO.asString("DIRNAME");
      String fileName = geradorVO.asString("FILENAME");
      File jsonFile = createFile(dirName, fileName, ".json");
      writeFile(jsonFile, json, geradorVO.asString("ENCODING"));
    } finally {
      // Pairs with Context.enter on this thread, even when the script or a check throws.
      Context.exit();
    }
  }

  /**
   * Rhino wraps Java objects returned from a script in NativeJavaObject; this returns the wrapped
   * object and passes every other value through unchanged.
   */
  private Object unwrap(Object obj) throws Exception {
    if (obj != null && obj instanceof NativeJavaObject)
      obj = ((NativeJavaObject) obj).unwrap();
    return obj;
  }

  /**
   * Builds ctrl for the layout. When TIPOLINGUA is JA, ctrl is a module Controller initialized
   * with the rows. When it is JS, the JAVASCRIPT text is compiled as a function and called as a
   * constructor with the rows. ProcessadorXML then fills the parsed LAYOUTXML, with ctrl and rows
   * in scope.
   */
  private void processarSaidaXML(List<Map<String, Object>> rows) throws Exception {
    Context scriptContext = Context.enter();
    try {
      Scriptable scope = scriptContext.initStandardObjects();

      // Placeholder so ctrl is defined in the scope even when TIPOLINGUA is neither JA nor JS.
      Object ctrl = new Object();
      if ("JA".equals(geradorVO.asString("TIPOLINGUA"))) {
        Class<?> clazzController = CustomModuleLoader.getClass(dwf.getDWF(), geradorVO.asBigDecimal("CODMODULO"), geradorVO.asString("CLASSNAME"));
        Controller controller = (Controller) clazzController.newInstance();
        controller.initialize(rows);
        ctrl = controller;
      } else if ("JS".equals(geradorVO.asString("TIPOLINGUA"))) {
        Function controller = scriptContext.compileFunction(scope, new String(geradorVO.asClob("JAVASCRIPT")), "Controller", 1, null);
        ctrl = controller.construct(scriptContext, scope, new Object[]{rows});
      }
      ScriptableObject.putProperty(scope, "ctrl", ctrl);
      ScriptableObject.putProperty(scope, "rows", rows);
      String layoutXML = new String(geradorVO.asClob("LAYOUTXML"));
      String dirName = geradorVO.asString("DIRNAME");
      String fileName = geradorVO.asString("FILENAME");
      InputSource input = new InputSource(new StringReader(layoutXML));
      Document docLayoutXML = builder.parse(input);
      ProcessadorXML processadorXML = new ProcessadorXML();
      Document docXML = processadorXML.processar(docLayoutXML, scriptContext, scope);
      File xmlFile = createFile(dirName, fileName, ".xml");
      // ENCODING both labels the XML declaration and converts the characters to bytes, so the two
      // agree.
      writeFile(xmlFile, toXMLString(docXML, geradorVO.asString("ENCODING")), geradorVO.asString("ENCODING"));
    } finally {
      Context.exit();
    }
  }

  /**
   * A null or empty name becomes the start time as dd-MM-yyyy_HHmmss. Spaces become underscores,
   * so carga imoveis gives carga_imoveis.xml. Changed names are written back to the generator
   * record for buildFilePath and buildFileURL. An existing file is deleted and recreated empty,
   * and missing parent folders are created.
   */
  public File createFile(String dirName, String fileName, String extName) throws Exception {
    SimpleDateFormat dtFormat = new SimpleDateFormat("dd-MM-yyyy_HHmmss");
    if (fileName == null || fileName.length() == 0) {
      fileName = dtFormat.format(start);
      geradorVO.setProperty("FILENAME", fileName);
    } else if (fileName.contains(" ")) {
      fileName = fileName.replace(" ", "_");
      geradorVO.setProperty("FILENAME", fileName);
    }
    if (dirName.contains(" ")) {
      dirName = dirName.replace(" ", "_");
      geradorVO.setProperty("DIRNAME", dirName);
    }
    File file = new File(new File(pathCargaRepo(), dirName), fileName + extName);
    if (file.exists()) {
      file.delete();
    } else if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    file.createNewFile();
    return file;
  }

  /**
   * The repository base folder plus the shared INTEGRACAO folder, with backslashes turned into
   * forward slashes.
   */
  private String pathCargaRepo() {
    return (SWRepositoryUtils.getBaseFolder() + IntegracaoHelper.pathCargaRepo()).trim().replace("\\", "/").replace("\\\\", "\\");
  }

  public String toXMLString(Document document, String encoding) throws Exception {
    Transformer transformer = transformerFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    Writer out = new StringWriter();
    transformer.transform(new DOMSource(document), new StreamResult(out));
    out.flush();
    return out.toString();
  }

  public void writeFile(File file, String data, String encoding) throws Exception {
    OutputStream out = new FileOutputStream(file);
    try {
      // Charset.forName throws for an unknown or null encoding name before any bytes are written.
      out.write(data.getBytes(Charset.forName(encoding)));
      out.flush();
    } finally {
      out.close();
    }
  }

  /**
   * Reads a classpath resource relative to IntegracaoHelper's package, using the same builder as
   * the layouts.
   */
  public Document parseFile(String fileName, String encoding) throws Exception {
    final InputSource input = new InputSource(IntegracaoHelper.class.getResourceAsStream(fileName));
    input.setEncoding(encoding);
    Document doc = this.builder.parse(input);
    return doc;
  }

}
