/*
 * Runs a fixed search query and returns its rows as an XML element. find() loads the SQL text and
 * adapts row limiting to the database dialect. It then resolves prompt parameters from the request
 * XML and adds the logged user's session values. Each value is either bound as a named parameter
 * or written into the SQL text, and the ResultSet is turned into the result element. Calls share
 * the parameter map, the two list-id sets and rownumOracle, so find() must run before getResult().
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.TimXMLUtils;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class BuscarImoveisHelper {

	private static Pattern REGEX_PARAMS = Pattern.compile("[:$]\\b\\w+\\b",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	private static Pattern REGEX_FONT = Pattern.compile(
			"(<font[^>]*>)(.*?)</font>", Pattern.DOTALL);
	private static Pattern REGEX_FONT_ATT = Pattern
			.compile("([\\w]+)=[\"']([^\"']+)[\"']");
	private static Pattern REGEX_LIST = Pattern.compile(
			"@lista\\(([0-9,-A-Z]+)\\)", Pattern.CASE_INSENSITIVE);
	/**
	 * Accepts a comma-separated list whose items are either single-quoted strings, with '' as the
	 * escaped quote, or optionally negative word or dotted tokens. For example "1, 'A''B', -3.5"
	 * matches, while "1; X" does not.
	 */
	private static Pattern REGEX_SAFE_LIST = Pattern
			.compile("\\s*('([^']|'')*'|-?[\\w.]+)(\\s*,\\s*('([^']|'')*'|-?[\\w.]+))*\\s*");
	/**
	 * Accepts an identifier starting with a letter or underscore and followed by word characters
	 * or dots, such as "I.COD_1".
	 */
	private static Pattern REGEX_SAFE_COLUMN = Pattern.compile("[A-Za-z_][\\w.]*");
	private static String ACCUMULATED_SUFIX = "_ACC";

	private static String COMMMENT_ORACLE = "BI_ORACLE";
	private static String COMMMENT_SQLSERVER = "BI_SQLSERVER";
	private static String DEFAULT_MASK_CURRENCY = "###,###,##0.00";
	private static String DEFAULT_MASK_DECIMAL = "##0.00";
	private static String DEFAULT_MASK_INTEGER = "##0";
	private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";
	private static String DEFAULT_MASK_ddMMyyyyHHmm = "dd/MM/yyyy HH:mm";
	private static String DEFAULT_MASK_ddMMyyyyHHmmss = "dd/MM/yyyy HH:mm:ss";

	private static String STATIC_PARAMS_NAME = "CODUSU_LOG-CODGRU_LOG-CODPARC_B2B-CODVEN_LOG-HOJE-AGORA-INICIO_MES";
	/**
	 * Ids whose metadata starts with "multilist". Their ":ID" placeholder is replaced by the
	 * parenthesised value instead of being bound.
	 */
	private Set multiListPromptParams;
	/**
	 * Ids whose metadata starts with "multientitylist". Each one adds an "AND ID IN (...)" filter
	 * at the end of the query.
	 */
	private Set multientityListPromptParams;

	/**
	 * Maps each parameter id to its converted value. It is rebuilt on every
	 * processPromptParameters call and read only by injectEnvParametersOnSQL.
	 */
	private Map resolvedPromptParams;

	private SimpleDateFormat dateFormat = new SimpleDateFormat();
	private Element entity;

	private Element result;

	/**
	 * Stays null for dialect 1. Otherwise it holds the outer WHERE clause that limits rows after
	 * sorting.
	 */
	private String rownumOracle;

	/**
	 * Later calls need a "literalCriteria" child and a "name" attribute on this element.
	 */
	public BuscarImoveisHelper(Element entity) throws Exception {
		this.entity = entity;
	}

	public void find() throws Exception {
		String sql = SqlUtil.loadSql(BuscarImoveisHelper.class,
				"BuscarImoveisQuery.sql");

		// Dialect 1 gets a fixed TOP 100. The other branch limits rows through rownumOracle: with
		// LOADTODOS and TOTALREG both unset it keeps 100 rows, and with LOADTODOS = 'S' it keeps
		// every row.
		if (1 == EntityFacadeFactoryW.newEntityFacade()
				.getDSDescriptor().getDialect()) {
			
			sql = sql.replace(":TOP_SQLSERVER", " TOP 100 ");
			sql = sql.replace(":ROWNUM_ORACLE", " ");
		} else {
			sql = sql.replace(":TOP_SQLSERVER", " ");
			sql = sql.replace(":ROWNUM_ORACLE", " ");
			// no Oracle o limite de linhas vem depois da ordenação, numa consulta externa
			rownumOracle = " WHERE ((NVL(:LOADTODOS, 'N') = 'N' AND ROWNUM <= NVL(:TOTALREG, 100)) OR NVL(:LOADTODOS, 'N') = 'S') ";
		}

		sql = MacroTranslator.translate(sql);

		// A missing "expression" child gives null, which processPromptParameters treats as having
		// no prompt parameters.
		Element expression = entity.getChild("literalCriteria").getChild(
				"expression");

		resolveSql(sql, expression);
	}

	public Element getResult() {
		return this.result;
	}

	private void resolveSql(String query, Element reqElem) throws Exception {
		EntityFacade dwf = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			dwf = EntityFacadeFactoryW.newEntityFacade();
			jdbc = dwf.getJdbcWrapper();

			// Parameters are resolved first because injectEnvParametersOnSQL reads the map and the
			// list sets this fills.
			processPromptParameters(reqElem);

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Named parameters that receive no value, such as :TOTALREG when it is not sent, are
			// filled with null, so the NVL defaults apply.
			sql.setFillNamedParametersWithNull(true);

			injectEnvParametersOnSQL(sql, query);

			ResultSet rset = sql.executeQuery();

			buildResult(rset);

			rset.close();
		} catch (Exception exc) {
			exc.printStackTrace();
			throw exc;
		} finally {
			// Resources are released whether the query succeeds or fails.
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void buildResult(ResultSet rset) throws Exception {
		// Builds the result from the rows under the entity's "name" attribute.
		result = TimXMLUtils.buildEntitieResultEqualCrud(rset, entity
				.getAttributeValue("name"));
	}

	private void injectEnvParametersOnSQL(NativeSql sql, String sqlText)
			throws Exception {
		// Each entry takes one of three routes: text replacement as an IN list, an appended IN
		// filter, or a bound named parameter. In every case any ":@ID" placeholder also receives
		// the raw value text.
		Iterator ite = resolvedPromptParams.entrySet().iterator();

		while (ite.hasNext()) {
			Map.Entry item = (Map.Entry) ite.next();
			Object valueParam = item.getValue();
			boolean listaForcada = false;

			// Converte java.sql.Timestamp para java.sql.Date.
			if (valueParam instanceof Timestamp) {
				valueParam = new java.sql.Date(((Timestamp) valueParam)
						.getTime());
			}

			if ((valueParam != null) && (valueParam instanceof String)) {
				Matcher mRegexLista = REGEX_LIST
						.matcher(valueParam.toString());

				if (mRegexLista.find()) {
					// For example "@lista(1,2,3)" becomes "1,2,3" and replaces ":ID" with
					// "(1,2,3)". That forced value skips the checkedList validation.
					valueParam = mRegexLista.group(1);
					listaForcada = true;
				}
			}

			if ((multiListPromptParams.contains(item.getKey()))
					|| (listaForcada)) {
				StringBuffer inRightPart = new StringBuffer();
				inRightPart.append("(").append(listaForcada ? valueParam : checkedList(valueParam)).append(")");

				StringUtils.replaceString(":" + item.getKey(), inRightPart
						.toString(), sql.getSqlBuf(), true);
			} else {
				if (multientityListPromptParams.contains(item.getKey())) {
					StringBuffer inRightPart = new StringBuffer();
					inRightPart.append("(").append(checkedList(valueParam)).append(")");

					// For example id CODX with value "5,7" appends " AND CODX IN (5,7)" after the
					// query text and before the ORDER BY added below.
					sql.getSqlBuf().append(" AND ").append(checkedColumn((String) item.getKey()))
							.append(" IN ").append(inRightPart.toString());
				} else {
					sql.setNamedParameter((String) item.getKey(), valueParam);
				}
			}

			StringUtils.replaceString(":@" + item.getKey(),
					(valueParam == null) ? "" : valueParam.toString(), sql
							.getSqlBuf(), true);
		}
		// Sorting is appended only after every filter, so any IN filter added above comes before
		// it.
		sql.getSqlBuf().append(" ORDER BY IMVDATAALTERACAO DESC ");	
		if (rownumOracle != null) {
			// Wrapping the sorted query lets ROWNUM count rows in the sorted order.
			sql.getSqlBuf().insert(0, "SELECT * FROM (").append(")").append(rownumOracle);
		}
	}

	private static String checkedList(Object value) {
		String s = String.valueOf(value);
		if (!REGEX_SAFE_LIST.matcher(s).matches()) {
			throw new IllegalArgumentException("Lista de valores invalida.");
		}
		return s;
	}

	private static String checkedColumn(String column) {
		if (column == null || !REGEX_SAFE_COLUMN.matcher(column).matches()) {
			throw new IllegalArgumentException("Nome de coluna invalido.");
		}
		return column;
	}

	/**
	 * Lowercases the metadata and records multi-list ids as a side effect. Empty values become
	 * null. For example "integer" with "12.5" yields a BigDecimal, and "multiList:entity" strips
	 * to "entity" but keeps the raw string.
	 */
	private Object convertParamValue(Object value, String id, String metadata)
			throws Exception {
		String valueAsString = (value == null) ? null : StringUtils
				.getEmptyAsNull(value.toString());

		metadata = metadata.toLowerCase();

		boolean isMultiList = metadata.startsWith("multilist");

		if (isMultiList) {
			multiListPromptParams.add(id);
		}

		boolean isMultiEntityList = metadata.startsWith("multientitylist");

		if (isMultiEntityList) {
			multientityListPromptParams.add(id);

			// Multi-entity values are returned unconverted, before the null check.
			return valueAsString;
		}

		if (valueAsString == null)
			return null;
		try {
			if (metadata.indexOf("list") > -1) {
				metadata = metadata
						.substring(metadata.indexOf(":") + 1);
			}

			if ((metadata.startsWith("entity"))
					|| ("integer-decimal-number".indexOf(metadata) > -1)) {
				// An unparseable number falls back to the raw string instead of failing.
				try {
					return isMultiList ? valueAsString
							: BigDecimalUtil.valueOf(valueAsString);
				} catch (NumberFormatException exc) {
				}

				return valueAsString;
			} else if ("text".equals(metadata)) {
				return valueAsString;
			} else if ("boolean".equals(metadata)) {
				// "S" and "N" are kept as they are. Otherwise "true" in any case gives "S" and any
				// other text gives "N".
				if ("S-N".indexOf(valueAsString) > -1) {
					return valueAsString;
				} else {
					return Boolean.valueOf(valueAsString).booleanValue() ? "S"
							: "N";
				}
			} else if ("date-dateperiod-datecalendar".indexOf(metadata) > -1) {
				// Dates are parsed as dd/MM/yyyy, so "05/03/2020" becomes a Timestamp at 00:00 of
				// that day.
				dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyy);

				return new java.sql.Timestamp(dateFormat.parse(valueAsString)
						.getTime());
			} else {
				return null;
			}
		} catch (Exception e) {
			// Wraps any conversion failure in a registered error TIM_E00410 that names the
			// parameter, with the original exception kept as its cause.
			IllegalStateException error = (IllegalStateException) SKError
					.registry(TSLevel.ERROR, "TIM_E00410",
							new IllegalStateException(
									"Erro ao converter parametro '" + id
											+ "'. Valor informado: " + value));

			error.initCause(e);

			throw error;
		}
	}

	private void processPromptParameters(Element reqElement) throws Exception {
		// The state is reset on each call, so values from an earlier request do not carry over.
		resolvedPromptParams = new HashMap();
		multiListPromptParams = new HashSet();
		multientityListPromptParams = new HashSet();

		Element allParams = (reqElement == null) ? null : reqElement
				.getChild("prompt-parameters");

		if (allParams != null) {
			Element incomingParamsElem = reqElement
					.getChild("prompt-parameters");
			Map incomingParams = new HashMap();

			if (incomingParamsElem != null) {
				Iterator ite = incomingParamsElem.getChildren().iterator();

				// Only children with non-blank trimmed text count as supplied.
				while (ite.hasNext()) {
					Element incomingParamElem = (Element) ite.next();
					String paramID = incomingParamElem.getAttributeValue("id");
					String paramValue = StringUtils
									.getEmptyAsNull(incomingParamElem.getTextTrim());

					if (paramValue != null) {
						incomingParams.put(paramID, paramValue);
					}
				}
			}

			String[] paramsSufixes = { "", ".INI", ".FIN" };

			Iterator ite = allParams.getChildren().iterator();

			while (ite.hasNext()) {
				Element declaredParamElem = (Element) ite.next();

				boolean isRequired = Boolean.valueOf(
						declaredParamElem.getAttributeValue("required", "false"))
						.booleanValue();

				String id = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "id");
				String metadata = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "metadata");

				boolean isDatePeriod = "datePeriod".equalsIgnoreCase(metadata);

				// A datePeriod parameter skips the bare id and looks up ID.INI and ID.FIN. Any
				// other type reads only the bare id and breaks after it.
				for (int i = (isDatePeriod ? 1 : 0); i < paramsSufixes.length; i++) {
					String searchID = id + paramsSufixes[i];
					Object value = null;
					if (incomingParams.containsKey(searchID)) {
						value = convertParamValue(incomingParams.get(searchID),
								searchID, metadata);
					} else if (isRequired) {
						// A required id with no value raises TIM_E00411. An optional one is stored
						// as null.
						throw (Exception) SKError.registry(TSLevel.ERROR,
								"TIM_E00411", new Exception(
										"Erro interno: Parametro requerido '"
												+ searchID + "'."));
					}

					resolvedPromptParams.put(searchID, value);

					if (!isDatePeriod) {
						break;
					}
				}
			}
		}
		
		AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext
				.getCurrent().getAutentication();
		DateFormat hojeDf = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat inicioMesDf = new SimpleDateFormat("'01'/MM/yyyy");
		java.util.Date curDate = new java.util.Date();
				
		// These session values are written after the prompt values, so they replace any prompt
		// with the same id.
		resolvedPromptParams.put("CODUSU_LOG", authInfo.getUserID());
		resolvedPromptParams.put("CODGRU_LOG", authInfo.getGroupID());
		resolvedPromptParams.put("CODPARC_B2B", authInfo.getCodParc());
		resolvedPromptParams.put("CODVEN_LOG", ComercialUtils
				.getVendedorUsuLogado(authInfo.getUserID()));
		// Formatting and then parsing with dd/MM/yyyy drops the time, giving today at 00:00.
		resolvedPromptParams.put("HOJE", new Timestamp(hojeDf.parse(
				hojeDf.format(curDate)).getTime()));
		resolvedPromptParams.put("AGORA", new Timestamp(System
				.currentTimeMillis()));
		// The pattern fixes the day to 01, so day 17 of a month becomes day 01 of that same month
		// at 00:00.
		resolvedPromptParams.put("INICIO_MES", new Timestamp(hojeDf.parse(
				inicioMesDf.format(curDate)).getTime()));
	}	
}
