/*
 * Maps the one-letter TIPCAMPO codes stored in the data dictionary to enum constants through
 * translate, and back to codes through getValue.
 */
package br.com.meldaria.timimob.model.utils.metadata;

public enum FieldType {
	
	INTEIRO("I")
	, FLOAT("F")
	, STRING("S")
	, DATE("D")
	, TIME("T")
	, DATETIME("H")
	, BLOB("B")
	, CLOB("C");
	
	private String type;
	
	FieldType(String type) {
		this.type = type;
	}
	
	public String getValue() {
		return this.type;
	}
	
	/**
	 * Matches codes case-sensitively; null, lowercase or unknown codes such as "X" return null
	 * rather than throwing.
	 */
	public static FieldType translate(String value) {
		if("I".equals(value)) return INTEIRO;
		else if("F".equals(value)) return FLOAT;
		else if("S".equals(value)) return STRING;
		else if("D".equals(value)) return DATE;
		else if("T".equals(value)) return TIME;
		else if("H".equals(value)) return DATETIME;
		else if("B".equals(value)) return BLOB;
		else if("C".equals(value)) return CLOB;
		return null;
	}
	
}
