/*
 * Fills a Word template stored with a report record and hands the result back to the client. The
 * POI jars bundled as class resources are loaded once into a parentless class loader, and every
 * POI call then goes through reflection on the facade class. Values come from a one-row SQL query
 * and from an optional PoiBuilder class, and each replaces an "&NAME&" marker in the document. The
 * output, as Word or converted to PDF, is stored in the HTTP session, and only its generated key
 * goes into the response.
 */
package br.com.meldaria.timimob.model.poi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FileUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class PoiPreencheDoc {
	
	/**
	 * Static, so it is shared by every instance, and it stays null until the first
	 * initPoiLibFacade call succeeds; later calls reuse the same loaded class.
	 */
	private static Class<?> poiLibFacadeClass;
	
	/**
	 * Must run before preenche touches poiLibFacadeClass; preenche calls it first.
	 */
	private void initPoiLibFacade() throws Exception {
		if (poiLibFacadeClass == null) {
			List<InputStream> inputFiles = new ArrayList<InputStream>();
			inputFiles.add(getClass().getResourceAsStream("poi-3.13.libjar"));
			inputFiles.add(getClass().getResourceAsStream("poi-excelant-3.13.libjar"));
			inputFiles.add(getClass().getResourceAsStream("poi-ooxml-3.13.libjar"));
			inputFiles.add(getClass().getResourceAsStream("poi-ooxml-schemas-3.13.libjar"));
			inputFiles.add(getClass().getResourceAsStream("poi-scratchpad-3.13.libjar"));
			inputFiles.add(getClass().getResourceAsStream("commons-codec-1.9.libjar"));
			inputFiles.add(getClass().getResourceAsStream("commons-collections-3.2.1.libjar"));
			inputFiles.add(getClass().getResourceAsStream("commons-io-1.3.1.libjar"));
			inputFiles.add(getClass().getResourceAsStream("commons-lang-2.4.libjar"));
			inputFiles.add(getClass().getResourceAsStream("commons-logging-1.1.1.libjar"));
			inputFiles.add(getClass().getResourceAsStream("xalan-2.7.1.libjar"));
			inputFiles.add(getClass().getResourceAsStream("xercesImpl-2.9.1.libjar"));
			inputFiles.add(getClass().getResourceAsStream("xml-apis-1.3.04.libjar"));
			inputFiles.add(getClass().getResourceAsStream("xmlbeans-2.6.0.libjar"));
			inputFiles.add(getClass().getResourceAsStream("dom4j-1.6.1.libjar"));
			inputFiles.add(getClass().getResourceAsStream("PoiLibFacade.libjar"));
			
			List<URL> urls = new ArrayList<URL>();
			for (InputStream in : inputFiles) {
				// URLClassLoader only reads from URLs, so each jar resource is copied into a
				// temporary ".jar" file, and that file's URL is added in the same order as the
				// list above.
				urls.add(SessionFile.buildTempFile(FileUtils.readBytes(in), "jar").toURI().toURL());
				in.close();
			}
			
			// Isolated class loader (no parent) so the bundled POI jars don't clash with the container's
			URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), null);
			// Passing true runs the facade's static initializers inside the isolated loader.
			// Because that loader has no parent, the class is not visible to this class's own
			// loader, which is why it is only reached through reflection.
			poiLibFacadeClass = Class.forName("br.com.meldaria.timimob.model.poi.PoiLibFacade", true, classLoader);
		}
	}

	/**
	 * The request body must contain a "poi" element whose codPoi attribute selects the
	 * TimRelatorioPoi record. The optional children "params", "namedParams" and "tipo" supply the
	 * positional query parameters, the named query parameters and the output type.
	 */
	public void preenche(ServiceContext ctx, JdbcWrapper jdbcWrapper, JapeSession.SessionHandle hnd) throws Exception {
		initPoiLibFacade();
		
		// Positional parameters keep the order of the child elements under "params" and are all
		// passed as strings.
		List parameters = new ArrayList();
		Element poiElem = ctx.getRequestBody().getChild("poi");
		Element namedParamsElem = poiElem.getChild("namedParams");
		Element paramsElem = poiElem.getChild("params");
		Element tipoElem = poiElem.getChild("tipo");
		BigDecimal codPoi = XMLUtils.getAttributeAsBigDecimal(poiElem, "codPoi");
		if (paramsElem != null) {
			List<Element> paramsList = paramsElem.getChildren();
			for (Element param : paramsList) {
				parameters.add(param.getValue());
			}
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
		DynamicVO relatorioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TimRelatorioPoi",
				new Object[] { codPoi });
		if (relatorioVO == null) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "TIM_E01512",
					new Exception("Relatório Word código " + codPoi.toString() + " não encontrado.")));
		}
		// A record with no ARQUIVO blob skips the whole fill and falls through to the TIM_E01513
		// error in the else branch at the end.
		if (relatorioVO.asBlob("ARQUIVO") != null) {
			String nomeArquivo = relatorioVO.asString("NOMEARQUIVO");
			if (nomeArquivo == null)
				throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01514",
						new MGEModelException("Relatório sem nome de arquivo definido.")));
			nomeArquivo = nomeArquivo.trim();

			// The check uses the trimmed, lower-cased name, so "Modelo.DOCX " passes as ".docx".
			if ((!(nomeArquivo.toLowerCase().endsWith(".doc"))) && (!(nomeArquivo.toLowerCase().endsWith(".docx")))) {
				throw ((Exception) SKError.registry(TSLevel.ERROR, "TIM_E01513",
						new Exception("Relatório código " + codPoi
								+ " não possui arquivo original do tipo 'Word' associado.")));
			}

			String singleQuery = null;

			if (relatorioVO.asClob("SINGLEQUERY") != null) {
				singleQuery = new String(relatorioVO.asClob("SINGLEQUERY"));
			}

			Method methodCreateDOC = null;
			Method methodReplaceDOC = null;
			
			
			// The extension decides which facade pair is used, and the replace method chosen here
			// is also the one the PoiBuilder values use further down.
			if (nomeArquivo.toLowerCase().endsWith(".docx")) {
				methodCreateDOC = poiLibFacadeClass.getMethod("createDOCX", new Class<?>[] { byte[].class });
				methodReplaceDOC = poiLibFacadeClass.getMethod("replaceTextDOCX", new Class<?>[] { Object.class, String.class, String.class });
			} else {
				methodCreateDOC = poiLibFacadeClass.getMethod("createDOC", new Class<?>[] { byte[].class });
				methodReplaceDOC = poiLibFacadeClass.getMethod("replaceTextDOC", new Class<?>[] { Object.class, String.class, String.class });
			}
			
			// Static methods are invoked with a null target. The returned document object stays
			// opaque to this class.
			Object doc = methodCreateDOC.invoke(null, new Object[] { relatorioVO.asBlob("ARQUIVO") });
			
			// A null or empty SINGLEQUERY skips the query, and only the PoiBuilder values, if any,
			// get filled in.
			if (!(StringUtils.isEmpty(singleQuery))) {
				NativeSql sql = new NativeSql(jdbcWrapper);
				try {
					sql.appendSql(singleQuery);

					sql.addParameter(parameters);

					if (namedParamsElem != null) {
						List<Element> namedParamsList = namedParamsElem.getChildren();
						for (Element param : namedParamsList) {
							sql.setNamedParameter(param.getName(), param.getValue());
						}
					}
					// Only the first row is read, so any further rows the query returns are
					// ignored.
					sql.setMaxRows(1);
					sql.setFetchSize(1);
					sql.setScrollableResult(false);
					ResultSet rset = sql.executeQuery();
					ResultSetMetaData rsMd = rset.getMetaData();
					int columsNumber = rsMd.getColumnCount();

					// Each column of the single row replaces the document variable "&COLUMN&"
					if (rset.next())
						for (int i = 1; i <= columsNumber; i++) {
							// A column named "NOME " with the value "Ana" becomes the marker
							// "&NOME&" and is replaced with "Ana". A null value is replaced with
							// an empty string.
							String variavel = "&" + rsMd.getColumnName(i).trim() + "&";
							String valor = StringUtils.getNullAsEmpty(rset.getString(i));
							methodReplaceDOC.invoke(null, new Object[] { doc, variavel, valor });
						}
					else
						throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01515",
								new MGEModelException("A query das variaveis do documento não retornou nenhum registro.")));
				} finally {
					NativeSql.releaseResources(sql);
				}
			}

			String javaClassName = relatorioVO.asString("JAVACLASS");
			if (!(StringUtils.isEmpty(javaClassName))) {
				
				// The class named in JAVACLASS must implement PoiBuilder and have a public
				// constructor taking a ServiceContext. It is loaded with Class.forName's default
				// loader, not the isolated POI loader. Its replacements run after the query's
				// replacements.
				PoiBuilder poiBuilder = (PoiBuilder) Class.forName(javaClassName).getConstructor(new Class<?>[] { ServiceContext.class })
						.newInstance(new Object[] { ctx });
				poiBuilder.buildResult();
				Map<String, String> variaveis = poiBuilder.getResult();
				for (Map.Entry<String, String> variavel : variaveis.entrySet()) {
					methodReplaceDOC.invoke(null, new Object[] { doc, "&" + variavel.getKey() + "&", StringUtils.getNullAsEmpty(variavel.getValue()) });
				}
			}
			// The key is unique per call, so two documents built in the same session do not
			// overwrite each other.
			String chave = "poi_" + UIDGenerator.getNextID();

			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			// The write(OutputStream) method is looked up on the runtime class of the document
			// object, because that class only exists in the isolated loader.
			Method methodWrite = doc.getClass().getMethod("write", new Class<?>[] { OutputStream.class });
			
			methodWrite.invoke(doc, new Object[] { out });
			// PDF is produced only when "tipo" equals "PDF" exactly. Any other value, or no "tipo"
			// element, returns the Word bytes.
			if ((tipoElem != null) && ("PDF".equals(tipoElem.getValue()))) {
				if (nomeArquivo.toLowerCase().endsWith(".doc")) {
					throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01516",
							new MGEModelException("Não é possível converter documento de extensão \".doc\" em PDF.")));
				}
				ConverterWordToPDF converter = new ConverterWordToPDF();
				byte[] pdfData = converter.convert(out.toByteArray());
				// The name is lower-cased and a trailing ".doc" or ".docx" is swapped for ".pdf",
				// so "Contrato.DOCX" becomes "contrato.pdf".
				String fileName = StringUtils.getNullAsEmpty(relatorioVO.asString("NOMEARQUIVO")).toLowerCase()
						.replaceAll("\\.docx?$", ".pdf");
				session.setAttribute(chave, SessionFile.createSessionFile(fileName, "application/pdf", pdfData));
			} else {
				session.setAttribute(chave, SessionFile.createSessionFile(relatorioVO.asString("NOMEARQUIVO"),
						"application/msword", out.toByteArray()));
			}
			// The client receives only the session key, in the form <poi valor="poi_...">, and
			// fetches the file with it later.
			Element chaveElement = new Element("poi");
			XMLUtils.setAttibuteValue(chaveElement, "valor", chave);
			ctx.getBodyElement().addContent(chaveElement);
		} else {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "TIM_E01513",
					new Exception("Relatório código " + codPoi
							+ " não possui arquivo original do tipo 'Word' associado.")));
		}
	}
}
