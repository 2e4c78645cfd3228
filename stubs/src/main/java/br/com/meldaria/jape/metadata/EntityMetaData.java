// Stand-in for the ERP host's entity metadata (not the real product): an entity of the data dictionary, its table,
// primary key (read from the table's DDL), fields, references, listeners and screen hooks.
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.core.JapeSession;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMetaData {
	private final String name;
	private final String tableName;
	private final String criteria;
	private final List<String> listeners = new ArrayList<String>();
	private final Map<String, EntityReference> references = new LinkedHashMap<String, EntityReference>();
	private String crudListener;
	private String dynaformHelper;
	private EntityKey entityKey;
	private Map<String, Integer> fieldTypes;

	public EntityMetaData(String name, String tableName, String criteria) {
		this.name = name;
		this.tableName = tableName;
		this.criteria = criteria;
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return tableName;
	}

	/** The entity's main object: its table. */
	public String getMainObject() {
		return tableName;
	}

	public EntityObject getEntityObject(String name) {
		return new EntityObject(name);
	}

	/** An object (table) an entity is stored in. */
	public static class EntityObject {
		private final String table;

		public EntityObject(String table) {
			this.table = table;
		}

		public String getTable() {
			return table;
		}
	}

	public List<String> getListeners() {
		return listeners;
	}

	public String getCrudListener() {
		return crudListener;
	}

	public void setCrudListener(String crudListener) {
		this.crudListener = crudListener;
	}

	public String getDynaformHelper() {
		return dynaformHelper;
	}

	public void setDynaformHelper(String dynaformHelper) {
		this.dynaformHelper = dynaformHelper;
	}

	public void addReference(EntityReference ref) {
		references.put(ref.getName(), ref);
	}

	public EntityReference getEntityReference(String name) {
		return references.get(name);
	}

	public Collection<EntityReference> getReferences() {
		return references.values();
	}

	/** Names of the to-one references joined through the given local field. */
	public List<String> getReferencesThrough(String field) {
		List<String> names = new ArrayList<String>();
		for (EntityReference ref : references.values())
			for (br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink m : ref.getMembers())
				if (m.getLocalField().equals(field))
					names.add(ref.getName());
		return names;
	}

	public EntityCriteria getEntityCriteria() {
		return criteria == null ? null : new EntityCriteria(criteria);
	}

	public synchronized EntityKey getEntityKey() {
		if (entityKey == null)
			readTable();
		return entityKey;
	}

	/** Field name to java.sql.Types, in the table's column order. */
	public synchronized Map<String, Integer> getFieldTypes() {
		if (fieldTypes == null)
			readTable();
		return fieldTypes;
	}

	private void readTable() {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Connection conn = JapeSession.getCurrentSession().getConnection();
			DatabaseMetaData md = conn.getMetaData();
			Map<String, Integer> types = new LinkedHashMap<String, Integer>();
			try (ResultSet rs = md.getColumns(null, null, tableName, null)) {
				while (rs.next())
					types.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
			}
			if (types.isEmpty())
				throw new IllegalStateException("Tabela " + tableName + " da entidade " + name + " não existe no banco.");
			String[] keys = new String[types.size()];
			int count = 0;
			try (ResultSet rs = md.getPrimaryKeys(null, null, tableName)) {
				while (rs.next()) {
					keys[rs.getInt("KEY_SEQ") - 1] = rs.getString("COLUMN_NAME");
					count++;
				}
			}
			List<EntityKeyMember> members = new ArrayList<EntityKeyMember>();
			for (int i = 0; i < count; i++)
				members.add(new EntityKeyMember(keys[i]));
			fieldTypes = types;
			entityKey = new EntityKey(members);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
