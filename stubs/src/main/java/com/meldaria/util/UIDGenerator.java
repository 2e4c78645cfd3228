// Stand-in for the ERP host's com.meldaria.util.UIDGenerator: only the members TimImob calls.
package com.meldaria.util;

import java.util.UUID;

public class UIDGenerator {

	public static String getNextID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
