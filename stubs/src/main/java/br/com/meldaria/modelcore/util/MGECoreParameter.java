// Stand-in for the ERP host's parameters (not the real product): rows of the host's parameters table TSIPAR,
// keyed by CHAVE, typed by TIPO (L logical S/N, I/C integer, F decimal, D date, T text).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MGECoreParameter {

	public static Object getParameter(String key) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (PreparedStatement pstm = JapeSession.getCurrentSession().getConnection()
				.prepareStatement("SELECT TIPO, LOGICO, INTEIRO, NUMDEC, DATA, TEXTO FROM TSIPAR WHERE CHAVE = ?")) {
			pstm.setString(1, key);
			try (ResultSet rs = pstm.executeQuery()) {
				if (!rs.next())
					return null;
				String type = rs.getString("TIPO");
				if ("L".equalsIgnoreCase(type))
					return rs.getString("LOGICO") == null ? null : Boolean.valueOf("S".equals(rs.getString("LOGICO")));
				if ("I".equalsIgnoreCase(type) || "C".equalsIgnoreCase(type))
					return rs.getBigDecimal("INTEIRO");
				if ("F".equalsIgnoreCase(type))
					return rs.getBigDecimal("NUMDEC");
				if ("D".equalsIgnoreCase(type))
					return rs.getTimestamp("DATA");
				return rs.getString("TEXTO");
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** The group (the module that owns the parameter) does not take part in the key. */
	public static Object getParameter(String group, String key) throws Exception {
		return getParameter(key);
	}

	/** Writes a parameter: its key, type (see above), value, description and group. */
	public static void saveParameter(String key, String type, Object value, String description, String group) throws Exception {
		String column = "L".equalsIgnoreCase(type) ? "LOGICO" : "I".equalsIgnoreCase(type) || "C".equalsIgnoreCase(type) ? "INTEIRO"
				: "F".equalsIgnoreCase(type) ? "NUMDEC" : "D".equalsIgnoreCase(type) ? "DATA" : "TEXTO";
		if (value instanceof Boolean)
			value = ((Boolean) value) ? "S" : "N";
		else if (value instanceof String && !"TEXTO".equals(column) && !"LOGICO".equals(column) && !"DATA".equals(column))
			value = ((String) value).trim().isEmpty() ? null : new BigDecimal(((String) value).trim());
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Connection conn = JapeSession.getCurrentSession().getConnection();
			try (PreparedStatement del = conn.prepareStatement("DELETE FROM TSIPAR WHERE CHAVE = ?")) {
				del.setString(1, key);
				del.executeUpdate();
			}
			try (PreparedStatement ins = conn.prepareStatement("INSERT INTO TSIPAR (CHAVE, TIPO, DESCRICAO, " + column + ") VALUES (?, ?, ?, ?)")) {
				ins.setString(1, key);
				ins.setString(2, type);
				ins.setString(3, description);
				ins.setObject(4, value);
				ins.executeUpdate();
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
