// The host database's own functions (a stand-in, not the real host's), declared in host/schema.sql with CREATE ALIAS:
//   OPTION_LABEL(table, field, value)  the label of a field's option in the data dictionary (TDDOPC), or null
//   IGNORECASE(text), UPPERTEXT(text)  the host's SQL macros for comparing text without case (and, for IGNORECASE,
//                                      without accents)
//   CONCATSTR(a, b)                    the host's SQL macro that joins two texts
//   TRUNCMONTH(d)                      the host's SQL macro: the first day of the date's month
//   DIFFDAYS(a, b), DBDATE()           the days from date b to date a; the database's current date and time
//   TO_NUMBER(text)                    Oracle's TO_NUMBER, which H2 lacks: the number a text holds
package host;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.time.temporal.ChronoUnit;

public class DatabaseFunctions {

	public static String optionLabel(Connection conn, String table, String field, String value) throws SQLException {
		if (value == null)
			return null;
		try (PreparedStatement pstm = conn.prepareStatement("SELECT O.OPCAO FROM TDDOPC O INNER JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO"
				+ " WHERE C.NOMETAB = ? AND C.NOMECAMPO = ? AND O.VALOR = ?")) {
			pstm.setString(1, table);
			pstm.setString(2, field);
			pstm.setString(3, value);
			try (ResultSet rs = pstm.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public static String ignoreCase(String text) {
		return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
	}

	public static String upperText(String text) {
		return text == null ? null : text.toUpperCase();
	}

	public static String concatStr(String a, String b) {
		return a == null ? b : b == null ? a : a + b;
	}

	public static Timestamp truncMonth(Timestamp d) {
		return d == null ? null : Timestamp.valueOf(d.toLocalDateTime().toLocalDate().withDayOfMonth(1).atStartOfDay());
	}

	public static BigDecimal diffDays(Timestamp a, Timestamp b) {
		return a == null || b == null ? null
				: BigDecimal.valueOf(ChronoUnit.DAYS.between(b.toLocalDateTime().toLocalDate(), a.toLocalDateTime().toLocalDate()));
	}

	public static BigDecimal toNumber(String text) {
		return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
	}

	public static Timestamp dbDate() {
		return new Timestamp(System.currentTimeMillis());
	}
}
