// Stand-in for the ERP host's com.meldaria.util.TimeUtils: only the members TimImob calls.
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	private static final DateTimeFormatter DATE_TIME_SECONDS = strict("dd/MM/uuuu HH:mm:ss");
	private static final DateTimeFormatter DATE_TIME_MINUTES = strict("dd/MM/uuuu HH:mm");
	private static final DateTimeFormatter DATE_ONLY = strict("dd/MM/uuuu");

	private static DateTimeFormatter strict(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT);
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** The current date and time formatted with a SimpleDateFormat pattern (e.g. "dd/MM/yyyy", "HHmmss"). */
	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Today at 00:00:00.000, in milliseconds. */
	public static long getToday() {
		return clearTime(System.currentTimeMillis());
	}

	public static Timestamp clearTime(Timestamp ts) {
		if (ts == null) {
			return null;
		}
		return new Timestamp(clearTime(ts.getTime()));
	}

	/** Adds amount units of the Calendar field (Calendar.DATE, Calendar.MONTH, ...) to the time. */
	public static long add(long time, int amount, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.add(field, amount);
		return cal.getTimeInMillis();
	}

	/** A date at 00:00: day of month, month counted from 0 (as Calendar.MONTH), year. */
	public static Timestamp buildData(int day, int month, int year) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setLenient(false);
		cal.set(year, month, day, 0, 0, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Parses "dd/MM/yyyy", "dd/MM/yyyy HH:mm" or "dd/MM/yyyy HH:mm:ss". Null or blank gives null; any other
	 * text throws an IllegalArgumentException naming it.
	 */
	public static Timestamp buildTimestamp(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		String s = text.trim();
		try {
			if (s.length() > 16) {
				return Timestamp.valueOf(LocalDateTime.parse(s, DATE_TIME_SECONDS));
			} else if (s.length() > 10) {
				return Timestamp.valueOf(LocalDateTime.parse(s, DATE_TIME_MINUTES));
			}
			return Timestamp.valueOf(LocalDate.parse(s, DATE_ONLY).atStartOfDay());
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("Data inválida: '" + text + "' (formato esperado: dd/MM/yyyy ou dd/MM/yyyy HH:mm:ss).", e);
		}
	}

	public static Timestamp toTimestamp(String text) {
		return buildTimestamp(text);
	}

	/** The date as dd/MM/yyyy; null gives "". */
	public static String formataDDMMYYYY(Object date) {
		if (date == null) {
			return "";
		}
		if (date instanceof Date) {
			return new SimpleDateFormat("dd/MM/yyyy").format((Date) date);
		}
		return date.toString();
	}

	/** Compares the dates only (times ignored): negative, zero or positive as a is before, on or after b; no date comes first. */
	public static int compareOnlyDates(Timestamp a, Timestamp b) {
		if (a == null || b == null)
			return a == b ? 0 : a == null ? -1 : 1;
		return Long.compare(clearTime(a.getTime()), clearTime(b.getTime()));
	}

	public static int getDay(Timestamp ts) {
		return getDayOfMonth(ts);
	}

	public static int getDayOfMonth(Timestamp ts) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(ts);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/** Number of calendar days between the two dates, without sign. */
	public static int getDifference(Timestamp a, Timestamp b) {
		return getDifference(a, b, true);
	}

	/** Number of calendar days from b to a (a - b); without sign when absolute is true. */
	public static int getDifference(Timestamp a, Timestamp b, boolean absolute) {
		long days = ChronoUnit.DAYS.between(toLocalDate(b), toLocalDate(a));
		return (int) (absolute ? Math.abs(days) : days);
	}

	/** Number of calendar months between the two dates (days of month ignored), without sign. */
	public static long getDifferenceInMonths(Timestamp a, Timestamp b) {
		LocalDate da = toLocalDate(a);
		LocalDate db = toLocalDate(b);
		long months = (da.getYear() * 12L + da.getMonthValue()) - (db.getYear() * 12L + db.getMonthValue());
		return Math.abs(months);
	}

	/** The largest value the Calendar field can take for this date (e.g. days in its month). */
	public static int getMaximum(Timestamp ts, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(ts);
		return cal.getActualMaximum(field);
	}

	/** First day of the month of the time, at 00:00:00.000. */
	public static long getMonthStart(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(clearTime(time));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}

	/** Last day of the month of the time, at 23:59:59.999. */
	public static long getMonthEnd(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getMonthStart(time));
		cal.add(Calendar.MONTH, 1);
		return cal.getTimeInMillis() - 1;
	}

	private static long clearTime(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static LocalDate toLocalDate(Timestamp ts) {
		return ts.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
