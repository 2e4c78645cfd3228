// Stand-in for the ERP host's JDBC wrapper (not the real product): the current Jape session's connection. In the
// statements it prepares, ${USER.NAME} (the schema that owns the host's database functions) is the database's schema.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcWrapper {

	private JapeSession.SessionHandle hnd;
	private int maxRows;
	private int queryTimeout;
	private boolean translateMacros = true;

	public void openSession() {
		if (hnd == null)
			hnd = JapeSession.open();
	}

	public void closeSession() {
		JapeSession.SessionHandle h = hnd;
		hnd = null;
		JapeSession.close(h);
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null)
			jdbc.closeSession();
	}

	public Connection getConnection() throws SQLException {
		if (!JapeSession.hasCurrentSession())
			openSession();
		return JapeSession.getCurrentSession().getConnection();
	}

	public int getDialect() {
		return DataSourceDescriptor.getDefault().getDialect();
	}

	/** The schema that owns the host's tables and database functions. */
	public static final String USER_NAME = "PUBLIC";

	private static final Pattern NULL_VALUE = Pattern.compile("\\bnullValue\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static final Pattern TRUNC = Pattern.compile("\\bTRUNC\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static final Pattern USER_NAME_ANY_CASE = Pattern.compile("\\$\\{user\\.name\\}", Pattern.CASE_INSENSITIVE);
	private static final Pattern TABLE_FUNCTION = Pattern.compile("\\bTABLE\\s*\\(\\s*(?=[\\w.]+\\s*\\()", Pattern.CASE_INSENSITIVE);
	private static final Pattern ONLY_DATE = Pattern.compile("\\bonlyDate\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static final Pattern TO_DATE_1 = Pattern.compile("\\bTO_DATE\\s*\\(\\s*('[^']*')\\s*\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern SYSDATE_PARAM = Pattern.compile("\\bSYSDATE\\s*([-+])\\s*\\?", Pattern.CASE_INSENSITIVE);
	private static final Pattern TRUNC_PARAM_DAYS = Pattern.compile("TRUNC\\(CAST\\(\\? AS TIMESTAMP\\)\\)\\s*([-+])\\s*\\?");
	private static final Pattern TRUNC_PARAM = Pattern.compile("\\bTRUNC\\s*\\(\\s*\\?\\s*([,)])", Pattern.CASE_INSENSITIVE);

	/**
	 * The host's SQL as this database runs it: ${USER.NAME} is the schema, the host's macro nullValue(a, b) is
	 * NVL(a, b), TO_DATE('text') reads the session's date format DD/MM/YYYY, SYSDATE - ? takes the days as a number,
	 * and Oracle's TRUNC(date, 'MM'|'YYYY'|'DD') is DATE_TRUNC (H2 truncates dates only to the day).
	 */
	public static String translateSql(String sql) {
		sql = NULL_VALUE.matcher(sql.replace("${USER.NAME}", USER_NAME)).replaceAll("NVL(");
		// the macro in any case (${user.name}), and Oracle's TABLE(f(...)) of a table function: f(...) in H2
		sql = tableFunctions(USER_NAME_ANY_CASE.matcher(sql).replaceAll(USER_NAME));
		// the host's macro onlyDate(d): the date without its time
		sql = ONLY_DATE.matcher(sql).replaceAll("TRUNC(");
		// the host's sessions use NLS_DATE_FORMAT DD/MM/YYYY; days added to SYSDATE by a parameter are a number
		sql = TO_DATE_1.matcher(sql).replaceAll("TO_DATE($1, 'DD/MM/YYYY')");
		sql = SYSDATE_PARAM.matcher(sql).replaceAll("SYSDATE $1 CAST(? AS NUMBER)");
		// a date truncated straight from a parameter: H2 needs the parameter's type
		sql = TRUNC_PARAM.matcher(sql).replaceAll("TRUNC(CAST(? AS TIMESTAMP)$1");
		// days added to or taken from such a date by a parameter are a number
		sql = TRUNC_PARAM_DAYS.matcher(sql).replaceAll("TRUNC(CAST(? AS TIMESTAMP)) $1 CAST(? AS NUMBER)");
		Matcher m = TRUNC.matcher(sql);
		StringBuilder out = new StringBuilder();
		int from = 0;
		while (m.find(from)) {
			int open = m.end() - 1, depth = 0, comma = -1, close = -1;
			for (int i = open; i < sql.length() && close < 0; i++) {
				char c = sql.charAt(i);
				if (c == '\'') {
					i = sql.indexOf('\'', i + 1);
					if (i < 0)
						break;
				} else if (c == '(')
					depth++;
				else if (c == ')' && --depth == 0)
					close = i;
				else if (c == ',' && depth == 1)
					comma = i;
			}
			String unit = comma < 0 || close < 0 ? null : dateUnit(sql.substring(comma + 1, close).trim());
			out.append(sql, from, m.start());
			if (unit == null) {
				out.append(sql, m.start(), m.end());
				from = m.end();
			} else {
				out.append("DATE_TRUNC('").append(unit).append("', ").append(translateSql(sql.substring(open + 1, comma))).append(")");
				from = close + 1;
			}
		}
		return out.append(sql.substring(from)).toString();
	}

	private static String tableFunctions(String sql) {
		Matcher m = TABLE_FUNCTION.matcher(sql);
		while (m.find()) {
			int depth = 1, i = m.end();
			for (; i < sql.length() && depth > 0; i++) {
				char c = sql.charAt(i);
				if (c == '\'' && (i = sql.indexOf('\'', i + 1)) < 0)
					return sql;
				else if (c == '(')
					depth++;
				else if (c == ')')
					depth--;
			}
			if (depth != 0)
				return sql;
			sql = sql.substring(0, m.start()) + sql.substring(m.end(), i - 1) + sql.substring(i);
			m = TABLE_FUNCTION.matcher(sql);
		}
		return sql;
	}

	private static String dateUnit(String format) {
		switch (format.toUpperCase()) {
		case "'MM'": case "'MON'": case "'MONTH'":
			return "MONTH";
		case "'YYYY'": case "'YEAR'": case "'Y'": case "'YY'":
			return "YEAR";
		case "'DD'": case "'DDD'": case "'J'":
			return "DAY";
		default:
			return null;
		}
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement pstm = getConnection().prepareStatement(translateSql(sql));
		if (maxRows > 0)
			pstm.setMaxRows(maxRows);
		if (queryTimeout > 0)
			pstm.setQueryTimeout(queryTimeout);
		return pstm;
	}

	public PreparedStatement getPreparedStatementForSearch(String sql) throws SQLException {
		PreparedStatement pstm = getConnection().prepareStatement(translateSql(sql), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		if (maxRows > 0)
			pstm.setMaxRows(maxRows);
		return pstm;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	public void setTranslateMacros(boolean translateMacros) {
		this.translateMacros = translateMacros;
	}
}
