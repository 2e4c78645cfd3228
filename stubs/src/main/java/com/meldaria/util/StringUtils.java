// Stand-in for the ERP host's com.meldaria.util.StringUtils: only the members TimImob calls.
package com.meldaria.util;

import java.math.BigDecimal;
import java.text.Normalizer;

public class StringUtils {

	/** True when the text is null or only blanks. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Null when the text is null or only blanks, else the text unchanged. */
	public static String getEmptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String getNullAsEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String getNullAsEmpty(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/** The text filled on the left with c up to the length (never cut). */
	public static String padl(String s, int length, char c) {
		String text = s == null ? "" : s;
		StringBuilder sb = new StringBuilder(Math.max(length, text.length()));
		for (int i = text.length(); i < length; i++) {
			sb.append(c);
		}
		return sb.append(text).toString();
	}

	public static String padl(BigDecimal value, int length, char c) {
		return padl(value == null ? "" : value.toPlainString(), length, c);
	}

	public static String padl(int value, int length, char c) {
		return padl(String.valueOf(value), length, c);
	}

	/** The text filled on the right with c up to the length (never cut). */
	public static String padr(String s, int length, char c) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** The number with zeros on the left up to the length, e.g. stringZero(1, 3) = "001". */
	public static String stringZero(int value, int length) {
		return padl(String.valueOf(value), length, '0');
	}

	/** Every occurrence of search in s replaced (literally) by replacement. */
	public static String replaceString(String s, String search, String replacement) {
		if (s == null || search == null || search.length() == 0) {
			return s;
		}
		return s.replace(search, replacement == null ? "" : replacement);
	}

	/** Replaces search by replacement inside buf: every occurrence when all is true, else the first. */
	public static void replaceString(String search, String replacement, StringBuffer buf, boolean all) {
		if (buf == null || search == null || search.length() == 0) {
			return;
		}
		String rep = replacement == null ? "" : replacement;
		int pos = buf.indexOf(search);
		while (pos >= 0) {
			buf.replace(pos, pos + search.length(), rep);
			if (!all) {
				break;
			}
			pos = buf.indexOf(search, pos + rep.length());
		}
	}

	/** Removes the blanks at the end of the builder. */
	public static void rtrim(StringBuilder sb) {
		int len = sb.length();
		while (len > 0 && Character.isWhitespace(sb.charAt(len - 1))) {
			len--;
		}
		sb.setLength(len);
	}

	/**
	 * Position of the close delimiter that matches the first open delimiter found at or after start,
	 * counting nesting; -1 when there is none.
	 */
	public static int getDelimiterClosingPosition(String s, char open, char close, int start) {
		int first = s.indexOf(open, Math.max(start, 0));
		if (first < 0) {
			return -1;
		}
		int depth = 0;
		for (int i = first; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == open) {
				depth++;
			} else if (ch == close) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Accented letters replaced by the plain ones (á -> a, Ç -> C ...). */
	public static String replaceAccentuatedChars(String s) {
		if (s == null) {
			return null;
		}
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}

	/** Keeps letters (accented too), digits, blanks and . - _ ; drops every other character. */
	public static String removerCaracteresEspeciais(String s) {
		if (s == null) {
			return null;
		}
		return s.replaceAll("[^\\p{L}\\p{N}\\s._-]", "");
	}
}
