/*
 * Loads a geocoding implementation and its bundled library jars in a separate class loader and
 * forwards IGeocoderResolver calls to it. On first construction, loadGeocoder copies each packaged
 * .libjar resource to a temporary jar file and loads the implementation class from those jars. The
 * resulting Class is cached in a static field for later instances. Each instance builds one inner
 * resolver from that class with the API key and passes start, resolve and stop straight through to
 * it.
 */
package br.com.meldaria.timimob.model.imoveis.geocoderesolver;

import br.com.meldaria.timimob.model.utils.FileUtils;

import com.meldaria.util.SessionFile;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class GeocoderResolver implements IGeocoderResolver {
	private static Class<IGeocoderResolver> geocoderClazz;
	private IGeocoderResolver geocoderIntern;
	
	// Loads the bundled jars into an isolated class loader (no parent) and resolves the inner implementation from it
	private static void loadGeocoder() throws Exception {
		// The class is built only once; later calls find the cached field set and return at once.
		if (geocoderClazz == null) {
			List<InputStream> inputFiles = new ArrayList<InputStream>();
			
			inputFiles.add(GeocoderResolver.class.getResourceAsStream("google-maps-services-0.2.10.libjar"));
			inputFiles.add(GeocoderResolver.class.getResourceAsStream("slf4j-api-1.7.25.libjar"));
			inputFiles.add(GeocoderResolver.class.getResourceAsStream("joda-convert-1.2.libjar"));
			inputFiles.add(GeocoderResolver.class.getResourceAsStream("joda-time-2.10.libjar"));
			inputFiles.add(GeocoderResolver.class.getResourceAsStream("okhttp-3.11.0.libjar"));
			inputFiles.add(GeocoderResolver.class.getResourceAsStream("okio-1.14.0.libjar"));
			inputFiles.add(GeocoderResolver.class.getResourceAsStream("gson-2.1.libjar"));
			inputFiles.add(GeocoderResolver.class.getResourceAsStream("GeocoderResolver.libjar"));
			
			List<URL> urls = new ArrayList<URL>();
			
			for (InputStream in : inputFiles) {
				// Each resource stream is copied into a temporary .jar so the URLClassLoader can
				// open it by URL.
				urls.add(SessionFile.buildTempFile(FileUtils.readBytes(in), "jar").toURI().toURL());
				in.close();
			}
			
			// The parent delegates to the platform class loader, except that the IGeocoderResolver
			// name resolves to this application's own interface. The inner class therefore
			// implements the same interface Class, and the cast in the constructor succeeds.
			URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), new ClassLoader(ClassLoader.getPlatformClassLoader()) { protected Class<?> findClass(String name) throws ClassNotFoundException { return IGeocoderResolver.class.getName().equals(name) ? IGeocoderResolver.class : super.findClass(name); } });

			// Same fully qualified name as this class, but it is found in the jar URLs because the
			// parent cannot see application classes.
			geocoderClazz = (Class<IGeocoderResolver>) Class.forName("br.com.meldaria.timimob.model.imoveis.geocoderesolver.GeocoderResolver", true, classLoader);
		}		
	}

	public GeocoderResolver(String apiKey) throws Exception {
		loadGeocoder();
		
		// The inner class must expose a public constructor that takes the API key as a String.
		geocoderIntern = (IGeocoderResolver) geocoderClazz.getConstructor(String.class).newInstance(apiKey);
	}
	
	@Override
	public void start() throws Exception {
		geocoderIntern.start();
	}

	@Override
	public void stop() throws Exception {
		geocoderIntern.stop();
	}
	
	@Override
	public BigDecimal[] resolve(String address) throws Exception {
		return geocoderIntern.resolve(address);
	}
	
}
