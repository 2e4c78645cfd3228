// Stand-in for the ERP host's dynamic value object (not the real product): the row values of an entity by field
// name, with its references to other entities followed lazily through the data dictionary.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityDAO;

import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicVOPojo implements DynamicVO {

	private String elementName;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private final Map<String, Object> references = new HashMap<String, Object>();
	private final Set<String> locked = new HashSet<String>();
	private Object primaryKey;
	private Object userObject;
	private boolean deleted;
	private boolean aceptTransientProperties = true;

	public DynamicVOPojo() {
	}

	public DynamicVOPojo(String elementName) {
		this.elementName = elementName;
	}

	/** The property values as read from or written to the database. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	private Object value(String prop) {
		int dot = prop.indexOf('.');
		if (dot > 0 && !properties.containsKey(prop)) {
			DynamicVO ref = asDymamicVO(prop.substring(0, dot));
			return ref == null ? null : ref.getProperty(prop.substring(dot + 1));
		}
		return properties.get(prop);
	}

	public BigDecimal asBigDecimal(String prop) {
		Object v = value(prop);
		if (v == null || v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof Number)
			return new BigDecimal(v.toString());
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public BigDecimal asBigDecimalOrZero(String prop) {
		BigDecimal v = asBigDecimal(prop);
		return v == null ? BigDecimal.ZERO : v;
	}

	public byte[] asBlob(String prop) {
		Object v = value(prop);
		try {
			if (v instanceof Blob)
				return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return (byte[]) v;
	}

	public boolean asBoolean(String prop) {
		Object v = value(prop);
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue();
		return "S".equals(v) || "true".equals(v);
	}

	public char[] asClob(String prop) {
		Object v = value(prop);
		if (v == null || v instanceof char[])
			return (char[]) v;
		return toText(v).toCharArray();
	}

	public Collection asCollection(String prop) {
		Object v = properties.get(prop);
		if (v instanceof Collection)
			return (Collection) v;
		if (!references.containsKey(prop))
			references.put(prop, EntityDAO.resolveCollection(this, prop));
		return (Collection) references.get(prop);
	}

	public double asDouble(String prop) {
		BigDecimal v = asBigDecimal(prop);
		return v == null ? 0 : v.doubleValue();
	}

	public DynamicVO asDymamicVO(String prop) {
		Object v = properties.get(prop);
		if (v instanceof DynamicVO)
			return (DynamicVO) v;
		int dot = prop.indexOf('.');
		if (dot > 0) {
			DynamicVO ref = asDymamicVO(prop.substring(0, dot));
			return ref == null ? null : ref.asDymamicVO(prop.substring(dot + 1));
		}
		if (!references.containsKey(prop))
			references.put(prop, EntityDAO.resolveReference(this, prop));
		return (DynamicVO) references.get(prop);
	}

	public int asInt(String prop) {
		BigDecimal v = asBigDecimal(prop);
		return v == null ? 0 : v.intValue();
	}

	public long asLong(String prop) {
		BigDecimal v = asBigDecimal(prop);
		return v == null ? 0 : v.longValue();
	}

	public String asString(String prop) {
		Object v = value(prop);
		if (v == null || v instanceof String)
			return (String) v;
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).toPlainString();
		return toText(v);
	}

	private static String toText(Object v) {
		try {
			if (v instanceof char[])
				return new String((char[]) v);
			if (v instanceof Clob) {
				Reader r = ((Clob) v).getCharacterStream();
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				for (int n; (n = r.read(buf)) > 0;)
					sb.append(buf, 0, n);
				return sb.toString();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return v.toString();
	}

	public Timestamp asTimestamp(String prop) {
		Object v = value(prop);
		if (v == null || v instanceof Timestamp)
			return (Timestamp) v;
		if (v instanceof java.util.Date)
			return new Timestamp(((java.util.Date) v).getTime());
		if (v instanceof java.time.LocalDateTime)
			return Timestamp.valueOf((java.time.LocalDateTime) v);
		if (v instanceof java.time.LocalDate)
			return Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
		return Timestamp.valueOf(v.toString());
	}

	public DynamicVO buildClone() {
		DynamicVOPojo clone = new DynamicVOPojo(elementName);
		clone.properties.putAll(properties);
		return clone;
	}

	public void clean() {
		properties.clear();
		references.clear();
	}

	public void clearReferences() {
		references.clear();
	}

	public boolean containsProperty(String name) {
		return properties.containsKey(name);
	}

	public void copyPersistentPropertiesTo(DynamicVO other) {
		for (Map.Entry<String, Object> e : properties.entrySet())
			if (!(e.getValue() instanceof DynamicVO) && !(e.getValue() instanceof Collection))
				other.setProperty(e.getKey(), e.getValue());
	}

	public boolean dataEquals(Object otherData) {
		return otherData instanceof DynamicVOPojo && properties.equals(((DynamicVOPojo) otherData).properties);
	}

	public boolean equals(DynamicVO vo) {
		return vo != null && dataEquals(vo instanceof DynamicVOPojo ? vo : null);
	}

	public String getElementName() {
		return elementName;
	}

	public Object getPrimaryKey() {
		if (elementName != null && EntityDAO.isEntity(elementName))
			return EntityDAO.getInstance(elementName).getPrimaryKeyFromValueObject(this);
		return primaryKey;
	}

	public Object getProperty(String name) {
		return value(name);
	}

	public Object getUserObject() {
		return userObject;
	}

	public String getValueObjectID() {
		return elementName + ":" + getPrimaryKey();
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isProxyProperty(String name) {
		return references.containsKey(name);
	}

	public Iterator iterator() {
		List<VOProperty> props = new ArrayList<VOProperty>();
		for (Map.Entry<String, Object> e : properties.entrySet())
			props.add(new VOProperty(e.getKey(), e.getValue()));
		return props.iterator();
	}

	public void lock(String propertyName) {
		locked.add(propertyName);
	}

	public void resolveProxies() {
	}

	public void setAceptTransientProperties(boolean b) {
		aceptTransientProperties = b;
	}

	public void setDeleted(boolean deletedStatus) {
		deleted = deletedStatus;
	}

	public void setElementName(String name) {
		elementName = name;
	}

	public void setPrimaryKey(Object primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setProperty(String name, Object value) {
		if (locked.contains(name))
			return;
		if (value instanceof java.util.Date && !(value instanceof Timestamp))
			value = new Timestamp(((java.util.Date) value).getTime());
		properties.put(name, value);
		references.remove(name);
		// a reference followed through a field of this row goes stale when the field changes
		if (!references.isEmpty() && elementName != null && EntityDAO.isEntity(elementName))
			references.keySet().removeAll(EntityDAO.getInstance(elementName).getEntity().getReferencesThrough(name));
	}

	public void setUserObject(Object value) {
		userObject = value;
	}

	/** A view of this row through a typed VO interface: getXXX()/setXXX(v) read and write field XXX. */
	public DynamicVO wrapInterface(Class c) {
		final DynamicVOPojo target = this;
		return (DynamicVO) Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c, DynamicVO.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String n = m.getName();
				if (m.getDeclaringClass() == c && args != null && args.length == 1 && n.startsWith("set")) {
					target.setProperty(n.substring(3), args[0]);
					return null;
				}
				if (m.getDeclaringClass() == c && (args == null || args.length == 0) && n.startsWith("get")) {
					String field = n.substring(3);
					Class<?> t = m.getReturnType();
					if (t == BigDecimal.class)
						return target.asBigDecimal(field);
					if (t == Timestamp.class)
						return target.asTimestamp(field);
					if (t == String.class)
						return target.asString(field);
					if (t == char[].class)
						return target.asClob(field);
					return target.getProperty(field);
				}
				return m.invoke(target, args);
			}
		});
	}

	@Override
	public String toString() {
		return (elementName == null ? "" : elementName) + properties;
	}
}
