/*
 * Runs Encargos from main on a one-month period with 1% interest, a 2% fine and an empty
 * correction map. It prints the period's day count and the interest index applied to 2571.72 at
 * DECIMAL128 precision.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.timimob.model.utils.data.PeriodoDiario;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;

public class EncargosTest {

	public static void main(String[] args) throws Exception {

		PeriodoDiario periodo = new PeriodoDiario(TimeUtils.buildTimestamp("22/05/2019"),
				TimeUtils.buildTimestamp("22/06/2019"));

		Encargos encargos = new Encargos(periodo, new BigDecimal("1.00"), new BigDecimal("2.00"),
				new HashMap<>());

		System.out.println(periodo.getDifDias());
		System.out.println(encargos.getIndiceJurosTot().multiply(new BigDecimal("2571.72"), MathContext.DECIMAL128));

	}

}
