// Stand-in for the ERP host's com.meldaria.util.ClasspathUtils: only the members TimImob calls.
package com.meldaria.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public class ClasspathUtils {

	public static Class<?> getClassFromContextClassLoader(String className) throws ClassNotFoundException {
		return Class.forName(className, true, contextClassLoader());
	}

	/** Opens the first resource with this name found on the classpath (the name is spelled as the host spells it). */
	public static InputStream getFirtResourceInputStream(String resourceName) throws IOException {
		String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
		Enumeration<URL> resources = contextClassLoader().getResources(name);
		if (!resources.hasMoreElements()) {
			throw new FileNotFoundException("Recurso não encontrado no classpath: " + resourceName);
		}
		return resources.nextElement().openStream();
	}

	private static ClassLoader contextClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : ClasspathUtils.class.getClassLoader();
	}
}
