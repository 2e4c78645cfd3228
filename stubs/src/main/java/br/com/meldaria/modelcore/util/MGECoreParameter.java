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
			// a module's parameter "br.com...parametro.timxyz" is the row of its short key (TIMXYZ), as its own SQL reads it
			pstm.setString(1, key.contains(".parametro.") ? key.substring(key.lastIndexOf('.') + 1).toUpperCase() : key);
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

	/**
	 * Writes one column of a parameter (LOGICO, INTEIRO, NUMDEC, DATA or TEXTO: a list parameter, type C, keeps the chosen
	 * item in INTEIRO and its items in TEXTO), creating the row with its type and description when there is none.
	 */
	public static void saveParameter(String key, String field, Object value, String type, String description) throws Exception {
		if (!java.util.Arrays.asList("LOGICO", "INTEIRO", "NUMDEC", "DATA", "TEXTO").contains(field))
			throw new IllegalArgumentException("Coluna de parâmetro inválida: " + field);
		if (value instanceof String && ((String) value).trim().isEmpty() && !"TEXTO".equals(field))
			value = null;
		else if (value instanceof Boolean || "LOGICO".equals(field) && value != null)
			value = "S".equalsIgnoreCase(value.toString()) || "true".equalsIgnoreCase(value.toString()) ? "S" : "N";
		else if (value instanceof String && ("INTEIRO".equals(field) || "NUMDEC".equals(field)))
			value = new BigDecimal(((String) value).trim());
		else if (value instanceof String && "DATA".equals(field))
			value = new java.sql.Timestamp(new java.text.SimpleDateFormat("dd/MM/yyyy").parse(((String) value).trim()).getTime());
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Connection conn = JapeSession.getCurrentSession().getConnection();
			int updated;
			try (PreparedStatement upd = conn.prepareStatement("UPDATE TSIPAR SET TIPO = ?, DESCRICAO = ?, " + field + " = ? WHERE CHAVE = ?")) {
				upd.setString(1, type);
				upd.setString(2, description);
				upd.setObject(3, value);
				upd.setString(4, key);
				updated = upd.executeUpdate();
			}
			if (updated == 0)
				try (PreparedStatement ins = conn.prepareStatement("INSERT INTO TSIPAR (CHAVE, TIPO, DESCRICAO, " + field + ") VALUES (?, ?, ?, ?)")) {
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
