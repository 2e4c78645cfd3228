/*
 * Combines a persistent local entity with a lazily loaded copy of its dynamic value object, so
 * that one object can be read, changed and saved. Every DynamicVO method first loads the value
 * object through checkVO and then forwards to that cached copy. The PersistentLocalEntity methods
 * instead go straight to the entity and never touch the cache. Writes made through set or
 * setProperty stay in the cached copy until persist writes it back and clears it. loadOne and
 * loadMany follow relations of the cached copy and return wrappers built by EntityFacadeW lookups
 * by primary key.
 */
package br.com.meldaria.timimob.model.utils.jape;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Encapsula uma PersistentLocalEntity e o seu DynamicVO, carregado sob demanda, expondo
 * as operações de DynamicVO e de PersistentLocalEntity em um único objeto.
 */
public class WrapperVO implements EntityVO, DynamicVO, PersistentLocalEntity {

	/**
	 * Underlying entity that owns the data; it is set once in the constructor and used for every
	 * load and save.
	 */
	private PersistentLocalEntity perLocalEntity;

	/**
	 * Cached value object, which is null until the first read and null again after persist, so the
	 * next access fetches fresh data from the entity.
	 */
	private DynamicVO entityVO;

	/**
	 * Keeps elements that are already wrappers as they are and wraps the rest, in iteration order,
	 * into a new list, so no wrapper is wrapped twice.
	 */
	public static Collection<WrapperVO> toList(Collection<PersistentLocalEntity> list) {
		Collection<WrapperVO> listVO = new ArrayList<WrapperVO>();
		for (PersistentLocalEntity itemPLE : list)
			if (!(itemPLE instanceof WrapperVO))
				listVO.add(new WrapperVO(itemPLE));
			else
				listVO.add((WrapperVO) itemPLE);
		return listVO;
	}

	/**
	 * A value object that is not already a wrapper is not wrapped directly: its primary key is
	 * taken through the entity's DAO and the entity is fetched again by findByPK. Changes held
	 * only in vo are therefore not carried into the result.
	 */
	public static WrapperVO castToWrapper(DynamicVO vo, String entityName) throws Exception {
		if (vo instanceof WrapperVO)
			return (WrapperVO) vo;

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		EntityDAO dao = dwf.getDAOInstance(entityName);
		return dwf.findByPK(entityName, dao.getPrimaryKeyFromValueObject(vo));
	}

	public WrapperVO(PersistentLocalEntity perLocalEntity) {
		this.perLocalEntity = perLocalEntity;
	}

	/**
	 * Lazy loader used by every DynamicVO method; because those interface methods cannot throw
	 * checked exceptions, a failure is registered through SKError under code TIM_E00412 and
	 * rethrown as a RuntimeException.
	 */
	private void checkVO() {
		try {
			if (entityVO == null)
				entityVO = (DynamicVO) perLocalEntity.getValueObject();
		} catch (Exception exc) {
			throw (RuntimeException)SKError.registry(TSLevel.ERROR, "TIM_E00412", new RuntimeException(exc));
		}
	}

	/**
	 * Same lazy load as checkVO, but failures surface as checked exceptions and nothing is
	 * registered.
	 */
	public void loadVO() throws Exception {
		if (entityVO == null)
			entityVO = (DynamicVO) perLocalEntity.getValueObject();
	}

	/**
	 * Replaces the cache unconditionally, so any unsaved changes in the old copy are discarded.
	 */
	public void reloadVO() throws Exception {
		entityVO = (DynamicVO) perLocalEntity.getValueObject();
	}

	/**
	 * Does nothing if the value object was never loaded. Otherwise it writes the cached copy back
	 * to the entity and drops the cache, so later reads see the stored state.
	 */
	public void persist() throws Exception {
		if (entityVO != null) {
			perLocalEntity.setValueObject((EntityVO) entityVO);
			entityVO = null;
		}
	}

	/**
	 * Runs persist inside a transaction of a newly opened session; the finally block closes the
	 * handle even when persist throws.
	 */
	public void persistInNewTran() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					persist();
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void set(String property, Object value) {
		setProperty(property, value);
	}

	public Object get(String property) {
		return getProperty(property);
	}

	// A partir do atual VO, carrega outro wrapper relacional por 1:1
	public WrapperVO loadOne(String entityName) throws Exception {
		// The relation is read from the cached value object, so this call loads it first.
		this.checkVO();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		EntityDAO dao = dwf.getDAOInstance(entityName);
		DynamicVO vo = entityVO.asDymamicVO(entityName);

		// A null relation yields null; a plain value object is swapped for a wrapper fetched by
		// its primary key, and a value that is already a wrapper is returned unchanged.
		if (vo == null)
			return null;
		else if (!(vo instanceof WrapperVO))
			vo = dwf.findByPK(entityName, dao.getPrimaryKeyFromValueObject(vo));
		return (WrapperVO) vo;
	}

	// A partir do atual VO, carrega outros wrappers relacionais por 1:N
	public Collection<WrapperVO> loadMany(String entityName) throws Exception {
		this.checkVO();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		EntityDAO dao = dwf.getDAOInstance(entityName);
		// The copy lets elements be replaced below without changing the collection held by the
		// value object.
		List<DynamicVO> coll = new ArrayList<DynamicVO>(entityVO.asCollection(entityName));

		// An empty list has no elements of the wrong type, so the unchecked cast is harmless here.
		if (coll.isEmpty())
			// Gambiarrar para funcionar
			return (Collection<WrapperVO>) (Collection<?>) coll;

		DynamicVO vo = null;
		// Elements are replaced in place, which keeps their order; for example [plain A, wrapper
		// B] becomes [wrapper for A's key, wrapper B].
		for (int i = 0; i < coll.size(); i++) {
			vo = coll.get(i);
			if (!(vo instanceof WrapperVO)) {
				vo = dwf.findByPK(entityName, dao.getPrimaryKeyFromValueObject(vo));
				coll.set(i, vo);
			}
		}
		// Gambiarrar para funcionar
		return (Collection<WrapperVO>) (Collection<?>) coll;
	}

	/**
	 * From here to toString each DynamicVO method loads the cache if needed and delegates to it.
	 */
	@Override
	public BigDecimal asBigDecimal(String prop) {
		this.checkVO();
		return entityVO.asBigDecimal(prop);
	}

	@Override
	public BigDecimal asBigDecimalOrZero(String prop) {
		this.checkVO();
		return entityVO.asBigDecimalOrZero(prop);
	}

	@Override
	public byte[] asBlob(String prop) {
		this.checkVO();
		return entityVO.asBlob(prop);
	}

	@Override
	public boolean asBoolean(String prop) {
		this.checkVO();
		// Only the exact string "S" counts as true; null, "N" or any other value gives false.
		return "S".equals(entityVO.asString(prop));
	}

	@Override
	public char[] asClob(String prop) {
		this.checkVO();
		return entityVO.asClob(prop);
	}

	@Override
	public Collection asCollection(String prop) {
		this.checkVO();
		return entityVO.asCollection(prop);
	}

	@Override
	public double asDouble(String prop) {
		this.checkVO();
		return entityVO.asDouble(prop);
	}

	@Override
	public DynamicVO asDymamicVO(String prop) {
		this.checkVO();
		return entityVO.asDymamicVO(prop);
	}

	@Override
	public int asInt(String prop) {
		this.checkVO();
		return entityVO.asInt(prop);
	}

	@Override
	public long asLong(String prop) {
		this.checkVO();
		return entityVO.asLong(prop);
	}

	@Override
	public String asString(String prop) {
		this.checkVO();
		return entityVO.asString(prop);
	}

	@Override
	public Timestamp asTimestamp(String prop) {
		this.checkVO();
		return entityVO.asTimestamp(prop);
	}

	@Override
	public DynamicVO buildClone() {
		this.checkVO();
		return entityVO.buildClone();
	}

	@Override
	public void clean() {
		this.checkVO();
		entityVO.clean();
	}

	@Override
	public void clearReferences() {
		this.checkVO();
		entityVO.clearReferences();
	}

	@Override
	public boolean containsProperty(String name) {
		this.checkVO();
		return entityVO.containsProperty(name);
	}

	@Override
	public void copyPersistentPropertiesTo(DynamicVO other) {
		this.checkVO();
		entityVO.copyPersistentPropertiesTo(other);
	}

	@Override
	public boolean dataEquals(Object otherData) {
		this.checkVO();
		return entityVO.dataEquals(otherData);
	}

	@Override
	public boolean equals(DynamicVO vo) {
		this.checkVO();
		return entityVO.equals(vo);
	}

	@Override
	public String getElementName() {
		this.checkVO();
		return entityVO.getElementName();
	}

	@Override
	public Object getPrimaryKey() {
		this.checkVO();
		return entityVO.getPrimaryKey();
	}

	@Override
	public Object getProperty(String name) {
		this.checkVO();
		return entityVO.getProperty(name);
	}

	@Override
	public Object getUserObject() {
		this.checkVO();
		return entityVO.getUserObject();
	}

	@Override
	public String getValueObjectID() {
		this.checkVO();
		return entityVO.getValueObjectID();
	}

	@Override
	public boolean isDeleted() {
		this.checkVO();
		return entityVO.isDeleted();
	}

	@Override
	public boolean isProxyProperty(String name) {
		this.checkVO();
		return entityVO.isProxyProperty(name);
	}

	@Override
	public Iterator iterator() {
		this.checkVO();
		return entityVO.iterator();
	}

	@Override
	public void lock(String propertyName) {
		this.checkVO();
		entityVO.lock(propertyName);
	}

	@Override
	public void resolveProxies() {
		this.checkVO();
		entityVO.resolveProxies();
	}

	@Override
	public void setAceptTransientProperties(boolean b) {
		this.checkVO();
		entityVO.setAceptTransientProperties(b);
	}

	@Override
	public void setDeleted(boolean deletedStatus) {
		this.checkVO();
		entityVO.setDeleted(deletedStatus);
	}

	@Override
	public void setElementName(String name) {
		this.checkVO();
		entityVO.setElementName(name);
	}

	@Override
	public void setPrimaryKey(Object primaryKey) {
		this.checkVO();
		entityVO.setPrimaryKey(primaryKey);
	}

	@Override
	public void setProperty(String name, Object value) {
		this.checkVO();
		entityVO.setProperty(name, value);
	}

	@Override
	public void setUserObject(Object value) {
		this.checkVO();
		entityVO.setUserObject(value);
	}

	@Override
	public DynamicVO wrapInterface(Class c) {
		this.checkVO();
		return entityVO.wrapInterface(c);
	}

	@Override
	public String toString() {
		// This method does not trigger a load, so printing a wrapper never queries the entity;
		// before the first load it falls back to the default Object text.
		if (entityVO != null)
			return entityVO.toString();
		return super.toString();
	}

	/*------------------Wrapping------------------*/

	@Override
	public void setValueObject(EntityVO vo) throws PersistenceException {
		// This writes straight to the entity and leaves the cached copy as it was, so later reads
		// through this wrapper can still return the old cached values.
		perLocalEntity.setValueObject(vo);
	}

	@Override
	public boolean isValid() {
		return perLocalEntity.isValid();
	}

	@Override
	public void makeActive() {
		perLocalEntity.makeActive();
	}

	@Override
	public EJBLocalHome getEJBLocalHome() throws EJBException {
		return perLocalEntity.getEJBLocalHome();
	}

	@Override
	public EntityVO getValueObject() throws PersistenceException {
		// Returns the entity's current value object, not the cached copy that the DynamicVO
		// methods use.
		return perLocalEntity.getValueObject();
	}

	@Override
	public EntityVO getValueObject(String name) throws PersistenceException {
		return perLocalEntity.getValueObject(name);
	}

	@Override
	public EntityVO getValueObject(String name, int loadPolicy) throws PersistenceException {
		return perLocalEntity.getValueObject(name, loadPolicy);
	}

	@Override
	public boolean isIdentical(EJBLocalObject arg0) throws EJBException {
		return perLocalEntity.isIdentical(arg0);
	}

	@Override
	public void remove() throws RemoveException, EJBException {
		perLocalEntity.remove();
	}
}
