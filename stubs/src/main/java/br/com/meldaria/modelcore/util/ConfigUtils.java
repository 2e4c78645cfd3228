// Stand-in for the ERP host's configuration utilities (not the real product): a user's configuration of a resource
// (screen), kept as XML text in the host's table TSICFG.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class ConfigUtils {

	/** Saves (replaces) the user's configuration of the resource; a null configuration removes it. */
	public static void salvarConfig(BigDecimal codUsu, String chave, String config) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Connection conn = JapeSession.getCurrentSession().getConnection();
			try (PreparedStatement del = conn.prepareStatement("DELETE FROM TSICFG WHERE CHAVE = ? AND CODUSU = ?")) {
				del.setString(1, chave);
				del.setBigDecimal(2, codUsu);
				del.executeUpdate();
			}
			if (config != null)
				try (PreparedStatement ins = conn.prepareStatement("INSERT INTO TSICFG (CHAVE, CODUSU, CONFIG) VALUES (?, ?, ?)")) {
					ins.setString(1, chave);
					ins.setBigDecimal(2, codUsu);
					ins.setString(3, config);
					ins.executeUpdate();
				}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
