/*
 * Console driver that prorates 1000.00 rent for a rescission on 17/02/2019, inside an installment
 * running from 21/01 to 20/02/2019. It prints the days, the period, the value and the direction.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao.movimentos;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class CalculoAluguelParcialTest {
	
	
	public static void main(String[] args) throws Exception{
		CalculoAluguelParcial calc = new CalculoAluguelParcial();
		calc.setDtRescisao(TimeUtils.buildTimestamp("17/02/2019"));
		calc.setDtIni(TimeUtils.buildTimestamp("21/01/2019"));
		calc.setDtFin(TimeUtils.buildTimestamp("20/02/2019"));
		calc.setValorAluguel(new BigDecimal("1000.00"));
		// The mode is never set, so the month length comes from the start of the period, February
		// 2019, and isReceber prints false because the installment ends after the rescission.
		calc.calcularProporcional();
		System.out.println(calc.getQtdDiasProp());
		System.out.println(calc.getDtIniPer());
		System.out.println(calc.getDtFinPer());
		System.out.println(calc.getValor());
		System.out.println(calc.isReceber());		
	}
	
}
