// Stand-in for the ERP host's entity facade (not the real product): finds, creates, updates and removes the rows
// of the data dictionary's entities on the current Jape session (entity listeners fire around each write).
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.EntityRow;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.DataDictionary;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class EntityFacade {

	private final String provider;

	public EntityFacade(String provider) {
		this.provider = provider;
	}

	public String getProvider() {
		return provider;
	}

	/** Runs one facade operation, in the current Jape session or in one of its own. */
	protected interface Op<T> {
		T run() throws Exception;
	}

	protected static <T> T inSession(Op<T> op) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return op.run();
		} finally {
			JapeSession.close(hnd);
		}
	}

	public EntityDAO getDAOInstance(String entityName) throws Exception {
		return EntityDAO.getInstance(entityName);
	}

	public DataSourceDescriptor getDSDescriptor() {
		return DataSourceDescriptor.getDefault();
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public JdbcWrapper getJdbcWrapper(String entityName) throws Exception {
		return new JdbcWrapper();
	}

	public DynamicVO getDefaultValueObjectInstance(String entityName) throws Exception {
		return EntityDAO.getInstance(entityName).getDefaultValueObjectInstance();
	}

	public DynamicVO getDefaultValueObjectInstance(String entityName, Class wrapperInterface) throws Exception {
		return getDefaultValueObjectInstance(entityName).wrapInterface(wrapperInterface);
	}

	public PersistentLocalEntity createEntity(final String entityName, final EntityVO vo) throws Exception {
		return inSession(new Op<PersistentLocalEntity>() {
			public PersistentLocalEntity run() throws Exception {
				EntityDAO dao = EntityDAO.getInstance(entityName);
				DynamicVO dvo = (DynamicVO) vo;
				try {
					dao.insert(dvo);
				} catch (java.sql.SQLIntegrityConstraintViolationException e) {
					// a row with this key already there: the EJB's duplicate key (a CreateException)
					if (!"23505".equals(e.getSQLState()))
						throw e;
					throw (javax.ejb.DuplicateKeyException) new javax.ejb.DuplicateKeyException(
							entityName + " já existe: " + dao.getPrimaryKeyFromValueObject(dvo)).initCause(e);
				}
				return new EntityRow(dao, dao.getPrimaryKeyFromValueObject(dvo));
			}
		});
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object keyValue) throws Exception {
		return findEntityByPrimaryKey(entityName, toKey(keyValue));
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object[] keyValues) throws Exception {
		return findEntityByPrimaryKey(entityName, new EntityPrimaryKey(keyValues));
	}

	public PersistentLocalEntity findEntityByPrimaryKey(final String entityName, final EntityPrimaryKey key) throws Exception {
		final EntityDAO dao = EntityDAO.getInstance(entityName);
		findRow(dao, key);
		return new EntityRow(dao, key);
	}

	public DynamicVO findEntityByPrimaryKeyAsVO(String entityName, Object keyValue) throws Exception {
		return findRow(EntityDAO.getInstance(entityName), toKey(keyValue));
	}

	public DynamicVO findEntityByPrimaryKeyAsVO(String entityName, Object[] keyValues) throws Exception {
		return findRow(EntityDAO.getInstance(entityName), new EntityPrimaryKey(keyValues));
	}

	private static EntityPrimaryKey toKey(Object keyValue) {
		if (keyValue instanceof EntityPrimaryKey)
			return (EntityPrimaryKey) keyValue;
		if (keyValue instanceof Integer || keyValue instanceof Long)
			keyValue = BigDecimal.valueOf(((Number) keyValue).longValue());
		return new EntityPrimaryKey(new Object[] { keyValue });
	}

	private static DynamicVO findRow(final EntityDAO dao, final EntityPrimaryKey key) throws Exception {
		DynamicVO vo = inSession(new Op<DynamicVO>() {
			public DynamicVO run() throws Exception {
				return dao.findByPK(key);
			}
		});
		if (vo == null)
			throw new ObjectNotFoundException("Registro não encontrado: " + dao.getEntity().getName() + " " + key);
		return vo;
	}

	public Collection findByDynamicFilter(String entityName, String filter) throws Exception {
		return findByDynamicFinder(new FinderWrapper(entityName, filter));
	}

	public Collection findByDynamicFinder(String entityName, FinderWrapper finder) throws Exception {
		return findByDynamicFinder(new FinderWrapper(entityName, finder.getWhere(), finder.getFinderArguments()));
	}

	public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(finder.getEntityName());
		List<PersistentLocalEntity> rows = new ArrayList<PersistentLocalEntity>();
		for (Object vo : findByDynamicFinderAsVO(finder))
			rows.add(new EntityRow(dao, dao.getPrimaryKeyFromValueObject((DynamicVO) vo), (DynamicVOPojo) vo));
		return rows;
	}

	public Collection findByDynamicFinderAsVO(final FinderWrapper finder) throws Exception {
		return inSession(new Op<Collection>() {
			public Collection run() throws Exception {
				FinderWrapper.Pagination page = finder.getPagination() != null && finder.getPagination().getPageSize() > 0 ? finder.getPagination() : null;
				List<? extends DynamicVO> rows = EntityDAO.getInstance(finder.getEntityName()).find(finder.getWhere(), finder.getFinderArguments(),
						finder.getOrderBy(), page == null ? finder.getMaxResults() : page.getFirstResult() + page.getPageSize() + 1);
				if (page != null) {
					int from = Math.min(page.getFirstResult(), rows.size());
					int to = Math.min(from + page.getPageSize(), rows.size());
					page.setHasMore(rows.size() > to);
					rows = rows.subList(from, to);
				}
				return new ArrayList<DynamicVO>(rows);
			}
		});
	}

	public Collection findByDynamicFinderAsVO(FinderWrapper finder, Class wrapperInterface) throws Exception {
		List<DynamicVO> wrapped = new ArrayList<DynamicVO>();
		for (Object vo : findByDynamicFinderAsVO(finder))
			wrapped.add(((DynamicVO) vo).wrapInterface(wrapperInterface));
		return wrapped;
	}

	public int removeByCriteria(FinderWrapper finder) throws Exception {
		Collection rows = findByDynamicFinder(finder);
		for (Object row : rows)
			((PersistentLocalEntity) row).remove();
		return rows.size();
	}

	public void removeEntity(String entityName, Object[] keyValues) throws Exception {
		removeEntity(entityName, new EntityPrimaryKey(keyValues));
	}

	public void removeEntity(final String entityName, final EntityPrimaryKey key) throws Exception {
		inSession(new Op<Object>() {
			public Object run() throws Exception {
				EntityDAO.getInstance(entityName).delete(key);
				return null;
			}
		});
	}

	public EntityPrimaryKey getPrimaryKeyFromXMLElement(String entityName, Element pkElement) throws Exception {
		List<EntityKeyMember> members = DataDictionary.getEntity(entityName).getEntityKey().getMembers();
		Object[] values = new Object[members.size()];
		for (int i = 0; i < values.length; i++) {
			String text = pkElement.getChildTextTrim(members.get(i).getFieldName());
			values[i] = keyValue(entityName, members.get(i).getFieldName(), text);
		}
		return new EntityPrimaryKey(values);
	}

	public EntityPrimaryKey getPrimaryKeyFromMap(String entityName, Map data) throws Exception {
		List<EntityKeyMember> members = DataDictionary.getEntity(entityName).getEntityKey().getMembers();
		Object[] values = new Object[members.size()];
		for (int i = 0; i < values.length; i++) {
			Object v = data.get(members.get(i).getFieldName());
			values[i] = v instanceof String ? keyValue(entityName, members.get(i).getFieldName(), (String) v) : v;
		}
		return new EntityPrimaryKey(values);
	}

	private static Object keyValue(String entityName, String field, String text) {
		if (text == null || text.isEmpty())
			return null;
		Integer type = DataDictionary.getEntity(entityName).getFieldTypes().get(field);
		return type != null && type == java.sql.Types.NUMERIC ? new BigDecimal(text) : text;
	}

	public void transferDataToValueObject(String entityName, EntityVO vo, Map data) throws Exception {
		for (Object o : data.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			((DynamicVO) vo).setProperty((String) e.getKey(), e.getValue());
		}
	}

	public void registryEntity(EntityMetaData entity) {
		DataDictionary.getEntities().put(entity.getName(), entity);
	}

	public void registryEntity(EntityMetaData entity, Object entityContainer) {
		registryEntity(entity);
	}

	public void unregistryEntity(String entityName) {
		DataDictionary.getEntities().remove(entityName);
	}

	public void restartEntity(String entityName) throws Exception {
	}

}
