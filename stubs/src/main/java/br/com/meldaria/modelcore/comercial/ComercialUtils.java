// Stand-in for the ERP host's commercial utilities (not the real product).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ComercialUtils {

	/** The salesman code (TSIUSU.CODVEN) of the user, or null. */
	public static BigDecimal getVendedorUsuLogado(BigDecimal codUsu) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (PreparedStatement pstm = JapeSession.getCurrentSession().getConnection().prepareStatement("SELECT CODVEN FROM TSIUSU WHERE CODUSU = ?")) {
			pstm.setBigDecimal(1, codUsu);
			try (ResultSet rs = pstm.executeQuery()) {
				return rs.next() ? rs.getBigDecimal(1) : null;
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
