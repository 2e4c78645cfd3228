/*
 * Runs one portal integration. It reads the integration record keyed by inpcodigo, selects every
 * row of the database view that record names, and hands those rows to a new integrator for each
 * portal linked to the integration. The integrator class comes from the integration's custom
 * module when one is set, and from this class's loader otherwise. Integrators get this object back
 * and call its file, XML and photo helpers. A caller may pass its own JDBC session through
 * setJdbcWrapper before processar; otherwise processar opens one and closes it.
 */
package br.com.meldaria.timimob.model.integracao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class IntegracaoHelper {

	private TransformerFactory transformerFactory;
	private DocumentBuilderFactory factory;
	private DocumentBuilder builder;
	private JdbcWrapper jdbc;
	/**
	 * Key of the TimIntegracaoPortal record that processar loads.
	 */
	private BigDecimal inpcodigo;

	public IntegracaoHelper(BigDecimal inpcodigo) throws Exception {
		this.inpcodigo = inpcodigo;
		factory = DocumentBuilderFactory.newInstance();
		builder = factory.newDocumentBuilder();
		transformerFactory = TransformerFactory.newInstance();
	}
	
	public void setJdbcWrapper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void processar() throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// The local variable holds the session actually used; the field's nullness alone decides
		// whether processar owns that session and must close it in the finally block.
		JdbcWrapper jdbc = this.jdbc;
		NativeQuery query = null;
		try {
			if (this.jdbc == null)
				jdbc = dwf.getJdbcWrapper();
			DynamicVO integracaoVO = dwf.findByPK("TimIntegracaoPortal",
					inpcodigo);
			String viewName = integracaoVO.asString("INPVIEW");
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT * ");
			sql.append(" FROM ");
			sql.append(viewName);
			query = new NativeQuery(sql.toString());
			query.setJdbc(jdbc);

			ResultSetVisitor rset = query.executeByColName();

			// Portals are matched on IPOINTEGRACAO against the integration's own INPCODIGO; if
			// none are linked, the view query still runs but no integrator is created.
			Collection<WrapperVO> portaisColl = dwf.findByFinder(
					"TimPortal",
					"IPOINTEGRACAO = ?",
					integracaoVO.getProperty("INPCODIGO"));

			for (WrapperVO portalVO : portaisColl) {
				Class<?> clazzIntegrador = null;
				if (integracaoVO.getProperty("INPMODULOJAVA") != null) {
					clazzIntegrador = CustomModuleLoader.getClass(
							dwf.getDWF(), integracaoVO.asBigDecimal("INPMODULOJAVA"),
							portalVO.asString("IPOCLASSNAME"));
				} else {
					clazzIntegrador = Class.forName(portalVO.asString("IPOCLASSNAME"), true, IntegracaoHelper.class.getClassLoader());
				}
				// newInstance needs a public no-argument constructor; each portal gets its own
				// integrator, fed from the same result set.
				IntegradorPortal integrador = (IntegradorPortal) clazzIntegrador.newInstance();
				integrador.setHelper(this);
				integrador.integrar(jdbc, rset.getRows());
			}

		} finally {
			if (query != null)
				query.releaseNsql();
			// A session passed in by the caller is left open for the caller to close.
			if (this.jdbc == null)
				JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * The name is the current time as day-month-year, a space, then hours-minutes-seconds, plus
	 * extName, so two calls within one second aim at the same file. An existing file is deleted
	 * and recreated empty.
	 */
	public File createFile(String dirName, String extName) throws Exception {
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd-MM-yyyy HHmmss");
		File file = new File(new File(SWRepositoryUtils.getBaseFolder(),
				dirName), dtFormat.format(TimeUtils.getNow()) + extName);

		if (file.exists())
			file.delete();
		else if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();

		file.createNewFile();

		return file;
	}

	/**
	 * Output goes to a character writer, so the encoding only labels the XML declaration.
	 */
	public String toXMLString(Document document, String encoding)
			throws Exception {

		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		Writer out = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(out));
		out.flush();

		return out.toString();
	}

	/**
	 * FileWriter truncates the file and writes in the platform default charset.
	 */
	public void writeFile(File file, String data) throws Exception {
		FileWriter fileWriter = new FileWriter(file);
		try {
			fileWriter.append(data);
			fileWriter.flush();
		} finally {
			fileWriter.close();
		}
	}

	public String buildLinkFoto(BigDecimal imvcodigo, String fileName)
			throws Exception {
		return ImovelHelper.buildLinkFoto(imvcodigo, fileName);
	}

	public File[] getFotos(BigDecimal imvcodigo) throws Exception {
		return ImovelHelper.getFotos(imvcodigo);
	}

	/**
	 * A name without a leading slash is looked up relative to this class's package on the
	 * classpath.
	 */
	public Document parseFile(String fileName, String encoding)
			throws Exception {
		final InputSource input = new InputSource(
				IntegracaoHelper.class.getResourceAsStream(fileName));
		input.setEncoding(encoding);
		Document doc = this.builder.parse(input);

		return doc;
	}

	public XPathHelper newXPathHelper() throws Exception {
		return new XPathHelper();
	}

	/**
	 * Backslash-delimited folder under the repository base; ProcessadorIntegracao turns the
	 * backslashes into forward slashes.
	 */
	public static String pathCargaRepo() {
		return "\\INTEGRACAO\\";
	}
	
}
