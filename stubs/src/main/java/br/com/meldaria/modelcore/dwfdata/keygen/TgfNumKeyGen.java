// Stand-in for the ERP host's numbering key generator (not the real product): the next number of a sequence kept
// in the host's numbering table TGFNUM (one row per instance/table/field: ARQUIVO, SERIE, ULTCOD).
package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.KeyGenerateEvent;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TgfNumKeyGen {
	private final String arquivo;
	private final String tableName;
	private final String fieldName;
	private boolean useTxLock;

	public TgfNumKeyGen(String arquivo, String tableName, String fieldName) {
		this.arquivo = arquivo;
		this.tableName = tableName;
		this.fieldName = fieldName;
	}

	public void setUseTxLock(boolean useTxLock) {
		this.useTxLock = useTxLock;
	}

	/** The next number: one more than the last one given, and never less than the table's greatest value plus one. */
	public Object generateKey(KeyGenerateEvent event) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Connection conn = JapeSession.getCurrentSession().getConnection();
			BigDecimal last = BigDecimal.ZERO;
			boolean exists = false;
			try (PreparedStatement pstm = conn.prepareStatement("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = ?" + (useTxLock ? " FOR UPDATE" : ""))) {
				pstm.setString(1, arquivo);
				try (ResultSet rs = pstm.executeQuery()) {
					if (rs.next()) {
						exists = true;
						last = rs.getBigDecimal(1);
					}
				}
			}
			try (PreparedStatement pstm = conn.prepareStatement("SELECT MAX(" + fieldName + ") FROM " + tableName); ResultSet rs = pstm.executeQuery()) {
				if (rs.next() && rs.getBigDecimal(1) != null && rs.getBigDecimal(1).compareTo(last) > 0)
					last = rs.getBigDecimal(1);
			}
			BigDecimal next = last.add(BigDecimal.ONE);
			try (PreparedStatement pstm = conn.prepareStatement(exists ? "UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ?"
					: "INSERT INTO TGFNUM (ULTCOD, ARQUIVO, SERIE) VALUES (?, ?, ' ')")) {
				pstm.setBigDecimal(1, next);
				pstm.setString(2, arquivo);
				pstm.executeUpdate();
			}
			return next;
		} finally {
			JapeSession.close(hnd);
		}
	}
}
