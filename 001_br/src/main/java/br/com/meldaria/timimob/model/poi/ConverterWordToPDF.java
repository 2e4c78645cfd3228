/*
 * Turns Word document bytes into PDF bytes by handing them to a converter class loaded at runtime
 * from jar resources packaged beside this class. The first call that finds the cached state empty
 * does the setup. It copies every bundled resource to a temporary jar file and builds a class
 * loader over those files. It then creates the converter and stores the instance and its method in
 * static fields. Later calls skip all of that and only make the reflective call, so the setup cost
 * is paid once per loaded class rather than once per conversion.
 */
package br.com.meldaria.timimob.model.poi;

import br.com.meldaria.timimob.model.utils.FileUtils;

import com.meldaria.util.SessionFile;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class ConverterWordToPDF {

	/**
	 * Shared by every instance of this class. Set before converterMethod, so if the method lookup
	 * fails this field is left filled while the method stays null, and the next call redoes the
	 * whole setup.
	 */
	private static Object converterObj;
	private static Method converterMethod;
	
	/**
	 * The input bytes go unchanged to the converter, and its return value is cast to byte[]. Any
	 * failure in loading, class lookup or invocation propagates to the caller. An exception thrown
	 * inside the converter arrives wrapped in java.lang.reflect.InvocationTargetException.
	 */
	public byte[] convert(byte[] wordData) throws Exception {
		
		// Checking both fields means any half-finished earlier setup triggers a full reload,
		// including fresh temporary copies of every jar.
		if (converterMethod == null || converterObj == null) {
			
			// The names below are relative, so getResourceAsStream resolves them against this
			// class's package. The list order becomes the URL order, which is the search order of
			// the class loader: the first jar holding a given class supplies it.
			List<InputStream> inputFiles = new ArrayList<InputStream>();
			
			inputFiles.add(this.getClass().getResourceAsStream("ant-1.8.2.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("ant-launcher-1.8.2.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("antlr-2.7.7.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("antlr-runtime-3.3.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("avalon-framework-api-4.3.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("avalon-framework-impl-4.3.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("commons-codec-1.9.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("commons-collections-3.2.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("commons-io-1.3.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("commons-lang-2.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("commons-logging-1.1.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("docx4j-2.8.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fop-1.0.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.converter-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.converter.docx.docx4j-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.converter.docx.xwpf-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.converter.odt.odfdom-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.core-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.document-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.document.docx-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.document.odt-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.itext.extension-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.template-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.template.freemarker-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("fr.opensagres.xdocreport.template.velocity-1.0.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("freemarker-2.3.27-incubating.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("itext-2.1.7.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("jaxb-svg11-1.0.2.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("jaxb-xmldsig-core-1.0.0.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("jaxb-xslfo-1.0.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("log4j-1.2.15.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("odfdom-java-0.8.7.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("ooxml-schemas-1.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("org.liveSense.framework.xdocreport-1.0.5.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("oro-2.0.8.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("poi-3.13.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("poi-excelant-3.13.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("poi-ooxml-3.13.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("poi-ooxml-schemas-3.13.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("poi-scratchpad-3.13.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("serializer-2.7.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("stax-api-1.0.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("stringtemplate-3.2.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("velocity-1.7.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("wmf2svg-0.9.0.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("xalan-2.7.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("xercesImpl-2.9.1.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("xhtmlrenderer-1.0.0.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("xml-apis-1.3.04.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("xmlbeans-2.6.0.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("xmlgraphics-commons-1.4.libjar"));
			inputFiles.add(this.getClass().getResourceAsStream("dom4j-1.6.1.libjar"));
			// The class named in the Class.forName call below must be found in one of the jars
			// listed here.
			inputFiles.add(this.getClass().getResourceAsStream("ConvertWordToPDF.libjar"));

			List<URL> urls = new ArrayList<URL>();
			for (InputStream in : inputFiles) {
				// Each stream is read fully and closed before the next one. The bytes are then
				// written out as a file, because URLClassLoader reads class path entries from
				// URLs, not from in-memory streams.
				byte[] data = FileUtils.readBytes(in);
				in.close();
				
				// The file's URI becomes one class path entry. Entries are created in the same
				// order as the list above.
				File tempFile = SessionFile.buildTempFile(data, "jar");
				urls.add(tempFile.toURI().toURL());
			}

			// isolated loader (no parent) so the bundled libraries don't clash with the server's
			URLClassLoader classLoader = new URLClassLoader(urls.toArray((URL[]) new URL[urls.size()]), null);

			// Passing true runs the class's static initialisers now, inside the isolated loader.
			// Its dependencies therefore resolve only against the temporary jars and the bootstrap
			// classes.
			Class<?> converterClass = Class.forName("brunox64.Converter", true, (ClassLoader) classLoader);
			// Requires an accessible no-argument constructor. The single instance created here is
			// reused for every later conversion.
			converterObj = converterClass.newInstance();
			// getMethod finds only a public method named "converter" whose one parameter is
			// byte[]. A different name or signature makes setup throw NoSuchMethodException.
			converterMethod = converterClass.getMethod("converter", new Class[] { byte[].class });
		}
		// Reflective call on the cached instance. A null return from the converter comes back to
		// the caller as null.
		byte[] pdfData = (byte[]) (byte[]) converterMethod.invoke(converterObj, new Object[] { wordData });
		return pdfData;

	}

}
