// Stand-in for the ERP host's com.meldaria.util.ZipUtils: only the members TimImob calls.
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/** Zips the given files (entry name -> content) and returns the zip's bytes. */
	public static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				if (file.getValue() != null) {
					zip.write(file.getValue());
				}
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}
}
