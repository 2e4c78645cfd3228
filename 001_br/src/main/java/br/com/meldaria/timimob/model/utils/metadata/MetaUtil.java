/*
 * Formats data-dictionary labels for messages by delegating lookups to DataDictionaryUtils and
 * wrapping each description in double quotes. The list methods join these quoted labels with a
 * comma and a space.
 */
package br.com.meldaria.timimob.model.utils.metadata;

import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import java.util.Arrays;
import java.util.Iterator;

public class MetaUtil {
	
	public static String label(String entityName, String fieldName) throws Exception {
		return "\""+DataDictionaryUtils.getFieldMetadata(entityName, fieldName).getDescription()+"\"";
	}
	
	public static String optionLabel(String table, String field, String valor) throws Exception {
		return "\""+DataDictionaryUtils.getFieldOptionPorValor(table, field, valor).getDescription()+"\"";
	}
	
	/**
	 * Looks each name up in turn, so fields {A, B} give "labelA", "labelB" with no trailing
	 * separator, and an empty array gives an empty string.
	 */
	public static String listFields(String entityName, String[] fields) throws Exception {
		StringBuilder list = new StringBuilder();
		Iterator<String> iter = Arrays.asList(fields).iterator();
		String field = null;
		while(iter.hasNext()) {
			field = iter.next();
			list.append(label(entityName, field));
			if(iter.hasNext()) list.append(", ");
		}
		return list.toString();
	}
	
	/**
	 * Works the same way as listFields, resolving each value through optionLabel for the given
	 * table and field.
	 */
	public static String listOptions(String table, String field, String[] valores) throws Exception {
		StringBuilder list = new StringBuilder();
		Iterator<String> iter = Arrays.asList(valores).iterator();
		String valor = null;
		while(iter.hasNext()) {
			valor = iter.next();
			list.append(optionLabel(table, field, valor));
			if(iter.hasNext()) list.append(", ");
		}
		return list.toString();
	}
	
}
