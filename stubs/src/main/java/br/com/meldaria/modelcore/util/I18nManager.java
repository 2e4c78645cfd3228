// Stand-in for the ERP host's translations (not the real product): the host here speaks only the language its
// dictionary is written in (Portuguese), so a text is the dictionary's own.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class I18nManager {
	private static final I18nManager INSTANCE = new I18nManager();

	public static I18nManager getInstance() {
		return INSTANCE;
	}

	/** The description of an instance: the one given, or else the one in TDDINS, or else its name. */
	public String getDescricaoInstancia(JdbcWrapper jdbc, BigDecimal nuInstancia, String nomeInstancia, String descrInstancia) throws Exception {
		if (descrInstancia != null && !descrInstancia.trim().isEmpty())
			return descrInstancia;
		try (PreparedStatement pstm = jdbc.getConnection().prepareStatement("SELECT DESCRINSTANCIA FROM TDDINS WHERE NUINSTANCIA = ?")) {
			pstm.setBigDecimal(1, nuInstancia);
			try (ResultSet rs = pstm.executeQuery()) {
				if (rs.next() && rs.getString(1) != null)
					return rs.getString(1);
			}
		}
		return nomeInstancia;
	}
}
