// Stand-in for the ERP host's Jape session (not the real product): a thread-bound session that holds one JDBC
// connection, its properties and its transaction. Commits at the top-most close, rolls back when marked.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.DataSourceDescriptor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class JapeSession {

	public static final int LOW_PRIORITY = 1;

	private static final ThreadLocal<JapeSession> CURRENT = new ThreadLocal<JapeSession>();

	private final Deque<SessionHandle> handles = new ArrayDeque<SessionHandle>();
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private Connection connection;
	private boolean rollbackOnly;
	private int txDepth;

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public static class CanceledTransactionException extends Exception {
		private static final long serialVersionUID = 1L;

		public CanceledTransactionException(String message) {
			super(message);
		}
	}

	public class SessionHandle {
		private boolean canTimeout = true;
		private int timeout;
		private int priorityLevel;

		public void execWithTX(TXBlock block) throws Exception {
			Connection conn = getConnection();
			Savepoint savepoint = conn.setSavepoint();
			txDepth++;
			try {
				block.doWithTx();
			} catch (Exception e) {
				conn.rollback(savepoint);
				throw e;
			} finally {
				txDepth--;
			}
		}

		public void execEnsuringTX(TXBlock block) throws Exception {
			if (txDepth > 0)
				block.doWithTx();
			else
				execWithTX(block);
		}

		public void setCanTimeout(boolean canTimeout) {
			this.canTimeout = canTimeout;
		}

		public void setSessionTimeout(int timeout) {
			this.timeout = timeout;
		}

		public void setPriorityLevel(int priorityLevel) {
			this.priorityLevel = priorityLevel;
		}
	}

	public static SessionHandle open() {
		JapeSession session = CURRENT.get();
		if (session == null) {
			session = new JapeSession();
			CURRENT.set(session);
		}
		SessionHandle hnd = session.new SessionHandle();
		session.handles.push(hnd);
		return hnd;
	}

	/** Closes a handle; the top-most close commits (or rolls back when marked) and ends the session. */
	public static void close(SessionHandle hnd) {
		JapeSession session = CURRENT.get();
		if (hnd == null || session == null || !session.handles.contains(hnd))
			return;
		while (session.handles.peek() != hnd)
			session.handles.pop();
		session.handles.pop();
		if (session.handles.isEmpty()) {
			CURRENT.remove();
			session.end();
		}
	}

	public static JapeSession getCurrentSession() {
		JapeSession session = CURRENT.get();
		if (session == null)
			throw new IllegalStateException("Nenhuma sessão Jape aberta nesta thread.");
		return session;
	}

	public static boolean hasCurrentSession() {
		return CURRENT.get() != null;
	}

	public SessionHandle getTopMostHandle() {
		return handles.peekLast();
	}

	public boolean hasTransaction() {
		return txDepth > 0;
	}

	public Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DataSourceDescriptor.getDefault().openConnection();
			connection.setAutoCommit(false);
		}
		return connection;
	}

	public void setRollbackOnly() {
		rollbackOnly = true;
	}

	private void end() {
		if (connection == null)
			return;
		try {
			if (rollbackOnly)
				connection.rollback();
			else
				connection.commit();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			try {
				connection.close();
			} catch (SQLException ignored) {
			}
		}
	}

	/** Marks the current session, if any, to roll back at its top-most close. */
	public static void markRollbackOnly() {
		JapeSession session = CURRENT.get();
		if (session != null)
			session.setRollbackOnly();
	}

	public static void putProperty(String name, Object value) {
		getCurrentSession().properties.put(name, value);
	}

	public static Object getProperty(String name) {
		JapeSession session = CURRENT.get();
		return session == null ? null : session.properties.get(name);
	}

	public static Object getProperty(String name, Object defaultValue) {
		Object value = getProperty(name);
		return value == null ? defaultValue : value;
	}

	public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
		Object value = getProperty(name);
		if (value == null)
			return defaultValue;
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(value.toString());
	}

	public static Map<String, Object> getProperties() {
		return getCurrentSession().properties;
	}
}
