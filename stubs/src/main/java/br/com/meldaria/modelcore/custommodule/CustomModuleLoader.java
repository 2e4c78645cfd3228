// Stand-in for the ERP host's custom (Java) module loader (not the real product): loads a class of an additional
// module (ModuloAdicional, table TSIMAD): from the module's jar (ARQUIVOJAR) when it has one, in a class loader of
// its own over the host's, else from the classes deployed with the host.
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class CustomModuleLoader {
	private static final Map<BigDecimal, ModuleClassLoader> LOADERS = new HashMap<BigDecimal, ModuleClassLoader>();

	public static Class<?> getClass(EntityFacade dwf, BigDecimal codModulo, String className) throws Exception {
		DynamicVO moduloVO;
		try {
			moduloVO = dwf.findEntityByPrimaryKeyAsVO("ModuloAdicional", codModulo);
		} catch (javax.ejb.ObjectNotFoundException e) {
			throw new MGEModelException("Módulo adicional " + codModulo + " não encontrado.");
		}
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null)
			parent = CustomModuleLoader.class.getClassLoader();
		byte[] jar = moduloVO.asBlob("ARQUIVOJAR");
		if (jar == null)
			return Class.forName(className, true, parent);
		ModuleClassLoader loader;
		synchronized (LOADERS) {
			loader = LOADERS.get(codModulo);
			if (loader == null || !Arrays.equals(loader.jar, jar) || loader.getParent() != parent) {
				loader = new ModuleClassLoader(jar, parent);
				LOADERS.put(codModulo, loader);
			}
		}
		return Class.forName(className, true, loader);
	}

	/** The classes of a module's jar, found before the host's. */
	private static class ModuleClassLoader extends ClassLoader {
		private final byte[] jar;
		private final Map<String, byte[]> classes = new HashMap<String, byte[]>();

		ModuleClassLoader(byte[] jar, ClassLoader parent) throws Exception {
			super(parent);
			this.jar = jar;
			try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
				for (JarEntry e; (e = in.getNextJarEntry()) != null;)
					if (e.getName().endsWith(".class")) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						in.transferTo(out);
						classes.put(e.getName().substring(0, e.getName().length() - 6).replace('/', '.'), out.toByteArray());
					}
			}
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null && classes.containsKey(name)) {
					byte[] b = classes.get(name);
					c = defineClass(name, b, 0, b.length);
				}
				if (c == null)
					return super.loadClass(name, resolve);
				if (resolve)
					resolveClass(c);
				return c;
			}
		}
	}
}
