/*
 * Turns an XML element of prompt parameters into a map of typed values. The constructor runs two
 * passes in order. First, processPromptParameters reads the children, checks required ones, and
 * converts each raw text by its metadata through convertParamValue into resolvedPromptParams. Then
 * buildParams rewrites those values into params, the only map the getters expose. The same child
 * elements give both the incoming values (text by id) and the declarations (id, metadata,
 * required).
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class PromptParamLeitorXml {
	private static Pattern REGEX_LIST = Pattern.compile("@lista\\(([0-9,-A-Z]+)\\)", Pattern.CASE_INSENSITIVE);
	
	private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";
	private SimpleDateFormat dateFormat = new SimpleDateFormat();
	/**
	 * Ids whose lowercased metadata starts with multilist, collected during conversion.
	 */
	private Set multiListPromptParams;
	private Map resolvedPromptParams;
	private Element promptParamsEl;
	private Map<String, Object> params;

	public PromptParamLeitorXml(Element promptParamsEl) throws Exception {
		this.promptParamsEl = promptParamsEl;
		this.params = new HashMap<>();
		processParameters();
	}
	
	private void processParameters() throws Exception{
		processPromptParameters();
		buildParams();
	}
	
	private void buildParams() throws Exception{
		Iterator it = resolvedPromptParams.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			Object valueParam = pair.getValue();
			boolean listaForcada = false;
			// A Timestamp from date conversion is replaced by a java.sql.Date built from the same
			// millisecond time.
			if(valueParam instanceof java.sql.Timestamp) {
				Timestamp data = (Timestamp) valueParam;
				valueParam = new Date(data.getTime());
			}
			if( valueParam != null && valueParam instanceof String) {
				Matcher mRegexLista = REGEX_LIST.matcher(valueParam.toString());
				// A string such as "@lista(1,2,3)" is replaced by the captured "1,2,3"; other
				// strings pass unchanged.
				if(mRegexLista.find()) {
					valueParam = mRegexLista.group(1);
					listaForcada = true;
				}
			}
			params.put((String) pair.getKey(), valueParam);
		}
	}

	private Object convertParamValue(Object value, String id, String metadata) throws Exception {
		// Text that getEmptyAsNull turns into null converts to null, but a multilist id is still
		// recorded before that return.
		String valueAsString = value == null ? null : StringUtils.getEmptyAsNull(value.toString());

		metadata = metadata.toLowerCase();
		
		boolean isMultiList = metadata.startsWith("multilist");
		if (isMultiList) {
			multiListPromptParams.add(id);
		}
		if (valueAsString == null) {
			return null;
		}
		try {
			// For list metadata the type follows the colon, so "multilist:entity" becomes
			// "entity".
			if (metadata.indexOf("list") > -1) {
				metadata = metadata.substring(metadata.indexOf(":") + 1);
			}
			// This is a substring test, so "integer", "decimal" and "number" all match. Multilist
			// values stay strings, and an unparseable number falls back to the raw string instead
			// of failing.
			if (metadata.startsWith("entity") || "integer-decimal-number".indexOf(metadata) > -1) {
				try {
					return isMultiList ? valueAsString : BigDecimalUtil.valueOf(valueAsString);
				} catch(NumberFormatException e) {
				}
				return valueAsString;
			}
			
			// String
			if ("text".equals(metadata)) {
				return valueAsString;
			}
			// Boolean
			if ("boolean".equals(metadata)) {
				// Values found inside "S-N" are returned as given. Anything else becomes "S" only
				// for a case-insensitive "true", so "yes" gives "N".
				if ("S-N".indexOf(valueAsString) > -1) {
					return (String) valueAsString;
				}
				boolean valueAsBoolean = Boolean.valueOf(valueAsString).booleanValue();
				return valueAsBoolean ? "S" : "N";
			}
			
			// Date
			if ("date-dateperiod-datecalendar".indexOf(metadata) > -1) {
				// default mask date
				this.dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyy);
				// Parsed with the dd/MM/yyyy mask into a Timestamp; a parse failure goes to the
				// catch below.
				return new Timestamp(this.dateFormat.parse(valueAsString).getTime());
			}
			
		} catch (Exception e) { 
			// Any conversion failure is registered as TIM_E00480 and rethrown as
			// IllegalStateException, with the original exception as its cause.
			IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR,"TIM_E00480", new IllegalStateException("Erro ao converter parametro '" + id + "'. Valor informado: " + value));
			error.initCause(e);
			throw error;
		}
		// Metadata that matches no branch converts to null.
		return null;
	}

	private void processPromptParameters() throws Exception {
		this.resolvedPromptParams = new HashMap<>();
		this.multiListPromptParams = new HashSet();
		Element allParamsElem = this.promptParamsEl == null ? null : this.promptParamsEl;
		if (allParamsElem != null) {
			Element incomingParamsElem = this.promptParamsEl;
			Map incomingParams = new HashMap();
			if (incomingParamsElem != null) {
				Iterator ite = incomingParamsElem.getChildren().iterator();
				while (ite.hasNext()) {
					Element incomingParamElem = (Element) ite.next();
					String paramID = incomingParamElem.getAttributeValue("id");
					// Only non-blank trimmed texts are collected, so an empty element counts as
					// absent.
					String paramValue = StringUtils.getEmptyAsNull(incomingParamElem.getTextTrim());
					if (paramValue != null) {
						incomingParams.put(paramID, paramValue);
					}
				}
			}
			String[] paramsSufixes = { "", ".INI", ".FIN" };

			Iterator ite = allParamsElem.getChildren().iterator();
			while (ite.hasNext()) {
				Element declaredParamElem = (Element) ite.next();
				boolean isRequired = Boolean.valueOf(declaredParamElem.getAttributeValue("required", "false"))
						.booleanValue();
				String id = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "id");
				String metadata = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "metadata");

				boolean isDatePeriod = "datePeriod".equalsIgnoreCase(metadata);
				// For datePeriod, only the .INI and .FIN keys are resolved, so id DT gives DT.INI
				// and DT.FIN. Other types resolve just the plain id and break after one pass.
				for (int i = isDatePeriod ? 1 : 0; i < paramsSufixes.length; i++) {
					String searchID = id + paramsSufixes[i];
					Object value = null;
					if (incomingParams.containsKey(searchID)) {
						value = convertParamValue(incomingParams.get(searchID), searchID, metadata);
					} else if (isRequired) {
						throw (Exception) SKError.registry(TSLevel.ERROR,"TIM_E00481", new Exception("Erro interno: Parametro requerido '" + searchID + "'."));
					}
					// An optional key that is missing is still stored, with a null value.
					this.resolvedPromptParams.put(searchID, value);
					if (!isDatePeriod) {
						break;
					}
				}
			}
		}
	}
	

	public Object getParam(String key) {
		return params.get(key);
	}
	
	public Map<String, Object> getParams()
	{
		return params;
	}
}
