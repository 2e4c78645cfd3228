// Stand-in for the ERP host's native SQL runner (not the real product): SQL text with ':NAMED' and '?' parameters
// run on the current Jape session's connection. The host's own macro nullValue(a, b) becomes NVL(a, b), and
// ${USER.NAME} (the schema that owns the host's database functions) the database's schema.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeSql {

	private final JdbcWrapper jdbc;
	private StringBuffer sqlBuf = new StringBuffer();
	private final Map<String, Object> namedParameters = new HashMap<String, Object>();
	private final List<Object> parameters = new ArrayList<Object>();
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
	private boolean fillNamedParametersWithNull;
	private boolean scrollableResult;
	private int maxRows;
	private int fetchSize;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql(JdbcWrapper jdbc, Class clazz, String fileName) throws Exception {
		this(jdbc);
		loadSql(clazz, fileName);
	}

	/** Appends the SQL file that lies next to the class to this query's text. */
	public void loadSql(Class clazz, String fileName) throws Exception {
		sqlBuf.append(readSql(clazz, fileName));
	}

	private static String readSql(Class clazz, String fileName) throws Exception {
		InputStream in = clazz.getResourceAsStream(fileName);
		if (in == null)
			throw new IllegalStateException("Arquivo SQL não encontrado: " + fileName + " (junto de " + clazz.getName() + ")");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	public void appendSql(String sql) {
		sqlBuf.append(sql);
	}

	public void setNamedParameter(String name, Object value) {
		namedParameters.put(name.toUpperCase(), value);
	}

	public void addParameter(Object value) {
		parameters.add(value);
	}

	/** Adds each value of the collection as the next '?' parameter, in order. */
	public void addParameter(Collection values) {
		parameters.addAll(values);
	}

	public void cleanParameters() {
		namedParameters.clear();
		parameters.clear();
	}

	public void setFillNamedParametersWithNull(boolean fill) {
		this.fillNamedParametersWithNull = fill;
	}

	public void setReuseStatements(boolean reuse) {
	}

	public void setScrollableResult(boolean scrollable) {
		this.scrollableResult = scrollable;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public ResultSet executeQuery() throws Exception {
		return executeQuery(sqlBuf.toString());
	}

	public ResultSet executeQuery(StringBuffer sql) throws Exception {
		return executeQuery(sql.toString());
	}

	public ResultSet executeQuery(String sql) throws Exception {
		return prepare(sql, parameters).executeQuery();
	}

	public ResultSet executeQuery(String sql, Collection params) throws Exception {
		return prepare(sql, new ArrayList<Object>(params)).executeQuery();
	}

	public boolean executeUpdate() throws Exception {
		return executeUpdate(sqlBuf.toString());
	}

	public boolean executeUpdate(String sql) throws Exception {
		return prepare(sql, parameters).executeUpdate() > 0;
	}

	public boolean executeUpdate(String sql, Collection params) throws Exception {
		return prepare(sql, new ArrayList<Object>(params)).executeUpdate() > 0;
	}

	/** Replaces each ':NAME' (outside quotes) and '?' by a JDBC parameter, in the order they appear. */
	private PreparedStatement prepare(String sql, List<Object> positional) throws Exception {
		sql = JdbcWrapper.translateSql(sql);
		StringBuilder out = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		int next = 0;
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			// a comment (a dialect's block left commented out) holds no parameters: copied as it is
			if (!quoted && (sql.startsWith("/*", i) || sql.startsWith("--", i))) {
				int end = sql.startsWith("/*", i) ? sql.indexOf("*/", i + 2) : sql.indexOf('\n', i);
				end = end < 0 ? sql.length() : sql.startsWith("/*", i) ? end + 2 : end;
				out.append(sql, i, end);
				i = end - 1;
				continue;
			}
			if (!quoted && c == '?') {
				if (next >= positional.size())
					throw new IllegalStateException("Parâmetro " + (next + 1) + " da consulta não informado.");
				values.add(positional.get(next++));
			} else if (!quoted && c == ':' && i + 1 < sql.length() && Character.isLetter(sql.charAt(i + 1))
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'))
					end++;
				String name = sql.substring(i + 1, end).toUpperCase();
				if (!namedParameters.containsKey(name) && !fillNamedParametersWithNull)
					throw new IllegalStateException("Parâmetro ':" + name + "' da consulta não informado.");
				values.add(namedParameters.get(name));
				out.append('?');
				i = end - 1;
				continue;
			}
			out.append(c);
		}
		PreparedStatement pstm = scrollableResult
				? jdbc.getConnection().prepareStatement(out.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				: jdbc.getConnection().prepareStatement(out.toString());
		statements.add(pstm);
		if (maxRows > 0)
			pstm.setMaxRows(maxRows);
		if (fetchSize > 0)
			pstm.setFetchSize(fetchSize);
		EntityDAO.bind(pstm, values.toArray());
		return pstm;
	}

	public static void releaseResources(NativeSql sql) {
		if (sql == null)
			return;
		for (PreparedStatement pstm : sql.statements)
			try {
				pstm.close();
			} catch (Exception ignored) {
			}
		sql.statements.clear();
	}
}
