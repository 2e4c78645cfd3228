/*
 * Builds ISearchHelper instances whose Lucene classes come from jar resources bundled next to this
 * class, kept apart from any Lucene the module's own class loader can see. The first construction
 * copies each jar to a temp file, wraps them in a loader that serves Lucene from those jars and
 * redefines SearchHelper there, initializes Lucene's codec registry, and caches the loaded class
 * in a static field. newInstance then creates helpers by reflection. Callers see them only through
 * the interface, which both loaders share.
 */
package br.com.meldaria.timimob.model.imoveis.indexados;

import br.com.meldaria.timimob.model.utils.FileUtils;

import com.meldaria.util.SessionFile;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class SearchHelperFactory {
	/**
	 * Static, so it is shared by every factory; once set, later constructors skip the whole
	 * loading step.
	 */
	private static Class<ISearchHelper> searchHelperClazz;

	@SuppressWarnings("unchecked")
	private void initilize() throws Exception {
		if (searchHelperClazz != null)
			return;
		Class<SearchHelperFactory> clazz = SearchHelperFactory.class;
		List<InputStream> libJarFiles = new ArrayList<>();
		libJarFiles.add(clazz.getResourceAsStream("lucene-analyzers-common-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-classification-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-core-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-expressions-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-facet-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-grouping-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-highlighter-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-join-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-misc-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-queryparser-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-sandbox-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-spatial-5.5.5.libjar"));
		libJarFiles.add(clazz.getResourceAsStream("lucene-suggest-5.5.5.libjar"));
		List<URL> urls = new ArrayList<URL>();
		// URLClassLoader needs URLs, so each stream is read fully, closed, and written to a temp
		// jar file.
		for (InputStream in : libJarFiles) {
			byte[] data = FileUtils.readBytes(in);
			in.close();
			File tempFile = SessionFile.buildTempFile(data, "jar");
			urls.add(tempFile.toURI().toURL());
		}
		final ClassLoader moduleLoader = clazz.getClassLoader();
		// A null parent means only bootstrap classes are found by delegation; every other name
		// reaches the findClass below.
		ClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), null) {
			// Lucene só dos libjars; SearchHelper definido aqui com os próprios bytes (enxerga o Lucene isolado);
			// o resto, ISearchHelper inclusive, do class loader do módulo (o cast funciona)
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				if (name.startsWith("org.apache.lucene."))
					return super.findClass(name);
				if (!name.equals("br.com.meldaria.timimob.model.imoveis.indexados.SearchHelper"))
					return moduleLoader.loadClass(name);
				// Defining SearchHelper from its own bytes in this loader makes its Lucene
				// references resolve to the isolated jars; any read or define failure becomes
				// ClassNotFoundException.
				try (InputStream in = moduleLoader.getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] data = FileUtils.readBytes(in);
					return defineClass(name, data, 0, data.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		// o SPI do Lucene (codecs) também procura no class loader de contexto: carrega-o com o isolado
		Thread thread = Thread.currentThread();
		ClassLoader contextLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			// Forces the codec registry to initialize now, while the isolated loader is the
			// context loader; the finally restores the caller's loader even if this throws.
			Class.forName("org.apache.lucene.codecs.Codec", true, classLoader).getMethod("getDefault").invoke(null);
		} finally {
			thread.setContextClassLoader(contextLoader);
		}
		// Loaded and initialized through the isolated loader; the cast holds because ISearchHelper
		// itself comes from the module loader.
		searchHelperClazz = (Class<ISearchHelper>) Class
				.forName("br.com.meldaria.timimob.model.imoveis.indexados.SearchHelper", true, classLoader);
	}

	public SearchHelperFactory() throws Exception {
		initilize();
	}

	/**
	 * Each call runs SearchHelper's no-argument constructor, which reads the index-directory
	 * parameter again.
	 */
	public ISearchHelper newInstance() throws Exception {
		return searchHelperClazz.newInstance();
	}
}
