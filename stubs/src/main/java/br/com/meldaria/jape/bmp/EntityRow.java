// Stand-in for the ERP host's persistent entity implementation (not the real product): one row of an entity's
// table, by primary key; setValueObject writes the changed fields (entity listeners fire), remove deletes the row.
// The fields of a value object the row gave out that its holder left as they were take the row's current values when it
// is written back (the row may have been written meanwhile through another handle), as the host writes only what changed.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public class EntityRow implements PersistentLocalEntity {
	private final EntityDAO dao;
	private EntityPrimaryKey key;
	private boolean removed;
	private DynamicVOPojo readAhead;
	private Map<String, Object> givenOut;

	public EntityRow(EntityDAO dao, EntityPrimaryKey key) {
		this.dao = dao;
		this.key = key;
	}

	/** A row read by a finder: its first value object is the one the finder read (the host's read-ahead on find). */
	public EntityRow(EntityDAO dao, EntityPrimaryKey key, DynamicVOPojo readAhead) {
		this(dao, key);
		this.readAhead = readAhead;
	}

	public EntityDAO getDAO() {
		return dao;
	}

	public EntityVO getValueObject() throws PersistenceException {
		if (readAhead != null) {
			DynamicVOPojo vo = readAhead;
			readAhead = null;
			givenOut = new HashMap<String, Object>(vo.getProperties());
			return vo;
		}
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			DynamicVOPojo vo = dao.findByPK(key);
			if (vo == null)
				throw new PersistenceException(dao.getEntity().getName() + " não encontrado: " + key);
			givenOut = new HashMap<String, Object>(vo.getProperties());
			return vo;
		} catch (PersistenceException e) {
			throw e;
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public EntityVO getValueObject(String name) throws PersistenceException {
		return getValueObject();
	}

	public EntityVO getValueObject(String name, int loadPolicy) throws PersistenceException {
		return getValueObject();
	}

	public void setValueObject(EntityVO vo) throws PersistenceException {
		readAhead = null;
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			if (givenOut != null && vo instanceof DynamicVOPojo) {
				DynamicVOPojo current = dao.findByPK(key);
				Map<String, Object> values = ((DynamicVOPojo) vo).getProperties();
				if (current != null)
					for (Map.Entry<String, Object> e : current.getProperties().entrySet())
						if (givenOut.containsKey(e.getKey()) && same(givenOut.get(e.getKey()), values.get(e.getKey()))
								&& !same(givenOut.get(e.getKey()), e.getValue()))
							values.put(e.getKey(), e.getValue());
			}
			givenOut = null;
			dao.update(key, (DynamicVO) vo);
			key = dao.getPrimaryKeyFromValueObject((DynamicVO) vo);
		} catch (PersistenceException e) {
			throw e;
		} catch (Exception e) {
			throw PersistenceException.wrap(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public boolean isValid() {
		return !removed;
	}

	public void makeActive() {
	}

	public EJBLocalHome getEJBLocalHome() throws EJBException {
		return null;
	}

	public Object getPrimaryKey() throws EJBException {
		return key;
	}

	public boolean isIdentical(EJBLocalObject other) throws EJBException {
		return other instanceof EntityRow && ((EntityRow) other).dao == dao && ((EntityRow) other).key.equals(key);
	}

	public void remove() throws RemoveException, EJBException {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			dao.delete(key);
			removed = true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal)
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		return Objects.equals(a, b);
	}
}
