// Stand-in for the ERP host's value-object property (not the real product): a name and its value.
package br.com.meldaria.jape.vo;

public class VOProperty {
	private final String name;
	private final Object value;

	public VOProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
