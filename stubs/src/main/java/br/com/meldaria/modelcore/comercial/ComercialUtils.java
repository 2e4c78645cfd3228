// Stand-in for the ERP host's commercial utilities (not the real product): the logged-in user's salesman, the TOP
// (TGFTOP, entity TipoOperacao) valid at a date, copies of rows, and whether an invoice may be deleted.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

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

	/** A new value object of the entity holding the row's field values (key included); nothing is written. */
	public static DynamicVO duplicar(String entityName, DynamicVO vo) throws Exception {
		EntityMetaData entity = EntityDAO.getInstance(entityName).getEntity();
		DynamicVOPojo copy = new DynamicVOPojo(entityName);
		for (Iterator<?> it = vo.iterator(); it.hasNext();) {
			VOProperty p = (VOProperty) it.next();
			if (entity.getFieldTypes().containsKey(p.getName().toUpperCase()))
				copy.setProperty(p.getName().toUpperCase(), p.getValue());
		}
		return copy;
	}

	/** The TOP's current version (the latest DHALTER). */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		return getTipoOperacao(codTipOper, null);
	}

	/** The TOP's version valid at the date: the latest one changed up to it (the first one when all are later). */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper, Timestamp date) throws Exception {
		if (codTipOper == null)
			throw new MGEModelException("Tipo de operação não informado.");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityDAO dao = EntityDAO.getInstance("TipoOperacao");
			List<DynamicVOPojo> rows = date == null ? dao.find("this.CODTIPOPER = ?", new Object[] { codTipOper }, "this.DHALTER DESC", 1)
					: dao.find("this.CODTIPOPER = ? AND this.DHALTER <= ?", new Object[] { codTipOper, date }, "this.DHALTER DESC", 1);
			if (rows.isEmpty())
				rows = dao.find("this.CODTIPOPER = ?", new Object[] { codTipOper }, "this.DHALTER", 1);
			if (rows.isEmpty())
				throw new MGEModelException("Tipo de operação " + codTipOper + " não encontrado.");
			return rows.get(0);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** An invoice may be deleted while none of its financial titles (TGFFIN) has been settled. */
	public static boolean permiteExclusao(DynamicVO notaVO) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (PreparedStatement pstm = JapeSession.getCurrentSession().getConnection()
				.prepareStatement("SELECT COUNT(*) FROM TGFFIN WHERE NUNOTA = ? AND DHBAIXA IS NOT NULL")) {
			pstm.setBigDecimal(1, notaVO.asBigDecimal("NUNOTA"));
			try (ResultSet rs = pstm.executeQuery()) {
				rs.next();
				return rs.getInt(1) == 0;
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
