// Stand-in for the ERP host's br.com.meldaria.sps.util.Strings: only the members TimImob calls.
package br.com.meldaria.sps.util;

public class Strings {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
