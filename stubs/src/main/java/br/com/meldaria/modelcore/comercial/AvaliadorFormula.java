// Stand-in for the ERP host's formula evaluator (not the real product): evaluates formula text with Rhino over its
// variables (plain fields of an object, values set by name, the columns of the current row of a result set and its
// calculated fields) and its functions (the host's function library and an object's public methods, by upper-case
// name, since the formulas come upper-cased). Numbers come back as Number, text as String, dates as java.util.Date.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class AvaliadorFormula {
	/** Java long literals (1234567890L) that formulas write for big numbers. */
	private static final Pattern LONG_LITERAL = Pattern.compile("\\b(\\d+)L\\b");

	private final ScriptableObject scope;
	private final Map<String, String[]> types = new HashMap<String, String[]>();
	private final Map<String, Boolean> plainTypes = new HashMap<String, Boolean>();

	public AvaliadorFormula() {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "TRUE", Boolean.TRUE);
			ScriptableObject.putProperty(scope, "FALSE", Boolean.FALSE);
			ScriptableObject.putProperty(scope, "NULL", null);
		} finally {
			Context.exit();
		}
	}

	/** Each public instance field of the class becomes a variable holding its value in the object. */
	public <T> void setPlainFields(T object, Class<T> clazz) throws Exception {
		for (Field f : clazz.getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				set(f.getName(), f.get(object));
	}

	public void set(String name, Object value) {
		Context.enter();
		try {
			ScriptableObject.putProperty(scope, name, toJS(value));
		} finally {
			Context.exit();
		}
	}

	/** The host's function library: PADL, PADR, TRIM, SUBSTR, LENGTH, REPLACE, ROUND, ABS, NVL, SOMENTENUMEROS. */
	public void registryAllStaticFunctions() {
		for (Method m : Funcoes.class.getDeclaredMethods())
			if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())) {
				m.setAccessible(true);
				register(m.getName().toUpperCase(), null, m);
			}
	}

	/** Each public method the object's class declares becomes a function of that name in upper case. */
	public void registryInstanceFunctions(Object target) {
		for (Method m : target.getClass().getDeclaredMethods())
			if (!Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()))
				register(m.getName().toUpperCase(), target, m);
	}

	/**
	 * Registers the columns of a result set (and the calculated fields) as a type: its fields are named by the column
	 * labels in upper case with blanks and dots as '_'; plain makes them variables of their own, else fields of an
	 * object named as the type in upper case. instantiateType gives them the values of the current row.
	 */
	public void registryType(String typeName, ResultSetMetaData md, boolean plain, ProcessorUtils.RegistryInfo info) throws Exception {
		String[] names = new String[md.getColumnCount()];
		for (int i = 1; i <= names.length; i++)
			names[i - 1] = md.getColumnLabel(i).toUpperCase().replaceAll(" ", "_").replaceAll("\\.", "_");
		types.put(typeName, names);
		Context cx = Context.enter();
		try {
			Scriptable target = scope;
			if (!plain) {
				target = cx.newObject(scope);
				ScriptableObject.putProperty(scope, typeName.toUpperCase(), target);
			}
			for (String name : names)
				ScriptableObject.putProperty(target, name, null);
			if (info != null)
				for (ProcessorUtils.CalculatedField field : info.getCalculatedFields())
					ScriptableObject.putProperty(target, field.getName(), null);
		} finally {
			Context.exit();
		}
		plainTypes.put(typeName, plain);
	}

	public void instantiateType(String typeName, ResultSetMetaData md, ResultSet rs, ProcessorUtils.RegistryInfo info) throws Exception {
		if (!types.containsKey(typeName))
			registryType(typeName, md, true, info);
		String[] names = types.get(typeName);
		Context cx = Context.enter();
		try {
			Scriptable target = plainTypes.get(typeName) ? scope : (Scriptable) ScriptableObject.getProperty(scope, typeName.toUpperCase());
			for (int i = 1; i <= names.length; i++)
				ScriptableObject.putProperty(target, names[i - 1], toJS(columnValue(rs, i)));
			if (info != null)
				for (ProcessorUtils.CalculatedField field : info.getCalculatedFields()) {
					Object value = field.resolve(rs);
					if ("int".equalsIgnoreCase(field.getType()) && value instanceof Number)
						value = Integer.valueOf(((Number) value).intValue());
					ScriptableObject.putProperty(target, field.getName(), toJS(value));
				}
		} finally {
			Context.exit();
		}
	}

	/** Evaluates the formula: Boolean, Number, String, java.util.Date, another Java object, or null. */
	public Object avalia(String formula) throws Exception {
		Context cx = Context.enter();
		try {
			Object result = cx.evaluateString(scope, LONG_LITERAL.matcher(formula).replaceAll("$1"), "formula", 1, null);
			return fromJS(result);
		} finally {
			Context.exit();
		}
	}

	// ---------------------------------------------------------------- conversions

	private static Object columnValue(ResultSet rs, int i) throws Exception {
		Object v = rs.getObject(i);
		if (v == null)
			return null;
		if (v instanceof Number)
			return Double.valueOf(((Number) v).doubleValue());
		if (v instanceof java.util.Date)
			return rs.getTimestamp(i);
		if (v instanceof java.time.temporal.Temporal)
			return rs.getTimestamp(i);
		if (v instanceof Clob)
			return rs.getString(i);
		return v;
	}

	private Object toJS(Object value) {
		if (value instanceof BigDecimal)
			value = Double.valueOf(((BigDecimal) value).doubleValue());
		else if (value instanceof char[])
			value = new String((char[]) value);
		return Context.javaToJS(value, scope);
	}

	private static Object fromJS(Object value) {
		if (value == null || value instanceof Undefined)
			return null;
		if (value instanceof Wrapper)
			value = ((Wrapper) value).unwrap();
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof NativeObject)
			return value.toString();
		return value;
	}

	private void register(final String name, final Object target, final Method method) {
		final Class<?>[] paramTypes = method.getParameterTypes();
		BaseFunction function = new BaseFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getFunctionName() {
				return name;
			}

			@Override
			public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
				Object[] javaArgs = new Object[paramTypes.length];
				for (int i = 0; i < paramTypes.length; i++) {
					Object arg = i < args.length ? fromJS(args[i]) : null;
					javaArgs[i] = arg == null || paramTypes[i] == Object.class || paramTypes[i].isInstance(arg) ? arg
							: Context.jsToJava(args[i], paramTypes[i]);
				}
				try {
					return toJS(method.invoke(target, javaArgs));
				} catch (InvocationTargetException e) {
					throw Context.throwAsScriptRuntimeEx(e.getCause());
				} catch (IllegalAccessException e) {
					throw Context.throwAsScriptRuntimeEx(e);
				}
			}
		};
		Context.enter();
		try {
			ScriptableObject.putProperty(scope, name, function);
		} finally {
			Context.exit();
		}
	}

	/** The host's formula functions. */
	private static class Funcoes {
		public static String padl(Object value, Number size, String fill) {
			return pad(value, size, fill, true);
		}

		public static String padr(Object value, Number size, String fill) {
			return pad(value, size, fill, false);
		}

		private static String pad(Object value, Number size, String fill, boolean left) {
			StringBuilder s = new StringBuilder(text(value));
			char c = fill == null || fill.isEmpty() ? ' ' : fill.charAt(0);
			while (s.length() < size.intValue())
				if (left)
					s.insert(0, c);
				else
					s.append(c);
			return s.length() > size.intValue() ? (left ? s.substring(s.length() - size.intValue()) : s.substring(0, size.intValue())) : s.toString();
		}

		public static String trim(Object value) {
			return text(value).trim();
		}

		/** From the 1-based position, len characters (to the end when len is empty). */
		public static String substr(Object value, Number start, Number len) {
			String s = text(value);
			int from = Math.min(Math.max(start.intValue() - 1, 0), s.length());
			int to = len == null ? s.length() : Math.min(from + Math.max(len.intValue(), 0), s.length());
			return s.substring(from, to);
		}

		public static int length(Object value) {
			return text(value).length();
		}

		public static String replace(Object value, String search, String replacement) {
			return text(value).replace(search, replacement == null ? "" : replacement);
		}

		public static double round(Number value, Number decimals) {
			return value == null ? 0 : new BigDecimal(value.toString()).setScale(decimals == null ? 0 : decimals.intValue(), RoundingMode.HALF_UP).doubleValue();
		}

		public static double abs(Number value) {
			return value == null ? 0 : Math.abs(value.doubleValue());
		}

		public static Object nvl(Object value, Object otherwise) {
			return value == null ? otherwise : value;
		}

		public static String somenteNumeros(Object value) {
			return text(value).replaceAll("\\D", "");
		}

		private static String text(Object value) {
			if (value == null)
				return "";
			if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite())
				return String.valueOf(((Double) value).longValue());
			return value.toString();
		}
	}
}
