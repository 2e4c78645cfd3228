/*
 * Builds remittance (EDI) files for the layout named in an XML request, either as one file or as a
 * batch of files. A batch runs when the layout has a batch query (CONSULTASQLLOTE). That query
 * gets its own parameters, and each returned row yields one file through GeracaoEDIHelper, named
 * from the layout's NOMEARQ template, and all files are zipped. The optional visitor and wrapper
 * are passed on to that helper. Parameter code -1 separates batch-query parameters from layout
 * parameters: montaParametros skips it, montaParametrosQueryLote keeps only it, and
 * populaParametrosPorNome stores each row's columns under it.
 */
package br.com.meldaria.timimob.model.utils.edi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ArquivoVazioException;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;

/**
 * Classe principal que faz a geração do arquivo de <b>&quot;Remessa&quot;</b>, através do WS.
 */
public class ProxyEDISPBean {
	/**
	 * Optional hooks handed to GeracaoEDIHelper only when non-null; the constructors allow either,
	 * both or neither to be set.
	 */
	private ResultSetWrapper wrapperRSET;
	private ResultSetVisitorSql visitorSql;

	public ProxyEDISPBean(ResultSetVisitorSql visitorSql, ResultSetWrapper wrapperRSEt) {
		this.visitorSql = visitorSql;
		this.wrapperRSET = wrapperRSEt;
	}

	public ProxyEDISPBean(ResultSetVisitorSql visitorSql) {
		this.visitorSql = visitorSql;
	}

	public ProxyEDISPBean(ResultSetWrapper wrapperRSET) {
		this.wrapperRSET = wrapperRSET;
	}

	public ProxyEDISPBean() {
		super();
	}

	/**
	 * Reads the layout code, the session key for the result and the email list from the "param"
	 * element. Both the Jape session and the JDBC session are closed in finally, so they are
	 * released even when generation fails.
	 */
	public void gerarArquivoRemessa(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codLayout = XMLUtils.getAttributeAsBigDecimal(element, "layout");
			String chaveSessaoArquivo = XMLUtils.getAttributeAsString(element, "chaveSessaoArquivo");
			String strEmails = XMLUtils.getAttributeAsString(element, "strEmails");

			Element inputParamsElem = element.getChild("parametros");

			Map<BigDecimal, List<Object>> parametros = new HashMap<>();
			Map<BigDecimal, Map<String, Object>> parametrosPorNome = new HashMap<>();

			GeracaoEDIHelper helper = new GeracaoEDIHelper();
			if (visitorSql != null) {
				helper.setResultSetVisitorSql(visitorSql);
			}

			if (wrapperRSET != null) {
				helper.setResultSetWrapper(wrapperRSET);
			}

			Map<String, byte[]> mapArquivos = null;

			EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
			// Layout looked up by the key ("C", codLayout); the VO is dereferenced right after, so
			// the layout must exist.
			DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", codLayout });

			String queryGeracaoEmLote = StringUtils.getEmptyAsNull(remessaOrigemVO.asString("CONSULTASQLLOTE"));

			// A batch query on the layout selects the batch path; otherwise a single file is
			// generated.
			if (queryGeracaoEmLote != null) {
				jdbc = EntityFacadeFactoryW.newEntityFacade().getJdbcWrapper();
				jdbc.openSession();

				String nomeArquivoRemessa = null;

				nomeArquivoRemessa = remessaOrigemVO.asString("NOMEARQ");

				ResultSet rs = null;
				rs = executaQueryGeracaoEmLote(jdbc, queryGeracaoEmLote, inputParamsElem);

				// Column names are only collected when NOMEARQ holds a [WORD] placeholder;
				// otherwise the list is empty and only [SEQ_ARQ] can be resolved in file names.
				List<String> listCampos = getListaCamposQueryLote(nomeArquivoRemessa, rs);

				// Advances only after a file is really produced, so skipped empty rows leave no
				// gap: for rows A (empty), B and C, B gets 1 and C gets 2.
				int sequenciaArquivo = 1;

				if (rs.next()) {
					mapArquivos = new HashMap<>();
					// Layout parameters are built once; inside the loop only the -1 entry is
					// replaced with each row's values.
					montaParametros(inputParamsElem, parametros, parametrosPorNome);
					do {
						populaParametrosPorNome(parametrosPorNome, rs);
						try {
							helper.setSequenciaArquivo(sequenciaArquivo);

							File arquivoGerado = helper.gerarArquivo(codLayout, null, parametros, parametrosPorNome);
							// The helper's file name template is resolved against the current row
							// and sequence before renaming.
							File arqRemessa = new File(arquivoGerado.getParent() + "\\" + montaNomeArquivo(helper.getNomeArquivo(), rs, sequenciaArquivo, listCampos));

							arquivoGerado.renameTo(arqRemessa);

							// Keyed by final file name, so two rows that resolve to the same name
							// keep only the later file.
							mapArquivos.put(arqRemessa.getName(), FileUtils.readFileToByteArray(arqRemessa));
							sequenciaArquivo++;
						} catch (ArquivoVazioException ignored) {
							// arquivos vazios não entram no lote
						}
					} while (rs.next());

					// Zipping happens once, after every row has been visited.
					geraArquivoZipado(ctx, chaveSessaoArquivo, helper, mapArquivos, remessaOrigemVO, strEmails);

				} else {
					// A batch query with no rows is registered as error TIM_E01434 and thrown.
					throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01434", new Exception("Não é possivel gerar o arquivo de remessa, a query utlizada na geração em lote não retornou resultados."));
				}
			} else {
				montaParametros(inputParamsElem, parametros, parametrosPorNome);
				File arquivoGerado = helper.gerarArquivo(codLayout, strEmails, parametros, parametrosPorNome);

				// A null file is reported to the client as already sent by email.
				if (arquivoGerado == null) {
					ctx.getBodyElement().setAttribute("mensagem", "Arquivo gerado e enviado por E-mail.");
				} else {

					// The bytes go into the parent HTTP session under the client-supplied key, for
					// later retrieval.
					HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
					byte[] arquivoBytes = new byte[(int) arquivoGerado.length()];
					FileInputStream fileInputStream = new FileInputStream(arquivoGerado);
					fileInputStream.read(arquivoBytes);
					fileInputStream.close();
					session.setAttribute(chaveSessaoArquivo, SessionFile.createSessionFile(helper.getNomeArquivo(), null, arquivoBytes));
				}
			}
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Describes, per layout code returned by the helper, the variable parameters the client must
	 * fill, as <layout> elements holding <param> children. Code -1 stands for the batch filter.
	 */
	public void getParametrosVariaveis(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codLayout = XMLUtils.getAttributeAsBigDecimal(element, "layout");

			DynamicVO remessaOrigemVO = null;

			EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();

			GeracaoEDIHelper helper = new GeracaoEDIHelper();
			Map<BigDecimal, Collection<GeracaoEDIHelper.ParametrosEDI>> parametros = helper.getParametrosVariaveis(codLayout);

			List<String> colunasQuery = helper.getColunasQueryLote(codLayout);

			Element parametrosElem = new Element("parametros");
			int[] mascaraRemessa = MGEUtils.getMascaraPorParametro("mge.mascara.formatadoredi");

			Iterator<Map.Entry<BigDecimal, Collection<GeracaoEDIHelper.ParametrosEDI>>> ite = parametros.entrySet().iterator();

			while (ite.hasNext()) {
				Map.Entry<BigDecimal, Collection<GeracaoEDIHelper.ParametrosEDI>> entry = ite.next();

				remessaOrigemVO = null;
				BigDecimal codLayoutRelativo = entry.getKey();
				// Code -1 has no FormatadorRemessa record, so it gets the fixed "Filtro Geração em
				// Lote" description instead.
				if (codLayoutRelativo.intValue() != -1) {
					remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", entry.getKey() });
				}

				Element layout = new Element("layout");
				layout.setAttribute("codigo", entry.getKey().toString());
				layout.setAttribute("descricao",
						remessaOrigemVO == null ? "Filtro Geração em Lote" : MGEUtils.applyMask(mascaraRemessa, entry.getKey()) + " - " + remessaOrigemVO.asString("TITULO"));
				int pCount = 0;
				for (GeracaoEDIHelper.ParametrosEDI paramEDI : entry.getValue()) {
					Element param = new Element("param");

					String paramDescription = paramEDI.getDescricao();
					// Type prefixes are dropped from the label, e.g. "DATVENCIMENTO" becomes
					// "VENCIMENTO".
					if (paramDescription.startsWith("DAT") || paramDescription.startsWith("INT") || paramDescription.startsWith("NUM")) {
						paramDescription = paramDescription.substring(3);
					}

					param.setAttribute("nome", paramEDI.getNome());
					param.setAttribute("descricao", paramDescription);
					param.setAttribute("tipo", paramEDI.getTipo());
					// Parameters named like a batch-query column are hidden, because each result
					// row supplies them.
					if (!colunasQuery.contains(paramEDI.getNome())) {
						layout.addContent(param);
						pCount++;
					}
				}
				// A layout whose parameters were all hidden is left out entirely.
				if (pCount > 0) {
					parametrosElem.addContent(layout);
				}
			}
			ctx.getBodyElement().addContent(parametrosElem);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Checks that a SQL text runs by wrapping it in a subquery with WHERE 1 = 2, so no rows come
	 * back, and executing it. Success appends "OK" to the body; a SQL error propagates as an
	 * exception. Blank text does nothing and adds no "OK".
	 */
	public void resolverConsulta(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			Element consultaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "consulta");

			String consulta = XMLUtils.getContentAsString(consultaElem);

			if (StringUtils.getEmptyAsNull(consulta) != null) {
				hnd = JapeSession.open();

				Pattern entreColchetesPattern = Pattern.compile("\\[(\\w+)\\]");

				jdbcWrapper = EntityFacadeFactoryW.newEntityFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				jdbcWrapper.setMaxRows(1);

				StringBuffer buf = new StringBuffer();
				// Example: "SELECT A FROM T WHERE D = [INI]" becomes "SELECT X_T.* FROM (SELECT A
				// FROM T WHERE D = NULL) X_T WHERE 1 = 2".
				buf.append("SELECT X_T.* FROM (").append(consulta).append(") X_T WHERE 1 = 2");

				Matcher m = entreColchetesPattern.matcher(buf);

				while (m.find()) {
					buf.replace(m.start(), m.end(), "NULL");
					// Each replacement shifts the buffer's indices, so the matcher rescans from
					// the start; every pass removes one placeholder, which ends the loop.
					m.reset();
				}

				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(buf.toString());

				pstm.executeQuery();

				ctx.getBodyElement().addContent("OK");
			}
		} finally {
			JapeSession.close(hnd);
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	/**
	 * Puts a fresh map under key -1 for the current row, replacing the previous row's values. Text
	 * columns become String, numeric ones BigDecimal, DATE and TIMESTAMP become Timestamp, and
	 * anything else is read with getObject, keyed by the column name the driver reports.
	 */
	private void populaParametrosPorNome(Map<BigDecimal, Map<String, Object>> parametrosPorNome, ResultSet rs) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		Map<String, Object> values = new HashMap<>();
		parametrosPorNome.put(BigDecimal.valueOf(-1), values);
		for (int c = 1; c <= rsmd.getColumnCount(); c++) {
			String name = rsmd.getColumnName(c);
			int type = rsmd.getColumnType(c);
			switch (type) {
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
					values.put(name, rs.getString(c));
					break;
				case Types.TINYINT:
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					values.put(name, rs.getBigDecimal(c));
					break;
				case Types.DATE:
				case Types.TIMESTAMP:
					values.put(name, rs.getTimestamp(c));
					break;
				default:
					values.put(name, rs.getObject(c));
					break;
			}
		}
	}

	/**
	 * Groups each <parametros> child except code -1 by its codigo. Values go both into an ordered
	 * list, in document order, and into a by-name map; a repeated name keeps both values in the
	 * list but only the later one in the map. A null element leaves both maps untouched.
	 */
	private void montaParametros(Element parameters, Map<BigDecimal, List<Object>> parametros, Map<BigDecimal, Map<String, Object>> parametrosPorNome) throws Exception {
		if (parameters != null) {
			Iterator<Element> ite = parameters.getChildren().iterator();

			while (ite.hasNext()) {
				Element param = ite.next();

				BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(param, "codigo");

				if (!codigo.equals(BigDecimalUtil.valueOf(-1L))) {
					List<Object> params = parametros.get(codigo);
					if (params == null) {
						params = new ArrayList<>();
						parametros.put(codigo, params);
					}

					Object paramValue = getTypedValue(param);
					String nome = XMLUtils.getAttributeAsString(param, "nome");
					params.add(paramValue);

					Map<String, Object> paramsPorNome = parametrosPorNome.get(codigo);
					if (paramsPorNome == null) {
						paramsPorNome = new HashMap<>();
						parametrosPorNome.put(codigo, paramsPorNome);
					}
					paramsPorNome.put(nome, paramValue);
				}

			}
		}
	}

	/**
	 * The complement of montaParametros: only code -1 children, stored by name for binding into
	 * the batch query.
	 */
	private void montaParametrosQueryLote(Element parameters, Map<String, Object> parametrosQueryLote) {
		if (parameters != null) {
			Iterator<Element> ite = parameters.getChildren().iterator();
			while (ite.hasNext()) {
				Element param = ite.next();

				BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(param, "codigo");

				if (codigo.equals(BigDecimalUtil.valueOf(-1L))) {
					String nome = XMLUtils.getAttributeAsString(param, "nome");

					Object paramValue = getTypedValue(param);
					parametrosQueryLote.put(nome, paramValue);
				}
			}
		}
	}

	/**
	 * Zips the generated files in memory. When emails were given, the temp file and bytes are sent
	 * by email; otherwise the zip is stored as "remessa.zip" in the parent session. The temp file
	 * is created in the service context's temp folder and marked for deletion on exit.
	 */
	private void geraArquivoZipado(ServiceContext ctx, String chaveSessaoArquivo, GeracaoEDIHelper helper, Map<String, byte[]> map, DynamicVO remessaOrigemVO, String strEmails)
			throws Exception {
		File arquivo = File.createTempFile("\\remessa", ".zip", ServiceContext.getCurrent().getTempFolder());

		arquivo.deleteOnExit();

		byte[] arquivoBytes = ZipUtils.zip(map);
		FileInputStream fileInputStream = new FileInputStream(arquivo);
		fileInputStream.read(arquivoBytes);
		fileInputStream.close();
		if (StringUtils.getEmptyAsNull(strEmails) != null) {

			helper.enviarPorEmail(strEmails, arquivo, remessaOrigemVO, arquivoBytes);
			ctx.getBodyElement().setAttribute("mensagem", "Arquivo gerado e enviado por E-mail.");

		} else {
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			session.setAttribute(chaveSessaoArquivo, SessionFile.createSessionFile("remessa.zip", null, arquivoBytes));

		}

	}

	/**
	 * Maps the tipo attribute to a value type: "I" or "F" is found inside "I-F" and read as
	 * BigDecimal, "D" as Timestamp, and anything else as String.
	 */
	private Object getTypedValue(Element param) {
		String tipo = XMLUtils.getAttributeAsString(param, "tipo");
		Object paramValue;
		if ("I-F".indexOf(tipo) > -1) {
			paramValue = XMLUtils.getContentAsBigDecimal(param);
		} else if ("D".equals(tipo)) {
			paramValue = XMLUtils.getContentAsTimeStamp(param);
		} else {
			paramValue = XMLUtils.getContentAsString(param);
		}
		return paramValue;
	}

	/**
	 * A null query returns null; otherwise a NativeSql bound to the caller's JDBC wrapper is
	 * filled with parameters and executed.
	 */
	private ResultSet executaQueryGeracaoEmLote(JdbcWrapper jdbc, String consultaSql, Element parametros) throws Exception {
		ResultSet rs = null;

		if (consultaSql == null)
			return null;

		NativeSql sql;

		sql = EntityFacadeFactoryW.newNativeSQL(jdbc);
		addParametrosQuery(sql, consultaSql, parametros);
		rs = sql.executeQuery();

		return rs;
	}

	/**
	 * Rewrites every "?", "__DATn" or "[NAME]" into a positional "?" and adds one value per match,
	 * in text order. A plain "?" binds null, and an unknown name binds null. Each Timestamp bound
	 * by name is recorded, so "WHERE A >= [INI] OR C = __DAT1" binds INI twice. An n below 1 or
	 * beyond the recorded dates makes ArrayList.get throw.
	 */
	private void addParametrosQuery(NativeSql sql, String query, Element parametros) throws Exception {
		List<Timestamp> parametrosDatas = new ArrayList<>();
		Map<String, Object> parametrosQuery = new HashMap<>();
		montaParametrosQueryLote(parametros, parametrosQuery);

		// "?", "__DATn" (repete a n-ésima data já usada) ou "[NOME]" viram parâmetros posicionais
		Pattern paramPattern = Pattern.compile("\\?|__DAT(\\d+)|\\[([^]]+)\\]");
		Matcher paramMatcher = paramPattern.matcher(query);

		while (paramMatcher.find()) {
			Object paramValue = null;
			String paramName;
			if (StringUtils.isNotEmpty(paramMatcher.group(1))) {
				Integer dataIndex = Integer.valueOf(paramMatcher.group(1));
				paramValue = parametrosDatas.get(dataIndex - 1);
			} else if (StringUtils.isNotEmpty(paramMatcher.group(2))) {
				paramName = paramMatcher.group(2);

				paramValue = parametrosQuery.get(paramName);

				if (paramValue instanceof Timestamp) {
					parametrosDatas.add((Timestamp) paramValue);
				}
			}
			sql.addParameter(paramValue);
			// Copies the text since the previous match plus "?" into the NativeSql buffer;
			// appendTail then adds the remainder.
			paramMatcher.appendReplacement(sql.getSqlBuf(), "?");
		}
		paramMatcher.appendTail(sql.getSqlBuf());
	}

	/**
	 * Reads only metadata, so the cursor is not moved before the caller's first next().
	 */
	private List<String> getListaCamposQueryLote(String nomeArquivo, ResultSet rs) throws Exception {
		Pattern entreColchetesPattern = Pattern.compile("\\[(\\w+)\\]");
		ResultSetMetaData rsMetaData = rs.getMetaData();
		Matcher matcher = entreColchetesPattern.matcher(nomeArquivo);
		List<String> listCampos = new ArrayList<>();
		if (matcher.find()) {
			for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
				listCampos.add(rsMetaData.getColumnName(i));
			}
		}

		return listCampos;
	}

	/**
	 * Resolves each [WORD] in the name: SEQ_ARQ becomes the sequence number, a result column
	 * becomes its value (a null value gives "null"), and anything else stays as written. Single
	 * and double quotes are then removed. Example: "REM_[CODEMP]_[SEQ_ARQ].txt" with CODEMP 5 and
	 * sequence 2 gives "REM_5_2.txt".
	 */
	private String montaNomeArquivo(String nomeArquivo, ResultSet rs, int sequenciaArquivo, List<String> camposQuery) throws Exception {
		Pattern entreColchetesPattern = Pattern.compile("\\[(\\w+)\\]");
		Matcher matcher = entreColchetesPattern.matcher(nomeArquivo);

		if (matcher.find()) {
			String variavel;
			String coluna;
			do {
				variavel = matcher.group();
				coluna = matcher.group(1);

				if ("SEQ_ARQ".equals(coluna)) {
					nomeArquivo = StringUtils.replaceString(nomeArquivo, variavel, String.valueOf(sequenciaArquivo));
					continue;
				}

				// Case-sensitive match against the column names reported by the driver.
				if (camposQuery.contains(coluna)) {
					nomeArquivo = StringUtils.replaceString(nomeArquivo, variavel, String.valueOf(rs.getObject(coluna)));
				}
			} while (matcher.find());
		}
		return nomeArquivo.replaceAll("'|\"", "");
	}
}
