// Stand-in for the ERP host's com.meldaria.util.Base64Impl: only the members TimImob calls.
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		if (data == null) {
			return null;
		}
		return Base64.getMimeDecoder().decode(data);
	}
}
