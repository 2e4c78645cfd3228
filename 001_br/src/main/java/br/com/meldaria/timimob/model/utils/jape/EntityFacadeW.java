/*
 * Delegates entity lookup, creation and removal to a wrapped jape EntityFacade. Results are
 * adapted into WrapperVO objects, and single values, arrays and varargs are turned into
 * FinderWrapper or EntityPrimaryKey arguments. Convenience overloads funnel into one delegating
 * method per operation, so behaviour changes belong in the last method of each chain. The
 * InNewTran variants run that delegating method inside execWithTX on the current session's
 * top-most handle.
 */
package br.com.meldaria.timimob.model.utils.jape;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import com.meldaria.util.FinalWrapper;

import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class EntityFacadeW {
	/**
	 * The delegate every method forwards to; it is assigned only in the constructor and exposed by
	 * getDWF.
	 */
	private EntityFacade dwf;
	
	/**
	 * Obtains the delegate from EntityFacadeFactoryW.newEntityFacade; newDWF goes through this
	 * same path.
	 */
	public EntityFacadeW() {
		this(EntityFacadeFactoryW.newEntityFacade());
	}

	public EntityFacadeW(EntityFacade dwf) {
		super();
		this.dwf = dwf;
	}
	
	public static EntityFacadeW newDWF(){
		return new EntityFacadeW();
	}

	public EntityFacade getDWF() {
		return dwf;
	}
	
	public EntityDAO getDAOInstance(String entityName) throws Exception{
		return dwf.getDAOInstance(entityName);
	}
	
	/**
	 * newVO and getDefaultVO are aliases. Both cast the facade's default value object to
	 * DynamicVO, which throws ClassCastException if the facade returns another type.
	 */
	public DynamicVO newVO(String entityName) throws Exception{
		return this.getDefaultValueObjectInstance(entityName);
	}
	
	public DynamicVO getDefaultVO(String entityName) throws Exception{
		return this.getDefaultValueObjectInstance(entityName);
	}
	
	public DynamicVO getDefaultValueObjectInstance(String entityName) throws Exception{
		return (DynamicVO) dwf.getDefaultValueObjectInstance(entityName);
	}

	public WrapperVO createEntityInNewTran(final String entityName, final DynamicVO vo) throws Exception {
		// The anonymous TXBlock can only capture effectively final variables, so the created
		// WrapperVO is passed out through this holder and read after execWithTX returns.
		final FinalWrapper<WrapperVO> entityVO = new FinalWrapper<WrapperVO>();
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				entityVO.setWrapperReference(createEntity(entityName, vo));
			}
		});
		
		return entityVO.getWrapperReference();
	}
	
	
	/**
	 * The DynamicVO is cast to EntityVO for the facade call; a DynamicVO that is not an EntityVO
	 * throws ClassCastException here.
	 */
	public WrapperVO createEntity(String entityName, DynamicVO vo) throws Exception{
		return new WrapperVO(dwf.createEntity(entityName, (EntityVO) vo));
	}
	
	/**
	 * WrapperVO.toList converts the raw results. The filter is passed unchanged, so any macro
	 * translation is up to the delegate, as in EntityFacadeDefault.
	 */
	public Collection<WrapperVO> findByDynamicFilter(String entityName, String filter) throws Exception{
		return WrapperVO.toList(dwf.findByDynamicFilter(entityName, filter));
	}
	
	/**
	 * A single parameter is wrapped in a one-element array. A caller passing an Object[] gets the
	 * array overload, because Java picks the more specific parameter type.
	 */
	public Collection<WrapperVO> findByFinder(String entityName, String where, Object  paramValue) throws Exception{
		return findByFinder(entityName, where, new Object[]{paramValue});
	}
	public Collection<WrapperVO> findByFinder(String entityName, String where, Object[] paramValues) throws Exception{
		return findByFinder(new FinderWrapper(entityName, where, paramValues));
	}
	
	
	public Collection<WrapperVO> findByFinder(FinderWrapper finder) throws Exception{
		return findByDynamicFinder(finder);
	}
	
	public Collection<WrapperVO> findByDynamicFinder(FinderWrapper finder) throws Exception{
		return WrapperVO.toList(dwf.findByDynamicFinder(finder));
	}
	
	/**
	 * With exactly one key argument, Java prefers this fixed-arity overload over the varargs one.
	 * Single-column keys and ready-made EntityPrimaryKey objects therefore reach
	 * findEntityByPrimaryKey(String, Object).
	 */
	public WrapperVO findByPK(String entityName, Object keyValue) throws Exception{
		return findEntityByPrimaryKey(entityName, keyValue);
	}
	
	public WrapperVO findByPK(String entityName, Object... keyValues) throws Exception{
		return findEntityByPrimaryKey(entityName, keyValues);
	}
	
	/**
	 * An EntityPrimaryKey is used as given. Any other value becomes a one-element key; for
	 * example, 42 becomes new EntityPrimaryKey(new Object[]{42}).
	 */
	public WrapperVO findEntityByPrimaryKey(String entityName, Object keyValue) throws Exception{
		return new WrapperVO(
				dwf.findEntityByPrimaryKey(entityName, 
						(EntityPrimaryKey) (keyValue instanceof EntityPrimaryKey ? keyValue : new EntityPrimaryKey(new Object[]{keyValue}))));
	}
	
	/**
	 * Each vararg becomes one key value, in the order given.
	 */
	public WrapperVO findEntityByPrimaryKey(String entityName, Object... keyValues) throws Exception{
		return new WrapperVO(dwf.findEntityByPrimaryKey(entityName, new EntityPrimaryKey(keyValues)));
	}
	
	public WrapperVO findEntityByPrimaryKey(String entityName, EntityPrimaryKey key) throws Exception{
		return new WrapperVO(dwf.findEntityByPrimaryKey(entityName, key));
	}
	
	public DataSourceDescriptor getDSDescriptor(){
		return dwf.getDSDescriptor();
	}
	
	public JdbcWrapper getJdbcWrapper(){
		return dwf.getJdbcWrapper();
	}
	
	public JdbcWrapper getJdbcWrapper(String entityName) throws Exception{
		return dwf.getJdbcWrapper(entityName);
	}
	
	public EntityPrimaryKey getPrimaryKeyFromXMLElement(String entityName, Element pkElement) throws Exception{
		return dwf.getPrimaryKeyFromXMLElement(entityName, pkElement);
	}
	
	public EntityPrimaryKey getPrimaryKeyFromMap(String entityName, Map data) throws Exception{
		return dwf.getPrimaryKeyFromMap(entityName, data);
	}
	
	/**
	 * Registration goes straight to the delegate, so the registered entities live in that facade
	 * and not in this wrapper.
	 */
	public void registryEntity(EntityMetaData entity) {
		dwf.registryEntity(entity);
	}
	
	public void registryEntity(EntityMetaData entity, EntityContainer entityContainer) {
		this.dwf.registryEntity(entity, entityContainer);
	}
	
	/**
	 * Uses the same single-value wrapping as findByFinder, and returns the count reported by the
	 * delegate.
	 */
	public int removeByCriteria(String entityName, String where, Object paramValue) throws Exception{
		return removeByCriteria(entityName, where, new Object[]{paramValue});
	}
	
	public int removeByCriteria(String entityName, String where, Object[] paramValues) throws Exception{
		return removeByCriteria(new FinderWrapper(entityName, where, paramValues));
	}
	
	public int removeByCriteria(FinderWrapper finder) throws Exception {
		return dwf.removeByCriteria(finder);
	}
	
	/**
	 * Runs removeEntity inside execWithTX on the top-most handle of the current session rather
	 * than on the caller's own handle.
	 */
	public void removeEntityInNewTran(final String entityName, final Object[] keyValues) throws Exception{
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				removeEntity(entityName, keyValues);
			}
		});
	}
	
	/**
	 * Key values go to the delegate as a plain array, whereas the find methods first wrap them in
	 * an EntityPrimaryKey.
	 */
	public void removeEntity(String entityName, Object[] keyValues) throws Exception {
		dwf.removeEntity(entityName, keyValues);
	}
	
	/**
	 * Works like the array variant, but with a prebuilt key; which overload is chosen depends on
	 * the static type of the argument.
	 */
	public void removeEntityInNewTran(final String entityName, final EntityPrimaryKey key) throws Exception{
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				removeEntity(entityName, key);
			}
		});
	}
	
	public void removeEntity(String entityName, EntityPrimaryKey key) throws Exception {
		dwf.removeEntity(entityName, key);
	}
	
	public void restartEntity(String entityName) throws Exception {
		dwf.restartEntity(entityName);
	}
	
	public void transferDataToValueObject(String entityName, EntityVO vo, Map data) throws Exception {
		dwf.transferDataToValueObject(entityName, vo, data);
	}
	
	public void unregistryEntity(String entityName) {
		dwf.unregistryEntity(entityName);
	}	
}
