// Stand-in for the ERP host's field option (not the real product): one option of a field of the data dictionary
// (a row of TDDOPC): the value stored and the label shown.
package br.com.meldaria.modelcore.metadata;

public class FieldOption {
	private final String value;
	private final String description;

	public FieldOption(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
