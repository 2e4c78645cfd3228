/*
 * Resolves files by name under the base folder that SWRepositoryUtils reports; the name may hold a
 * relative subpath.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import java.io.File;

public class RepositoryUtils {
	
	public static File getBaseFolder() {
		return SWRepositoryUtils.getBaseFolder();
	}
	
	public static File getFile(String fileName) {
		return new File(getBaseFolder(), fileName);	
	}

}
