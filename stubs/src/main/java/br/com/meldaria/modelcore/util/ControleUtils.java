// Stand-in for the ERP host's control utilities (not the real product): the instances of the data dictionary (TDDINS).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ControleUtils {

	/** The instance of this name, with its parent (the root instance of its table, when it is not the root); null if none. */
	public static InstanciaVO getInstanciaPorNome(String nome) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (PreparedStatement pstm = JapeSession.getCurrentSession().getConnection().prepareStatement(
				"SELECT I.NOMEINSTANCIA, I.NOMETAB, I.DESCRINSTANCIA, P.NOMEINSTANCIA NOMEPAI,"
						+ " P.DESCRINSTANCIA DESCRPAI FROM TDDINS I LEFT JOIN TDDINS P ON P.NOMETAB = I.NOMETAB AND P.RAIZ = 'S'"
						+ " AND P.NUINSTANCIA <> I.NUINSTANCIA AND NVL(I.RAIZ, 'N') <> 'S' WHERE I.NOMEINSTANCIA = ? ORDER BY P.NUINSTANCIA")) {
			pstm.setString(1, nome);
			try (ResultSet rs = pstm.executeQuery()) {
				if (!rs.next())
					return null;
				InstanciaVO pai = rs.getString("NOMEPAI") == null ? null
						: new InstanciaVO(rs.getString("NOMEPAI"), rs.getString("NOMETAB"), rs.getString("DESCRPAI"), null);
				return new InstanciaVO(rs.getString("NOMEINSTANCIA"), rs.getString("NOMETAB"),
						rs.getString("DESCRINSTANCIA"), pai);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
