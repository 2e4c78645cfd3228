// Stand-in for the ERP host's com.meldaria.util.JsonUtils: only the members TimImob calls.
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Typed reads of JSON request properties (gson); an absent, null or blank property gives null. */
public class JsonUtils {

	public JsonUtils() {
	}

	public static String getString(JsonObject json, String property) {
		JsonElement value = get(json, property);
		return value == null ? null : value.getAsString();
	}

	public static BigDecimal getBigDecimal(JsonObject json, String property) {
		JsonElement value = get(json, property);
		if (value == null) {
			return null;
		}
		String text = value.getAsString().trim();
		if (text.length() == 0) {
			return null;
		}
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Valor numérico inválido na propriedade '" + property + "': '" + text + "'.", e);
		}
	}

	/** A number is taken as milliseconds; a text as dd/MM/yyyy or dd/MM/yyyy HH:mm:ss. */
	public static Timestamp getTimestamp(JsonObject json, String property) {
		JsonElement value = get(json, property);
		if (value == null) {
			return null;
		}
		if (value.isJsonPrimitive() && ((JsonPrimitive) value).isNumber()) {
			return new Timestamp(value.getAsLong());
		}
		return TimeUtils.buildTimestamp(value.getAsString());
	}

	public static JsonObject getJsonObject(JsonObject json, String property) {
		JsonElement value = get(json, property);
		return value == null ? null : value.getAsJsonObject();
	}

	private static JsonElement get(JsonObject json, String property) {
		if (json == null || !json.has(property)) {
			return null;
		}
		JsonElement value = json.get(property);
		return value.isJsonNull() ? null : value;
	}
}
