// Stand-in for the ERP host's modified-fields set of an update (not the real product): field -> {old, new} value.
// A field the update leaves as it was gives its value in the row as both its old and its new value.
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModifingFields {
	private final Map<String, Object[]> fields = new LinkedHashMap<String, Object[]>();
	private boolean reavaliate;
	private DynamicVO oldVO;
	private DynamicVO newVO;

	public ModifingFields() {
	}

	/** The fields of an update of the row oldVO to newVO. */
	public ModifingFields(DynamicVO oldVO, DynamicVO newVO) {
		this.oldVO = oldVO;
		this.newVO = newVO;
	}

	public void put(String field, Object oldValue, Object newValue) {
		fields.put(field, new Object[] { oldValue, newValue });
	}

	public void clear() {
		fields.clear();
	}

	public boolean isModifing(String field) {
		return fields.containsKey(field);
	}

	/** True when any of the fields, given separated by commas, is being modified. */
	public boolean isModifingAny(String fieldList) {
		for (String field : fieldList.split("\\s*,\\s*"))
			if (fields.containsKey(field.trim()))
				return true;
		return false;
	}

	public Object getOldValue(String field) {
		Object[] v = fields.get(field);
		return v != null ? v[0] : oldVO == null ? null : oldVO.getProperty(field);
	}

	public Object getNewValue(String field) {
		Object[] v = fields.get(field);
		return v != null ? v[1] : newVO == null ? null : newVO.getProperty(field);
	}

	/** The names of the fields being modified (its toArray() gives them as a String[]). */
	public FieldNames keySet() {
		return new FieldNames();
	}

	public class FieldNames extends AbstractSet<String> {
		public Iterator<String> iterator() {
			return fields.keySet().iterator();
		}

		public int size() {
			return fields.size();
		}

		@Override
		public String[] toArray() {
			return fields.keySet().toArray(new String[0]);
		}
	}

	public int size() {
		return fields.size();
	}

	public boolean isEmpty() {
		return fields.isEmpty();
	}

	public boolean isReavaliate() {
		return reavaliate;
	}

	public void setReavaliate(boolean reavaliate) {
		this.reavaliate = reavaliate;
	}
}
