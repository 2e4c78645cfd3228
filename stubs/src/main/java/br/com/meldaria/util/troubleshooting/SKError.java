// Stand-in for the ERP host's error registry (not the real product): records an error under its code and hands
// the same exception back for the caller to throw.
package br.com.meldaria.util.troubleshooting;

public class SKError {

	public static <T extends Throwable> T registry(TSLevel level, String code, T error) {
		if (Boolean.getBoolean("timimob.trace"))
			System.err.println("[" + level + "] " + code + ": " + error.getMessage());
		return error;
	}
}
