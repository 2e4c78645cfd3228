// Stand-in for the ERP host's reference link (not the real product): one pair of fields joining an entity to the
// entity it references (the local field, and the target entity's field it equals).
package br.com.meldaria.modelcore.dwfdata;

public class DynamicReferenceLink {
	private final String localField;
	private final String targetField;

	public DynamicReferenceLink(String localField, String targetField) {
		this.localField = localField;
		this.targetField = targetField;
	}

	public String getLocalField() {
		return localField;
	}

	public String getTargetField() {
		return targetField;
	}
}
