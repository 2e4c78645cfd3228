// Stand-in for the ERP host's com.meldaria.util.PasswordFormat: only the members TimImob calls.
package com.meldaria.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PasswordFormat {

	/**
	 * The host keeps SMTP/FTP passwords Base64-encoded. Callers pass plainText=false for a stored
	 * (encoded) password, which is decoded; with plainText=true the value is returned as it is.
	 */
	public static String decryptSmtpPassword(String password, boolean plainText) {
		if (password == null || plainText) {
			return password;
		}
		try {
			return new String(Base64.getMimeDecoder().decode(password.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Senha armazenada não está codificada em Base64.", e);
		}
	}
}
