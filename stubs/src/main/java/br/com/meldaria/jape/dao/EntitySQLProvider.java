// Stand-in for the ERP host's SQL provider of an entity (not the real product): its fields by name.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntitySQLProvider {
	private final EntityMetaData entity;

	public EntitySQLProvider(EntityMetaData entity) {
		this.entity = entity;
	}

	public Map<String, EntityPropertyDescriptor> getAllFieldsByName() {
		Map<String, EntityPropertyDescriptor> fields = new LinkedHashMap<String, EntityPropertyDescriptor>();
		for (Map.Entry<String, Integer> f : entity.getFieldTypes().entrySet()) {
			List<EntityReference> refs = new ArrayList<EntityReference>();
			for (String refName : entity.getReferencesThrough(f.getKey()))
				refs.add(entity.getEntityReference(refName));
			fields.put(f.getKey(), new EntityPropertyDescriptor(f.getKey(), f.getValue(), refs));
		}
		return fields;
	}
}
