// Stand-in for the ERP host's entity DAO (not the real product): reads and writes the rows of one entity's table
// through JDBC on the current Jape session, and fires the entity's listeners (from the data dictionary) around
// each insert, update and delete.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.DataDictionary;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.VOProperty;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityDAO {
	private static final Map<String, EntityDAO> INSTANCES = new HashMap<String, EntityDAO>();
	private static final Pattern THIS = Pattern.compile("\\bthis\\.", Pattern.CASE_INSENSITIVE);

	private final EntityMetaData entity;
	private List<PersistenceEventAdapter> listeners;

	private EntityDAO(EntityMetaData entity) {
		this.entity = entity;
	}

	public static synchronized EntityDAO getInstance(String entityName) {
		EntityDAO dao = INSTANCES.get(entityName);
		if (dao == null) {
			dao = new EntityDAO(DataDictionary.getEntity(entityName));
			INSTANCES.put(entityName, dao);
		}
		return dao;
	}

	public static boolean isEntity(String entityName) {
		return DataDictionary.exists(entityName);
	}

	public EntityMetaData getEntity() {
		return entity;
	}

	public EntitySQLProvider getSQLProvider() {
		return new EntitySQLProvider(entity);
	}

	public DynamicVO getDefaultValueObjectInstance() {
		return new DynamicVOPojo(entity.getName());
	}

	public EntityPrimaryKey getPrimaryKeyFromValueObject(DynamicVO vo) {
		List<EntityKeyMember> members = entity.getEntityKey().getMembers();
		Object[] values = new Object[members.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = vo.getProperty(members.get(i).getFieldName());
		return new EntityPrimaryKey(values);
	}

	/** Fills in the fields the value object lacks from its row in the database. */
	public void populateDeattachedValueObject(DynamicVO vo, Object loadPolicy, boolean overwrite) throws Exception {
		DynamicVOPojo row = findByPK(getPrimaryKeyFromValueObject(vo));
		if (row == null)
			return;
		for (Map.Entry<String, Object> e : row.getProperties().entrySet())
			if (overwrite || !vo.containsProperty(e.getKey()))
				vo.setProperty(e.getKey(), e.getValue());
	}

	// ---------------------------------------------------------------- reading

	public String translateWhere(String where) {
		return where == null ? null : JdbcWrapper.translateSql(THIS.matcher(where).replaceAll("THIS_."));
	}

	public List<DynamicVOPojo> find(String where, Object[] params, String orderBy, int maxResults) throws Exception {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder(selectSql(where, params, values));
		if (orderBy != null && !orderBy.trim().isEmpty())
			sql.append(" ORDER BY ").append(translateWhere(orderBy));
		List<DynamicVOPojo> rows = new ArrayList<DynamicVOPojo>();
		try (PreparedStatement pstm = connection().prepareStatement(sql.toString())) {
			if (maxResults > 0)
				pstm.setMaxRows(maxResults);
			bind(pstm, values.toArray());
			try (ResultSet rs = pstm.executeQuery()) {
				while (rs.next())
					rows.add(read(rs));
			}
		}
		return rows;
	}

	/** The select of the entity's rows (within its criteria) that the finder's where picks; its JDBC parameters collected into values. */
	public String selectSql(String where, Object[] params, List<Object> values) {
		StringBuilder sql = new StringBuilder("SELECT THIS_.* FROM ").append(entity.getTableName()).append(" THIS_");
		String criteria = entity.getEntityCriteria() == null ? null : entity.getEntityCriteria().getExpression();
		String filter = where == null || where.trim().isEmpty() ? criteria
				: criteria == null ? where : "(" + criteria + ") AND (" + where + ")";
		if (filter != null)
			sql.append(" WHERE ").append(inlineQuotedParameters(translateWhere(filter), params, values));
		return sql.toString();
	}

	/**
	 * A '?' inside a quoted literal of a finder (e.g. PATH LIKE '?%') takes its parameter's text in place; the
	 * others stay JDBC parameters, collected in order into values.
	 */
	private static String inlineQuotedParameters(String where, Object[] params, List<Object> values) {
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		int next = 0;
		for (char c : where.toCharArray()) {
			if (c == '\'')
				quoted = !quoted;
			if (c == '?' && params != null && next < params.length) {
				Object p = params[next++];
				if (quoted) {
					out.append(String.valueOf(p).replace("'", "''"));
					continue;
				}
				values.add(p);
			}
			out.append(c);
		}
		return out.toString();
	}

	public DynamicVOPojo findByPK(EntityPrimaryKey pk) throws Exception {
		List<EntityKeyMember> members = entity.getEntityKey().getMembers();
		Object[] values = pk.getValues();
		if (values.length != members.size())
			throw new IllegalArgumentException("Chave de " + entity.getName() + " tem " + members.size() + " campo(s): " + pk);
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < members.size(); i++)
			where.append(i == 0 ? "" : " AND ").append("this.").append(members.get(i).getFieldName()).append(" = ?");
		List<DynamicVOPojo> rows = find(where.toString(), values, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private DynamicVOPojo read(ResultSet rs) throws Exception {
		DynamicVOPojo vo = new DynamicVOPojo(entity.getName());
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++)
			vo.getProperties().put(md.getColumnLabel(i).toUpperCase(), readValue(rs, i));
		return vo;
	}

	/** A column's value as the host hands it on: numbers as BigDecimal, dates as Timestamp, CLOB as char[]. */
	public static Object readValue(ResultSet rs, int i) throws Exception {
		Object v = rs.getObject(i);
		if (v == null)
			return null;
		if (v instanceof BigDecimal)
			return v;
		if (v instanceof Number)
			return new BigDecimal(v.toString());
		if (v instanceof Timestamp)
			return v;
		if (v instanceof java.util.Date || v instanceof java.time.temporal.Temporal)
			return rs.getTimestamp(i);
		if (v instanceof Clob)
			return rs.getString(i).toCharArray();
		if (v instanceof Blob)
			return rs.getBytes(i);
		return v;
	}

	// ---------------------------------------------------------------- writing

	public DynamicVOPojo insert(DynamicVO vo) throws Exception {
		// a single key is numbered before the listeners run (they may read it); a composite key's part after them
		if (entity.getEntityKey().getMembers().size() == 1)
			generateKey(vo);
		fire(PersistenceEvent.INSERT, true, new PersistenceEvent(PersistenceEvent.BEFORE_INSERT, vo, null, new ModifingFields(), this));
		generateKey(vo);
		Map<String, Object> values = persistentValues(vo);
		// a field left empty takes its column's default, as the host's insert does
		values.values().removeIf(v -> v == null);
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		for (String col : values.keySet()) {
			cols.append(cols.length() == 0 ? "" : ", ").append(col);
			marks.append(marks.length() == 0 ? "" : ", ").append("?");
		}
		String sql = "INSERT INTO " + entity.getTableName() + " (" + cols + ") VALUES (" + marks + ")";
		try (PreparedStatement pstm = connection().prepareStatement(sql)) {
			bind(pstm, values.values().toArray());
			pstm.executeUpdate();
		}
		fire(PersistenceEvent.INSERT, false, new PersistenceEvent(PersistenceEvent.AFTER_INSERT, vo, null, new ModifingFields(), this));
		DynamicVOPojo stored = findByPK(getPrimaryKeyFromValueObject(vo));
		return stored;
	}

	/** Writes the new values of a row, firing beforeUpdate/afterUpdate with the fields that change. */
	public void update(EntityPrimaryKey pk, DynamicVO newVO) throws Exception {
		DynamicVOPojo oldVO = findByPK(pk);
		if (oldVO == null)
			throw new javax.ejb.ObjectNotFoundException(entity.getName() + " não encontrado: " + pk);
		ModifingFields mf = new ModifingFields(oldVO, newVO);
		diff(oldVO, newVO, mf);
		if (mf.isEmpty())
			return;
		PersistenceEvent event = new PersistenceEvent(PersistenceEvent.BEFORE_UPDATE, newVO, oldVO, mf, this);
		fire(PersistenceEvent.UPDATE, true, event);
		mf.clear();
		diff(oldVO, newVO, mf);
		if (!mf.isEmpty()) {
			StringBuilder sql = new StringBuilder("UPDATE ").append(entity.getTableName()).append(" SET ");
			List<Object> params = new ArrayList<Object>();
			for (String col : mf.keySet()) {
				sql.append(params.isEmpty() ? "" : ", ").append(col).append(" = ?");
				params.add(toColumn(col, mf.getNewValue(col)));
			}
			sql.append(keyWhere(pk, params));
			try (PreparedStatement pstm = connection().prepareStatement(sql.toString())) {
				bind(pstm, params.toArray());
				pstm.executeUpdate();
			}
		}
		mf.setReavaliate(false);
		fire(PersistenceEvent.UPDATE, false, new PersistenceEvent(PersistenceEvent.AFTER_UPDATE, newVO, oldVO, mf, this));
		// an after-listener that changed the value object and asks its fields reevaluated: those changes written too
		if (mf.isReavaliate()) {
			ModifingFields changes = new ModifingFields();
			diff(findByPK(pk), newVO, changes);
			StringBuilder sql = new StringBuilder("UPDATE ").append(entity.getTableName()).append(" SET ");
			List<Object> params = new ArrayList<Object>();
			for (String col : changes.keySet()) {
				sql.append(params.isEmpty() ? "" : ", ").append(col).append(" = ?");
				params.add(toColumn(col, changes.getNewValue(col)));
			}
			if (!params.isEmpty())
				try (PreparedStatement pstm = connection().prepareStatement(sql.append(keyWhere(pk, params)).toString())) {
					bind(pstm, params.toArray());
					pstm.executeUpdate();
				}
		}
	}

	public void delete(EntityPrimaryKey pk) throws Exception {
		DynamicVOPojo oldVO = findByPK(pk);
		if (oldVO == null)
			throw new javax.ejb.ObjectNotFoundException(entity.getName() + " não encontrado: " + pk);
		PersistenceEvent event = new PersistenceEvent(PersistenceEvent.BEFORE_DELETE, oldVO, oldVO, new ModifingFields(), this);
		fire(PersistenceEvent.DELETE, true, event);
		List<Object> params = new ArrayList<Object>();
		String sql = "DELETE FROM " + entity.getTableName() + keyWhere(pk, params);
		try (PreparedStatement pstm = connection().prepareStatement(sql)) {
			bind(pstm, params.toArray());
			pstm.executeUpdate();
		}
		oldVO.setDeleted(true);
		fire(PersistenceEvent.DELETE, false, new PersistenceEvent(PersistenceEvent.AFTER_DELETE, oldVO, oldVO, event.getModifingFields(), this));
	}

	private String keyWhere(EntityPrimaryKey pk, List<Object> params) {
		StringBuilder where = new StringBuilder(" WHERE ");
		List<EntityKeyMember> members = entity.getEntityKey().getMembers();
		for (int i = 0; i < members.size(); i++) {
			where.append(i == 0 ? "" : " AND ").append(members.get(i).getFieldName()).append(" = ?");
			params.add(pk.getValues()[i]);
		}
		return where.toString();
	}

	private void diff(DynamicVO oldVO, DynamicVO newVO, ModifingFields mf) {
		Map<String, Object> values = persistentValues(newVO);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object oldValue = oldVO.getProperty(e.getKey());
			if (!sameValue(oldValue, e.getValue()))
				mf.put(e.getKey(), oldValue, e.getValue());
		}
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal)
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		if (a instanceof char[] && b instanceof char[])
			return Arrays.equals((char[]) a, (char[]) b);
		if (a instanceof byte[] && b instanceof byte[])
			return Arrays.equals((byte[]) a, (byte[]) b);
		if (a instanceof java.util.Date && b instanceof java.util.Date)
			return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
		return Objects.equals(a, b);
	}

	/** The value object's fields that are columns of the table, converted to what the columns hold. */
	private Map<String, Object> persistentValues(DynamicVO vo) {
		Map<String, Integer> types = entity.getFieldTypes();
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Iterator<?> it = vo.iterator(); it.hasNext();) {
			VOProperty p = (VOProperty) it.next();
			String col = p.getName().toUpperCase();
			if (types.containsKey(col))
				values.put(col, toColumn(col, p.getValue()));
		}
		return values;
	}

	private Object toColumn(String col, Object value) {
		if (value == null)
			return null;
		int type = entity.getFieldTypes().get(col);
		switch (type) {
		case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.TINYINT:
			if (value instanceof BigDecimal)
				return value;
			if (value instanceof Number)
				return new BigDecimal(value.toString());
			if (value instanceof Boolean)
				return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
			String s = value.toString().trim();
			return s.isEmpty() ? null : new BigDecimal(s);
		case Types.VARCHAR: case Types.CHAR: case Types.NVARCHAR: case Types.LONGVARCHAR: case Types.CLOB: case Types.NCLOB:
			if (value instanceof char[])
				return new String((char[]) value);
			if (value instanceof Boolean)
				return ((Boolean) value) ? "S" : "N";
			if (value instanceof BigDecimal)
				return ((BigDecimal) value).toPlainString();
			return value instanceof String ? value : value.toString();
		case Types.DATE: case Types.TIMESTAMP: case Types.TIME:
			if (value instanceof java.util.Date)
				return new Timestamp(((java.util.Date) value).getTime());
			return value;
		default:
			return value;
		}
	}

	/**
	 * Numbers the key fields left empty. A single key is numbered as the host does, through its numbering table TGFNUM
	 * (one row per table), so a deleted number is not given again; a field of a composite key gets the next value
	 * after the greatest one among the rows with the same other key fields.
	 */
	private void generateKey(DynamicVO vo) throws Exception {
		List<EntityKeyMember> members = entity.getEntityKey().getMembers();
		if (members.size() == 1 && vo.getProperty(members.get(0).getFieldName()) == null
				&& isNumeric(entity.getFieldTypes().get(members.get(0).getFieldName()))) {
			vo.setProperty(members.get(0).getFieldName(), nextNumber(members.get(0).getFieldName()));
			return;
		}
		for (EntityKeyMember m : members) {
			String field = m.getFieldName();
			if (vo.getProperty(field) != null || !isNumeric(entity.getFieldTypes().get(field)))
				continue;
			StringBuilder sql = new StringBuilder("SELECT COALESCE(MAX(").append(field).append("), 0) + 1 FROM ").append(entity.getTableName());
			List<Object> params = new ArrayList<Object>();
			for (EntityKeyMember other : members)
				if (other != m && vo.getProperty(other.getFieldName()) != null) {
					sql.append(params.isEmpty() ? " WHERE " : " AND ").append(other.getFieldName()).append(" = ?");
					params.add(vo.getProperty(other.getFieldName()));
				}
			try (PreparedStatement pstm = connection().prepareStatement(sql.toString())) {
				bind(pstm, params.toArray());
				try (ResultSet rs = pstm.executeQuery()) {
					rs.next();
					vo.setProperty(field, rs.getBigDecimal(1));
				}
			}
		}
	}

	private BigDecimal nextNumber(String field) throws Exception {
		// the table's row of TGFNUM is locked until the transaction ends, so work running at the same time in other
		// transactions (background tasks) numbers after it; the first number of a table made at the same time is retried
		try {
			return lockAndNumber(field);
		} catch (java.sql.SQLException e) {
			if (!"23505".equals(e.getSQLState()))
				throw e;
			return lockAndNumber(field);
		}
	}

	private BigDecimal lockAndNumber(String field) throws Exception {
		java.sql.Connection conn = connection();
		BigDecimal last = BigDecimal.ZERO;
		boolean numbered = false;
		try (PreparedStatement pstm = conn.prepareStatement("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = ? AND CODEMP = 0 AND SERIE = ' ' FOR UPDATE")) {
			pstm.setString(1, entity.getTableName());
			try (ResultSet rs = pstm.executeQuery()) {
				if (rs.next()) {
					numbered = true;
					last = rs.getBigDecimal(1);
				}
			}
		}
		try (PreparedStatement pstm = conn.prepareStatement("SELECT MAX(" + field + ") FROM " + entity.getTableName()); ResultSet rs = pstm.executeQuery()) {
			if (rs.next() && rs.getBigDecimal(1) != null && rs.getBigDecimal(1).compareTo(last) > 0)
				last = rs.getBigDecimal(1);
		}
		BigDecimal next = last.add(BigDecimal.ONE);
		try (PreparedStatement pstm = conn.prepareStatement(numbered ? "UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ? AND CODEMP = 0 AND SERIE = ' '"
				: "INSERT INTO TGFNUM (ULTCOD, ARQUIVO, CODEMP, SERIE) VALUES (?, ?, 0, ' ')")) {
			pstm.setBigDecimal(1, next);
			pstm.setString(2, entity.getTableName());
			pstm.executeUpdate();
		}
		return next;
	}


	private static boolean isNumeric(Integer type) {
		return type != null && (type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT);
	}

	private void fire(int type, boolean before, PersistenceEvent event) throws Exception {
		for (PersistenceEventAdapter l : listeners()) {
			if (type == PersistenceEvent.INSERT) {
				if (before) l.beforeInsert(event); else l.afterInsert(event);
			} else if (type == PersistenceEvent.UPDATE) {
				if (before) l.beforeUpdate(event); else l.afterUpdate(event);
			} else {
				if (before) l.beforeDelete(event); else l.afterDelete(event);
			}
		}
	}

	private synchronized List<PersistenceEventAdapter> listeners() throws Exception {
		if (listeners == null) {
			List<PersistenceEventAdapter> list = new ArrayList<PersistenceEventAdapter>();
			for (String className : entity.getListeners())
				list.add((PersistenceEventAdapter) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
						.getDeclaredConstructor().newInstance());
			listeners = list;
		}
		return listeners;
	}

	// ---------------------------------------------------------------- references

	public static DynamicVO resolveReference(DynamicVOPojo vo, String refName) {
		Collection<DynamicVOPojo> rows = follow(vo, refName, EntityReference.TO_ONE);
		return rows == null || rows.isEmpty() ? null : rows.iterator().next();
	}

	public static Collection<DynamicVO> resolveCollection(DynamicVOPojo vo, String refName) {
		Collection<DynamicVOPojo> rows = follow(vo, refName, EntityReference.TO_MANY);
		return rows == null ? new ArrayList<DynamicVO>() : new ArrayList<DynamicVO>(rows);
	}

	private static Collection<DynamicVOPojo> follow(DynamicVOPojo vo, String refName, int relationType) {
		if (vo.getElementName() == null || !isEntity(vo.getElementName()))
			return null;
		EntityReference ref = getInstance(vo.getElementName()).getEntity().getEntityReference(refName);
		if (ref == null)
			throw new IllegalArgumentException("Relacionamento '" + refName + "' não existe na entidade " + vo.getElementName());
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink m : ref.getMembers()) {
			Object value = vo.getProperty(m.getLocalField());
			if (value == null)
				return null;
			where.append(params.isEmpty() ? "" : " AND ").append("this.").append(m.getTargetField()).append(" = ?");
			params.add(value);
		}
		if (ref.getCriteria() != null)
			where.append(" AND (").append(ref.getCriteria()).append(")");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return getInstance(ref.getTargetEntity()).find(where.toString(), params.toArray(), null, relationType == EntityReference.TO_ONE ? 1 : 0);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// ---------------------------------------------------------------- jdbc

	private static java.sql.Connection connection() throws Exception {
		return JapeSession.getCurrentSession().getConnection();
	}

	public static void bind(PreparedStatement pstm, Object[] params) throws Exception {
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof char[])
				p = new String((char[]) p);
			else if (p instanceof java.util.Date && !(p instanceof Timestamp))
				p = new Timestamp(((java.util.Date) p).getTime());
			else if (p instanceof Boolean)
				p = ((Boolean) p) ? "S" : "N";
			if (p instanceof br.com.meldaria.jape.util.NullParameter)
				pstm.setNull(i + 1, ((br.com.meldaria.jape.util.NullParameter) p).getSqlType());
			else if (p == null)
				pstm.setNull(i + 1, Types.NULL);
			else
				pstm.setObject(i + 1, p);
		}
	}
}
