// Stand-in for the ERP host's persistent entity implementation (not the real product): one row of an entity's
// table, by primary key; setValueObject writes the changed fields (entity listeners fire), remove deletes the row.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.EntityVO;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public class EntityRow implements PersistentLocalEntity {
	private final EntityDAO dao;
	private EntityPrimaryKey key;
	private boolean removed;

	public EntityRow(EntityDAO dao, EntityPrimaryKey key) {
		this.dao = dao;
		this.key = key;
	}

	public EntityDAO getDAO() {
		return dao;
	}

	public EntityVO getValueObject() throws PersistenceException {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			DynamicVOPojo vo = dao.findByPK(key);
			if (vo == null)
				throw new PersistenceException(dao.getEntity().getName() + " não encontrado: " + key);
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
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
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
}
