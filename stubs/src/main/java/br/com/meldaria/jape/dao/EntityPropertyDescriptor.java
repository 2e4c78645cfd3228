// Stand-in for the ERP host's field descriptor (not the real product): a field of an entity and the references
// that join through it.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityReference;

import java.util.List;

public class EntityPropertyDescriptor {
	private final String name;
	private final int sqlType;
	private final List<EntityReference> references;

	public EntityPropertyDescriptor(String name, int sqlType, List<EntityReference> references) {
		this.name = name;
		this.sqlType = sqlType;
		this.references = references;
	}

	public String getName() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	public List<EntityReference> getReferences() {
		return references;
	}
}
