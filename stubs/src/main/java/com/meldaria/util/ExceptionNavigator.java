// Stand-in for the ERP host's com.meldaria.util.ExceptionNavigator: only the members TimImob calls.
package com.meldaria.util;

import java.util.ArrayList;
import java.util.List;

public class ExceptionNavigator {

	/** Message of the outermost exception in the cause chain that has a non-empty one. */
	public static String getFirstNotEmptyMessage(Throwable e) {
		if (e == null) {
			return null;
		}
		for (Throwable t : chain(e)) {
			if (isNotEmpty(t.getMessage())) {
				return t.getMessage();
			}
		}
		return e.toString();
	}

	/** Message of the innermost exception in the cause chain that has a non-empty one. */
	public static String getLastNotEmptyMessage(Throwable e) {
		if (e == null) {
			return null;
		}
		List<Throwable> chain = chain(e);
		for (int i = chain.size() - 1; i >= 0; i--) {
			// a NullPointerException the JVM raises has no message on the host's Java (8): Java 17's own text is not one
			String msg = chain.get(i) instanceof NullPointerException ? null : chain.get(i).getMessage();
			if (isNotEmpty(msg)) {
				return msg;
			}
		}
		return chain.get(chain.size() - 1).toString();
	}

	private static List<Throwable> chain(Throwable e) {
		List<Throwable> chain = new ArrayList<Throwable>();
		Throwable t = e;
		while (t != null && !chain.contains(t)) {
			chain.add(t);
			t = t.getCause();
		}
		return chain;
	}

	private static boolean isNotEmpty(String s) {
		return s != null && s.trim().length() > 0;
	}
}
