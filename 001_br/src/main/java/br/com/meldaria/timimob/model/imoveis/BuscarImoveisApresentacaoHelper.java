/*
 * Runs the property search and returns its XML result. executarBusca loads a SQL file, translates
 * it for facContext and caps rows by a parameter. resolveSql opens a session, resolves the prompt
 * parameters, injects them into the SQL, runs it and builds an "entidades" element with one child
 * per row through BuscaResultBuilder. It also optionally logs the search as prospect interest and
 * sets LAT/LNG from the median of valid coordinates. processPromptParameters must run before
 * injectSQLAndParameters, because it fills the maps and sets that the injection reads.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class BuscarImoveisApresentacaoHelper {

	private static Pattern REGEX_LIST = Pattern.compile("@lista\\(([0-9,-A-Z]+)\\)", Pattern.CASE_INSENSITIVE);
	/**
	 * One list item: a signed number with optional decimals, a single-quoted string using doubled
	 * quotes inside, or an identifier.
	 */
	private static String SQL_LIST_ITEM = "(-?[0-9]+(\\.[0-9]+)?|'([^']|'')*'|[A-Za-z_][A-Za-z0-9_]*)";
	/**
	 * The whole value must be such items separated by commas: "1, 2,'A''B'" matches, "1;2" does
	 * not.
	 */
	private static Pattern REGEX_SQL_LIST = Pattern.compile("\\s*" + SQL_LIST_ITEM + "(\\s*,\\s*" + SQL_LIST_ITEM + ")*\\s*");
	/**
	 * Allowed values for a column placeholder: a number, or an identifier that may also contain $,
	 * # and dots, such as "T.NOME".
	 */
	private static Pattern REGEX_SQL_COLUMN = Pattern.compile("-?[0-9]+(\\.[0-9]+)?|[A-Za-z_][A-Za-z0-9_$#.]*");
	private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";

	/**
	 * Parses date-type prompt values in convertParamValue.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_MASK_ddMMyyyy);

	/**
	 * Ids whose values are inlined into the SQL text instead of bound; filled by
	 * convertParamValue.
	 */
	private Set<String> multiListPromptParams;
	private Set<String> multientityListPromptParams;
	/**
	 * Parameter id to converted value, plus the logon values added at the end of
	 * processPromptParameters.
	 */
	private Map<String, Object> resolvedPromptParams;

	private InfosChavesForViewBuilder infosChavesBuilder;
	private BuscaResultBuilder resultBuilder;

	private BigDecimal facContext;

	/**
	 * Built by resolveSql and returned by executarBusca.
	 */
	private Element result;

	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	
	private MGEParameters mgetim = new MGEParameters("mge.tim");
	
	public BuscarImoveisApresentacaoHelper() throws Exception {

	}

	public Element executarBusca(Element promptParams) throws Exception {
		facContext = XMLUtils.getAttributeAsBigDecimal(promptParams, "facContext");

		infosChavesBuilder = new InfosChavesForViewBuilder(facContext);
		resultBuilder = new BuscaResultBuilder(facContext, infosChavesBuilder);

		String sql;
		sql = SqlUtil.loadSql(BuscarImoveisApresentacaoHelper.class, "BuscarImoveisApresentacaoQuery.sql");

		QueryTranslator translator = new QueryTranslator();
		sql = translator.translate(sql, facContext);

		// 100 is passed as the fallback value for the row cap.
		BigDecimal maxRows = BigDecimalUtil.getValue(mgetim.asBigDecimal("br.com.meldaria.timimob.parametro.timqtdregaprimv"),  BigDecimal.valueOf(100) );
		 // Fills the result field rather than returning it.
		 resolveSql(sql, promptParams, maxRows.intValue());

		return result;
	}

	private void resolveSql(String query, Element promptParams, int maxRows) throws Exception {
		EntityFacade dwfEntityFacade = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset;

		ResultSetVisitor rsetv = new ResultSetVisitor();

		try {
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// Must come before injectSQLAndParameters, which reads the maps and sets filled here.
			processPromptParameters(promptParams);
			sql = new NativeSql(jdbc);

			// Fetch size and max rows both use the same cap.
			sql.setFetchSize(maxRows);
			sql.setMaxRows(maxRows);

			injectSQLAndParameters(sql, query);
			
			// Named placeholders with no resolved value are filled with null.
			sql.setFillNamedParametersWithNull(true); 

			rset = sql.executeQuery();
			
			// Rows are read from the visitor only after the finally block releases the statement
			// and session.
			rsetv.visit(rset);
			rset.close();
		} finally {
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

		result = new Element("entidades");
		result.setAttribute("name", "TimImovel");

		
		/*
		 * Registrar interesse do prospect
		 */
		List<Map<String,Object>> rows = rsetv.getRows();
		// The row count, at most maxRows, is logged as the number of results.
		registrarInteresseProspect(promptParams, BigDecimal.valueOf( rows.size() ) );
		
		
		/*
		 * Infomações para o cálculo do centro geocoden.
		 */
		Set<BigDecimal> imoveisResultados = new TreeSet<>();
		
		List<BigDecimal> latList = new ArrayList<>();
		List<BigDecimal> lngList = new ArrayList<>();

		for (Map<String, Object> row : rows) {
			imoveisResultados.add( (BigDecimal) row.get("IMVCODIGO") );
			
			// Only pairs passing isValid are added, so the two lists always have the same length.
			LatLng latLng = new LatLng((BigDecimal) row.get("IMVLATITUDEGPS"), (BigDecimal) row.get("IMVLONGITUDEGPS"));
			
			if(latLng.isValid()) {
				latList.add( latLng.getLat() );
				lngList.add( latLng.getLng() );
			}
			
			resultBuilder.build(row, result);
		}
		
		// centro pela mediana das coordenadas
		BigDecimal lat = null;
		BigDecimal lng = null;
		if(latList.size() == 1) {
			lat = latList.get(0);
			lng = lngList.get(0);
		} else if(latList.size() > 1) {
			// Each list is sorted on its own, so the center need not be any single property's
			// point.
			Collections.sort(latList);
			Collections.sort(lngList);
			if(latList.size() % 2 == 0) {
				BigDecimal left = latList.get( (latList.size() / 2) -1);
				BigDecimal right = latList.get( latList.size() / 2);
				// With latitudes 1, 3, 5 and 7, the middle pair is 3 and 5, giving 4 at scale 10.
				lat = BigDecimalUtil.divide(left.add(right), BigDecimal.valueOf(2), 10);
				
				left = lngList.get( (lngList.size() / 2) -1);
				right = lngList.get( lngList.size() / 2);
				lng = BigDecimalUtil.divide(left.add(right), BigDecimal.valueOf(2), 10);
			} else {
				// With three values, index 1 is the middle one.
				lat = latList.get( latList.size() / 2);
				lng = lngList.get( lngList.size() / 2);
			}
		}
		
		/*
		 * Coordenada padrão da empresa (caso não haja outra...)
		 */
		if(lat == null && rows.size() > 0) {
			EmpresaByImovelResolver empresaResolver = new EmpresaByImovelResolver( (BigDecimal) rows.get(0).get("IMVCODIGO"));
			empresaResolver.resolve();
			
			DynamicVO empresaVO = empresaResolver.getEmpresaVO();
			LatLng latLng = LatLng.createFromEmpresa(empresaVO);
			
			if(latLng.isValid()) {
				lat = latLng.getLat();
				lng = latLng.getLng();
			}
			
		}
		
		if(lat != null) {
			result.setAttribute("LAT", String.valueOf(lat));
			result.setAttribute("LNG", String.valueOf(lng));
		}
	}

	/**
	 * Walks every resolved parameter, rewriting the SQL text or binding a named parameter, and
	 * appends the final text only once at the end.
	 */
	private void injectSQLAndParameters(NativeSql nsql, String sql) throws Exception {

		for (Map.Entry<String, Object> item : resolvedPromptParams.entrySet()) {
			Object valueParam = item.getValue();
			// Bound as a java.sql.Date built from the same milliseconds.
			if (valueParam instanceof Timestamp)
				valueParam = new java.sql.Date(((Timestamp) valueParam).getTime());
			/*
			 * Caso esteja incluida na sentenca a clausula '@lista(x,y,z,)'.
			 */
			boolean listaForcada = false;
			if (valueParam != null && valueParam instanceof String) {
				Matcher mRegexLista = REGEX_LIST.matcher(valueParam.toString());
				if (mRegexLista.find()) {
					// Only the text inside the parentheses is kept, so "@lista(1,2)" becomes
					// "1,2".
					valueParam = mRegexLista.group(1);
					listaForcada = true;
				}
			}

			if (multiListPromptParams.contains(item.getKey()) || listaForcada) {
				checkSqlValue(item.getKey(), valueParam, REGEX_SQL_LIST);
				// With key STATUS and value "1,2", ":STATUS" becomes "(1,2)".
				sql = sql.replace(":" + item.getKey(), "(" + valueParam + ")");
			} else if (multientityListPromptParams.contains(item.getKey())) {
				// A null multi-entity list becomes "(-1)", so a clause such as IN (:X) still
				// parses.
				if (valueParam == null)
					sql = sql.replace(":" + item.getKey(), "(-1)");
				else {
					checkSqlValue(item.getKey(), valueParam, REGEX_SQL_LIST);
					sql = sql.replace(":" + item.getKey(), "(" + valueParam + ")");
				}
			} else {
				// Anything not inlined is bound by name.
				nsql.setNamedParameter(item.getKey(), valueParam);
			}

			// implementação para adicionar o nome da coluna a ser filtrada
			// IMPORTANTE: utilizar com cautela pois pode haver o risco de injeção de
			// sql injections
			if (sql.contains(":@" + item.getKey()))
				checkSqlValue(item.getKey(), valueParam, REGEX_SQL_COLUMN);
			// The raw value is written where the column name goes; null gives an empty string, and
			// the replace does nothing when the placeholder is absent.
			sql = sql.replace(":@" + item.getKey(), valueParam == null ? "" : valueParam.toString());
		}

		nsql.appendSql(sql);
	}

	/**
	 * A null value passes; any other value must match the pattern in full.
	 */
	private void checkSqlValue(String key, Object value, Pattern pattern) throws Exception {
		if (value != null && !pattern.matcher(value.toString()).matches())
			throw new MGEModelException("Valor inválido para o parâmetro '" + key + "'.");
	}

	/**
	 * Makes two passes over the same children. The first keeps non-empty values, plus
	 * multientitylist entries even when empty. The second converts each declared parameter, throws
	 * for a required one with no value, and stores null otherwise. Logon values are then added,
	 * overwriting any prompt with the same id.
	 */
	private void processPromptParameters(Element promptParams) throws Exception {
		resolvedPromptParams = new HashMap<String, Object>();
		multiListPromptParams = new HashSet<String>();
		multientityListPromptParams = new HashSet<String>();
		if (promptParams != null) {
			Element incomingParamsElem = promptParams;
			Map incomingParams = new HashMap();

			for (Element incomingParamElem : (List<Element>) incomingParamsElem.getChildren()) {
				String paramID = incomingParamElem.getAttributeValue("id");
				String metadata = XMLUtils.getRequiredAttributeAsString(incomingParamElem, "metadata");

				String paramValue = StringUtils.getEmptyAsNull(incomingParamElem.getTextTrim());

				// Empty multi-entity entries are kept so convertParamValue registers them and
				// injection turns them into "(-1)".
				if (metadata.startsWith("multientitylist") || (paramValue != null))
					incomingParams.put(paramID, paramValue);
			}

			for (Element declaredParamElem : (List<Element>) promptParams.getChildren()) {

				// A missing "required" attribute counts as false.
				boolean isRequired = Boolean.valueOf(declaredParamElem.getAttributeValue("required", "false"));

				String id = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "id");
				String metadata = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "metadata");

				Object value = null;
				if (incomingParams.containsKey(id)) {
					value = convertParamValue(incomingParams.get(id), id, metadata);
				} else {
					if (isRequired)
						throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E00328",
								new Exception("Erro interno: Parametro requerido '" + id + "'."));
				}
				resolvedPromptParams.put(id, value);
			}
		}

		/* ****************************************************************
		 * ANEXANDO INFORMACOES DE LOGON
		 */
		AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();

		DateFormat hojeDf = new SimpleDateFormat("dd/MM/yyyy");
		// Formats the current month with a literal day "01"; parsing it back with hojeDf gives
		// midnight on the first of the month.
		DateFormat inicioMesDf = new SimpleDateFormat("'01'/MM/yyyy");

		java.util.Date curDate = new java.util.Date();

		resolvedPromptParams.put("CODUSU_LOG", authInfo.getUserID());
		resolvedPromptParams.put("CODGRU_LOG", authInfo.getGroupID());
		resolvedPromptParams.put("CODPARC_B2B", authInfo.getCodParc());

		resolvedPromptParams.put("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));

		// Formatting and parsing the date drops the time of day, leaving today's midnight.
		resolvedPromptParams.put("HOJE", new Timestamp(hojeDf.parse(hojeDf.format(curDate)).getTime()));
		resolvedPromptParams.put("AGORA", new Timestamp(System.currentTimeMillis()));
		resolvedPromptParams.put("INICIO_MES", new Timestamp(hojeDf.parse(inicioMesDf.format(curDate)).getTime()));
	}

	/**
	 * Returns a value typed by the metadata: numbers as BigDecimal, text as is, booleans as
	 * "S"/"N", dates as Timestamp. It records multilist and multientitylist ids as a side effect.
	 */
	private Object convertParamValue(Object value, String id, String metadata) throws Exception {
		String valueAsString = (value == null) ? null : StringUtils.getEmptyAsNull(value.toString());

		// Lower-cased so every metadata check below is case-insensitive.
		metadata = metadata.toLowerCase();

		boolean isMultiList = metadata.startsWith("multilist");
		if (isMultiList)
			multiListPromptParams.add(id);

		boolean isMultiEntityList = metadata.startsWith("multientitylist");
		if (isMultiEntityList) {
			multientityListPromptParams.add(id);
			return valueAsString;
		}

		if (valueAsString == null)
			return null;
		try {
			// Keeps what follows the first colon, e.g. "list:integer" becomes "integer".
			if (metadata.indexOf("list") > -1)
				metadata = metadata.substring(metadata.indexOf(":") + 1);

			// A substring test: "decimal", "integerinterval" or "number" pass, as does any
			// metadata contained in that string.
			if ((metadata.startsWith("entity")) || ("integer-decimal-number-decimalinterval-integerinterval"
					.indexOf(metadata) > -1)) {
				try {
					// Multilist values stay strings because they are inlined as text.
					return (isMultiList) ? valueAsString : BigDecimalUtil.valueOf(valueAsString);
				} catch (NumberFormatException ex) {
				}
				// Values that fail numeric parsing are returned as the original string.
				return valueAsString;
			}

			if ("text".equals(metadata))
				return valueAsString;
			if ("boolean".equals(metadata)) {
				// "S" and "N" pass unchanged; otherwise "true" in any case gives "S" and anything
				// else "N".
				if ("S-N".indexOf(valueAsString) > -1)
					return valueAsString;
				return Boolean.valueOf(valueAsString).booleanValue() ? "S" : "N";
			}
			if ("date-dateperiod-datecalendar".indexOf(metadata) > -1) {
				// Date types are parsed with the dd/MM/yyyy pattern.
				return new Timestamp(this.dateFormat.parse(valueAsString).getTime());
			}
		} catch (Exception ex) {
			// Any conversion failure is registered and rethrown with the parameter id and the raw
			// value.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00329",
					new MGEModelException(
							"Erro ao converter parametro '" + id + "'. Valor informado: " + value));
		}
		// Metadata matching none of the cases yields null.
		return null;
	}
	
	/**
	 * When the parameter is on, stores the full prompt XML, the result count, the current time and
	 * the user as one TimInteresseProspect record.
	 */
	private void registrarInteresseProspect(Element element, BigDecimal resultados) throws Exception {
		boolean registrar = mgetim.asBoolean("br.com.meldaria.timimob.parametro.timregbusimv");
		if(registrar) {
			String parametros = XMLUtils.elementToString(element);
			
			DynamicVO interesse = dwf.newVO("TimInteresseProspect");
			interesse.setProperty("LPPRESULTADOS", resultados );
			interesse.setProperty("LPPDHINC", new Timestamp( System.currentTimeMillis() ) );
			interesse.setProperty("LPPUSUARIO", new TimAuthenticationInfo().getCodUsuario() );
			interesse.setProperty("LPPXML", parametros.toCharArray());
			
			dwf.createEntity("TimInteresseProspect", interesse);
		}
	}
	
}
