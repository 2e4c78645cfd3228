// Stand-in for the ERP host's authorization manager (not the real product): the actions (SIGLA) of a resource
// (IDACESSO) a user may run, granted by rows of TDDPER to the user (CODUSU) or to the user's group (CODGRUPO of
// TSIUSU); -1 where a column does not apply. The SUP user (0) may run everything.
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.jape.core.JapeSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MGEAuthorizationManager {

	public boolean possuiAcesso(String idAcesso, String sigla, BigDecimal codUsu) throws Exception {
		if (codUsu == null)
			return false;
		if (codUsu.signum() == 0)
			return true;
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (PreparedStatement pstm = JapeSession.getCurrentSession().getConnection().prepareStatement("SELECT 1 FROM TDDPER P"
				+ " WHERE P.IDACESSO = ? AND P.SIGLA = ? AND (P.CODUSU = ? OR P.CODGRUPO = (SELECT U.CODGRUPO FROM TSIUSU U WHERE U.CODUSU = ?))")) {
			pstm.setString(1, idAcesso);
			pstm.setString(2, sigla);
			pstm.setBigDecimal(3, codUsu);
			pstm.setBigDecimal(4, codUsu);
			try (ResultSet rs = pstm.executeQuery()) {
				return rs.next();
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
