/*
 * Adds required-property readers on top of the inherited JSON helpers. Each one reads a property
 * from a Gson object and returns it. If the property is absent or read as null, it registers an
 * ERROR through SKError under its own code and throws that MGEModelException, naming the property
 * in the message.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class JsonUtils extends com.meldaria.util.JsonUtils {

	public static JsonObject getRequiredAsJsonObject(JsonObject json, String property) throws Exception {
		// Only the presence of the key is tested here, while the other readers test the value
		// returned by the inherited getter.
		if (!json.has(property)) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01694", new MGEModelException(String.format("A propriedade %s é obrigatória.", property)));
		}
		return json.getAsJsonObject(property);
	}

	public static BigDecimal getRequiredAsBigDecimal(JsonObject json, String property) throws Exception {
		// Any null from the inherited getter raises the error, so callers of the required readers
		// never receive null.
		BigDecimal value = getBigDecimal(json, property);
		if (value == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01695", new MGEModelException(String.format("A propriedade %s é obrigatória.", property)));
		}
		return value;
	}

	public static Timestamp getRequiredAsTimestamp(JsonObject json, String property) throws Exception {
		Timestamp value = getTimestamp(json, property);
		if (value == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01696", new MGEModelException(String.format("A propriedade %s é obrigatória.", property)));
		}
		return value;
	}
	
	public static String getRequiredAsString(JsonObject json, String property) throws Exception {
		String value = getString(json, property);
		if (value == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01697", new MGEModelException(String.format("A propriedade %s é obrigatória.", property)));
		}
		return value;
	}

}
