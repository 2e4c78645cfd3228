// Stand-in for the ERP host's JDBC wrapper (not the real product): the current Jape session's connection.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement pstm = getConnection().prepareStatement(sql);
		if (maxRows > 0)
			pstm.setMaxRows(maxRows);
		if (queryTimeout > 0)
			pstm.setQueryTimeout(queryTimeout);
		return pstm;
	}

	public PreparedStatement getPreparedStatementForSearch(String sql) throws SQLException {
		PreparedStatement pstm = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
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
