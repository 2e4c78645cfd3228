/*
 * Reads a map entry by key and casts it to Comparable; an absent key gives null.
 */
package br.com.meldaria.timimob.model.utils;

import java.util.Map;

public class PropertyAcessorMap implements PropertyAcessor<Map> {

	@Override
	public Comparable<Object> get(Map obj, String property) {
		return (Comparable) obj.get(property);
	}

}
