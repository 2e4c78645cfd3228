// Stand-in for the ERP host's holiday utility (not the real product): business-day arithmetic over the host's
// holiday table TSIFER (national holidays, CODCID empty, and those of the partner's city; RECORRENTE = 'S' repeats
// the day and month every year). Saturdays and Sundays are never business days.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class FeriadoUtil {

	/**
	 * The date that lies the given number of business days after the date (the date itself when the number is
	 * zero or less), counting the holidays of the partner's city and the national ones.
	 */
	public static Timestamp somaDiasUteis(Timestamp data, BigDecimal dias, BigDecimal codParc) throws Exception {
		if (data == null)
			return null;
		int qtd = dias == null ? 0 : dias.intValue();
		if (qtd <= 0)
			return data;
		Feriados feriados = carregar(codParc);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(data.getTime());
		int contados = 0;
		while (contados < qtd) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			if (isDiaUtil(cal, feriados))
				contados++;
		}
		Timestamp result = new Timestamp(cal.getTimeInMillis());
		result.setNanos(data.getNanos());
		return result;
	}

	private static boolean isDiaUtil(Calendar cal, Feriados feriados) {
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY)
			return false;
		int mesDia = (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
		return !feriados.recorrentes.contains(mesDia) && !feriados.datas.contains(cal.get(Calendar.YEAR) * 10000 + mesDia);
	}

	private static class Feriados {
		final Set<Integer> datas = new HashSet<Integer>();
		final Set<Integer> recorrentes = new HashSet<Integer>();
	}

	private static Feriados carregar(BigDecimal codParc) throws Exception {
		Feriados feriados = new Feriados();
		StringBuilder sql = new StringBuilder("SELECT DTFERIADO, RECORRENTE FROM TSIFER WHERE CODCID IS NULL");
		if (codParc != null)
			sql.append(" OR CODCID = (SELECT CODCID FROM TGFPAR WHERE CODPARC = ?)");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (PreparedStatement pstm = JapeSession.getCurrentSession().getConnection().prepareStatement(sql.toString())) {
			if (codParc != null)
				pstm.setBigDecimal(1, codParc);
			try (ResultSet rs = pstm.executeQuery()) {
				Calendar cal = Calendar.getInstance();
				while (rs.next()) {
					Timestamp dt = rs.getTimestamp(1);
					if (dt == null)
						continue;
					cal.setTimeInMillis(dt.getTime());
					int mesDia = (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
					if ("S".equals(rs.getString(2)))
						feriados.recorrentes.add(mesDia);
					else
						feriados.datas.add(cal.get(Calendar.YEAR) * 10000 + mesDia);
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
		return feriados;
	}
}
