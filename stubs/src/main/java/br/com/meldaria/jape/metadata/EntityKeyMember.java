// Stand-in for the ERP host's entity key member (not the real product): one field of an entity's primary key.
package br.com.meldaria.jape.metadata;

public class EntityKeyMember {
	private final String fieldName;

	public EntityKeyMember(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
