// Stand-in for the ERP host's request-wide session context (not the real product): properties bound to the
// current thread for the whole request (the host puts "usuario_logado", the logged-in user's code, here).
package br.com.meldaria.jape.util;

import java.util.HashMap;
import java.util.Map;

public class JapeSessionContext {
	private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

	public static void putProperty(String name, Object value) {
		PROPERTIES.get().put(name, value);
	}

	public static Object getProperty(String name) {
		return PROPERTIES.get().get(name);
	}

	public static Object getRequiredProperty(String name) {
		Object value = PROPERTIES.get().get(name);
		if (value == null)
			throw new IllegalStateException("Propriedade de contexto obrigatória não definida: " + name);
		return value;
	}

	public static Map<String, Object> getProperties() {
		return PROPERTIES.get();
	}

	public static void clear() {
		PROPERTIES.remove();
	}
}
