/*
 * Reads a JsonObject member as a Comparable: numbers become BigDecimal, strings become String and
 * booleans become Boolean. A missing member, a JSON null, an object or an array gives null.
 */
package br.com.meldaria.timimob.model.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class PropertyAcessorJsonObject implements PropertyAcessor<JsonObject> {

	@Override
	public Comparable<Object> get(JsonObject obj, String property) {
		if(obj.has(property) == false) {
			return null;
		}
		JsonElement element = obj.get(property);
		if(element.isJsonNull()) {
			return null;
		}
		if(element.isJsonPrimitive() == false) {
			return null;
		}
		
		
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		
		Object value = null;
		// Numbers go through getAsBigDecimal, so 1 and 1.0 compare as equal.
		if(primitive.isNumber()) {
			value = primitive.getAsBigDecimal();
		} else if(primitive.isString()) {
			value = primitive.getAsString();
		} else if(primitive.isBoolean()) {
			value = primitive.getAsBoolean();
		}
		
		
		return (Comparable) value;
	}

}
