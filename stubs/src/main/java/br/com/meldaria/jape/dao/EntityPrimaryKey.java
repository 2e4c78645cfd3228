// Stand-in for the ERP host's entity primary key (not the real product): the key values in key-field order.
package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.util.Arrays;

public class EntityPrimaryKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntityPrimaryKey && Arrays.equals(values, ((EntityPrimaryKey) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return values.length == 1 ? String.valueOf(values[0]) : Arrays.toString(values);
	}
}
