/*
 * Compounds monthly percentage indices over a daily period into one accumulated rate. Each month
 * from the start month to the end month contributes a factor of 1 + index × fraction / 100, where
 * the first and last months are pro-rated by day count on a 30-day month (28 or 29 in February).
 * The product minus 1 is returned. When podeReduzir is false, negative monthly indices count as
 * zero, so the result never falls because of them.
 */
package br.com.meldaria.timimob.model.indices;

import br.com.meldaria.timimob.model.utils.data.PeriodoDiario;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class AcumuladorIndicesProRataDie {
	private PeriodoDiario periodo;
	private Map<Timestamp, BigDecimal> indicesMap;
	/**
	 * True by default: negative indices lower the accumulated rate unless a caller turns this off.
	 */
	private boolean podeReduzir = true;

	/**
	 * Month length for pro-rating: February gives 29 when the year is divisible by 4 and 28
	 * otherwise; every other month counts as 30.
	 */
	public static BigDecimal getQtdDiasMes(Timestamp data) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(data.getTime());
		if (cal.get(Calendar.MONTH) == Calendar.FEBRUARY) {
			return new BigDecimal(cal.get(Calendar.YEAR) % 4 == 0 ? 29 : 28);
		}
		return new BigDecimal("30");
	}

	public AcumuladorIndicesProRataDie(PeriodoDiario perido, Map<Timestamp, BigDecimal> indicesMap) {
		this.periodo = perido;
		this.indicesMap = indicesMap;
	}

	public void setPodeReduzir(boolean podereduzir) {
		this.podeReduzir = podereduzir;
	}

	public boolean getPodeReduzir() {
		return podeReduzir;
	}

	/**
	 * Starts at 1 and multiplies one factor per month, so two full months at 1% give 1.01 × 1.01 −
	 * 1 = 0.0201; a period of zero or fewer days returns 0.
	 */
	public BigDecimal getAcumuladoComposto() {
		BigDecimal acumulado = BigDecimal.ONE;
		if (periodo.getDifDias() > 0) {
			// Both ends are moved to the start of their month so that they match the map keys and
			// the loop steps whole months.
			Timestamp dataIteracao = new Timestamp(TimeUtils.getMonthStart(periodo.getDataIni().getTime()));
			Timestamp dataUltimoIndice = new Timestamp(TimeUtils.getMonthStart(periodo.getDataFim().getTime()));
			boolean primeiroMes = true;
			while (TimeUtils.getDifference(dataUltimoIndice, dataIteracao, false) >= 0) {

				BigDecimal proratadia = BigDecimal.ONE;
				if (primeiroMes) {
					primeiroMes = false;
					int diaMesIni = TimeUtils.getDayOfMonth(periodo.getDataIni());
					if (diaMesIni < 30) {

						// Within one month, start day 10 and end day 20 give (20 − 11) / 30 = 0.3;
						// across months, start day 10 gives (30 − 11) / 30 = 19/30 of the first
						// month.
						BigDecimal proratadiaBruto = (periodo.getDifMeses() == 0)
								? new BigDecimal(TimeUtils.getDayOfMonth(periodo.getDataFim()))
								: getQtdDiasMes(dataIteracao);
						proratadia = BigDecimalUtil.divide(proratadiaBruto.subtract(new BigDecimal(diaMesIni + 1)),
								getQtdDiasMes(dataIteracao), 64);
					} else {
						// A start on day 30 or 31 makes the first month contribute nothing.
						proratadia = BigDecimal.ZERO;
					}
				}

				// When the period spans months, the last month gets endDay / monthLength; for
				// example, day 15 gives 0.5. An end on day 30 or 31 keeps the fraction set above.
				if (dataIteracao.equals(dataUltimoIndice) && periodo.getDifMeses() != 0) {
					int diaMes = TimeUtils.getDayOfMonth(periodo.getDataFim());
					if (diaMes < 30) {
						proratadia = BigDecimalUtil.divide(new BigDecimal(diaMes), getQtdDiasMes(dataIteracao), 64);
					}
				}
				BigDecimal indice = indicesMap.get(dataIteracao);

				// busca o indice do mes pela data a meia-noite, com fallback para 01:00
				String dataHora = dataIteracao.toString();
				// Takes the "yyyy-mm-dd " prefix of the timestamp's text so the key can be rebuilt
				// at a fixed hour; a month found under neither hour counts as index 0, i.e. factor
				// 1.
				String data = dataHora.substring(0, 11);
				String dataHoraCorrigida = data + "00:00:00.0";
				indice = indicesMap.get(Timestamp.valueOf(dataHoraCorrigida));
				if (indice == null) {
					dataHoraCorrigida = data + "01:00:00.0";
					indice = indicesMap.get(Timestamp.valueOf(dataHoraCorrigida));
					indice = (indice == null) ? BigDecimal.ZERO : indice;
				}
				// Turns the percentage into a pro-rated fraction: 0.6 with fraction 0.5 gives 0.6
				// × 0.5 / 100 = 0.003, so the factor is 1.003.
				indice = BigDecimalUtil.divide(indice.multiply(proratadia), new BigDecimal("100"), 64);
				indice = calcRegraRizzoIndice(indice);
				indice = BigDecimal.ONE.add(indice);
				acumulado = acumulado.multiply(indice);
				// Moves on one month; the loop stops once the difference to the last month's start
				// turns negative.
				dataIteracao = TimTimeUtils.addMonths(dataIteracao, 1);
			}

		}
		return acumulado.subtract(BigDecimal.ONE);
	}

	private BigDecimal calcRegraRizzoIndice(BigDecimal indice) {
		// Clamps a negative index to zero only when reduction is disabled; zero and positive
		// indices pass unchanged.
		if ((BigDecimal.ZERO.compareTo(indice) > 0) && !this.podeReduzir) {
			indice = BigDecimal.ZERO;
		}
		return indice;
	}

}
