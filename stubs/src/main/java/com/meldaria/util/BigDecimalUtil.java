// Stand-in for the ERP host's com.meldaria.util.BigDecimalUtil: only the members TimImob calls.
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class BigDecimalUtil {

	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;
	public static final BigDecimal CEM_VALUE = BigDecimal.valueOf(100);

	/** The value rounded HALF_UP to the scale; null gives null. */
	public static BigDecimal getRounded(BigDecimal value, int scale) {
		if (value == null) {
			return null;
		}
		return value.setScale(scale, RoundingMode.HALF_UP);
	}

	/** The value cut (not rounded) to the scale; null gives null. */
	public static BigDecimal truncate(BigDecimal value, int scale) {
		if (value == null) {
			return null;
		}
		return value.setScale(scale, RoundingMode.DOWN);
	}

	/** a / b with the scale, rounded HALF_UP. */
	public static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
		return a.divide(b, scale, RoundingMode.HALF_UP);
	}

	public static BigDecimal getValue(BigDecimal value, BigDecimal defaultValue) {
		return value == null ? defaultValue : value;
	}

	public static int getValue(BigDecimal value, int defaultValue) {
		return value == null ? defaultValue : value.intValue();
	}

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/** Parses the text; null or blank gives null, anything else not a number throws NumberFormatException. */
	public static BigDecimal valueOf(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return new BigDecimal(value.trim());
	}

	public static BigDecimal valueOf(int value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal valueOf(long value) {
		return BigDecimal.valueOf(value);
	}

	/** Brazilian format with the decimals given, e.g. 1.234,56; null gives "". */
	public static String formatCurrency(BigDecimal value, int decimals) {
		if (value == null) {
			return "";
		}
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator('.');
		symbols.setMinusSign('-');
		StringBuilder pattern = new StringBuilder("#,##0");
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++) {
				pattern.append('0');
			}
		}
		DecimalFormat format = new DecimalFormat(pattern.toString(), symbols);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(value);
	}
}
