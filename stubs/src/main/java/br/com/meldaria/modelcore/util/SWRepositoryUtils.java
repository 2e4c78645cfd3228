// Stand-in for the ERP host's file repository (not the real product): a folder on disk, the setting
// "timimob.repository" (system property; default target/repository), under which the repository's paths lie.
package br.com.meldaria.modelcore.util;

import java.io.File;

public class SWRepositoryUtils {

	public static final String BASE_FOLDER_PROPERTY = "timimob.repository";
	public static final String DEFAULT_BASE_FOLDER = "target/repository";

	/** The repository's root folder (created when missing). */
	public static File getBaseFolder() {
		File base = new File(System.getProperty(BASE_FOLDER_PROPERTY, DEFAULT_BASE_FOLDER)).getAbsoluteFile();
		if (!base.exists())
			base.mkdirs();
		return base;
	}

	/** The file at a repository path ("/Imoveis/0000001/foto.jpg", "Imoveis\\x", "repo://x" alike). */
	public static File getFile(String path) {
		String p = path == null ? "" : path.trim().replace('\\', '/');
		if (p.regionMatches(true, 0, "repo://", 0, 7))
			p = p.substring(7);
		while (p.startsWith("/"))
			p = p.substring(1);
		return p.isEmpty() ? getBaseFolder() : new File(getBaseFolder(), p);
	}
}
