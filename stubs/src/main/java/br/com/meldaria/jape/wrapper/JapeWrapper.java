// Stand-in for the ERP host's Jape wrapper (not the real product): finds and removes one entity's rows through
// the entity DAO on the current Jape session (entity listeners fire around each removal).
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;

import java.math.BigDecimal;
import java.util.List;

public class JapeWrapper {

	private final String entityName;

	public JapeWrapper(String entityName) {
		this.entityName = entityName;
	}

	private EntityDAO dao() {
		return EntityDAO.getInstance(entityName);
	}

	/** The row with this primary key (key fields in their order), or null when there is none. */
	public DynamicVO findByPK(Object... keyValues) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return dao().findByPK(key(keyValues));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** The one row that the where clause finds, or null when none; more than one is an error. */
	public DynamicVO findOne(String where, Object... params) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			List<DynamicVOPojo> rows = dao().find(where, params, null, 2);
			if (rows.size() > 1)
				throw new IllegalStateException("Mais de um registro de " + entityName + " encontrado para: " + where);
			return rows.isEmpty() ? null : rows.get(0);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** Removes the row with this primary key; false when there is none. */
	public boolean delete(Object... keyValues) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityPrimaryKey pk = key(keyValues);
			if (dao().findByPK(pk) == null)
				return false;
			dao().delete(pk);
			return true;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** Removes the rows that the where clause finds, one by one; returns how many. */
	public int deleteByCriteria(String where, Object... params) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityDAO dao = dao();
			List<DynamicVOPojo> rows = dao.find(where, params, null, 0);
			for (DynamicVOPojo row : rows)
				dao.delete(dao.getPrimaryKeyFromValueObject(row));
			return rows.size();
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static EntityPrimaryKey key(Object[] keyValues) {
		Object[] values = new Object[keyValues == null ? 0 : keyValues.length];
		for (int i = 0; i < values.length; i++)
			values[i] = keyValues[i] instanceof Integer || keyValues[i] instanceof Long
					? BigDecimal.valueOf(((Number) keyValues[i]).longValue()) : keyValues[i];
		return new EntityPrimaryKey(values);
	}
}
