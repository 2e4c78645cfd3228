/*
 * Checks the compounded accumulation of monthly index rates over a period of days, in which the
 * first and last months count only by their share of days, and the day count that getQtdDiasMes
 * gives for a month.
 */
package br.com.meldaria.timimob.model.indices;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.timimob.model.utils.data.PeriodoDiario;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AcumuladorIndicesProRataDieTest {

	/**
	 * Builds rates of 3% for January, the given one for February and 1.5% for March, accumulates
	 * them from 10 January to 20 March, and rounds the result to 7 places so that the expected
	 * strings compare exactly.
	 */
	private static BigDecimal acumulado(String fevereiro, boolean podeReduzir) {
		Map<Timestamp, BigDecimal> indices = new HashMap<Timestamp, BigDecimal>();
		indices.put(Timestamp.valueOf("2024-01-01 00:00:00"), new BigDecimal("3"));
		indices.put(Timestamp.valueOf("2024-02-01 00:00:00"), new BigDecimal(fevereiro));
		indices.put(Timestamp.valueOf("2024-03-01 01:00:00"), new BigDecimal("1.5")); // a month kept at 01:00 is found too
		AcumuladorIndicesProRataDie acm = new AcumuladorIndicesProRataDie(
				new PeriodoDiario(Timestamp.valueOf("2024-01-10 00:00:00"), Timestamp.valueOf("2024-03-20 00:00:00")), indices);
		acm.setPodeReduzir(podeReduzir);
		return acm.getAcumuladoComposto().setScale(7, RoundingMode.HALF_UP);
	}

	@Test
	public void firstAndLastMonthsCountByTheirDays() {
		// January from the 11th: 19/30 of 3%; February whole; March up to the 20th: 20/30 of 1.5%
		assertEquals(new BigDecimal("0.0497738"), acumulado("2", true));
	}

	@Test
	public void aNegativeIndexCountsOnlyWhenItMayReduce() {
		// When the negative rate counts, 1.019 x 0.98 x 1.01 = 1.0086062; when it may not reduce,
		// February counts as zero and 1.019 x 1.01 = 1.02919.
		assertEquals(new BigDecimal("0.0086062"), acumulado("-2", true));
		assertEquals(new BigDecimal("0.0291900"), acumulado("-2", false));
	}

	@Test
	public void februaryHasItsOwnDays() {
		assertEquals(new BigDecimal("29"), AcumuladorIndicesProRataDie.getQtdDiasMes(Timestamp.valueOf("2024-02-15 00:00:00")));
		assertEquals(new BigDecimal("28"), AcumuladorIndicesProRataDie.getQtdDiasMes(Timestamp.valueOf("2023-02-15 00:00:00")));
		assertEquals(new BigDecimal("30"), AcumuladorIndicesProRataDie.getQtdDiasMes(Timestamp.valueOf("2023-01-31 00:00:00")));
	}
}
