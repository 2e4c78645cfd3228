// Stand-in for the ERP host's thread properties (not the real product): values bound to the current thread (the
// host's database functions read them while a query of the thread runs), dropped by remove().
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadProperties {
	private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

	public static void setThreadProperty(String name, Object value) {
		PROPERTIES.get().put(name, value);
	}

	/** Drops every property of the current thread. */
	public static void remove() {
		PROPERTIES.remove();
	}
}
