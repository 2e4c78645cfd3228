/*
 * Gives every installment the same value, chosen so that the installments together cover at least
 * the total.
 */
package br.com.meldaria.timimob.model.utils.formacalc;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Distribui o valor total de forma que todas as parcelas terão o mesmo valor
 *
 */
public class DistribuidorValorTodas implements DistribuidorValor {
	private BigDecimal vlrParc;
	private BigDecimal qtdParc;

	public DistribuidorValorTodas(BigDecimal vlrTotal, BigDecimal qtdParc) {
		this(vlrTotal,qtdParc,2);
	}
	
	/**
	 * The start value is the rounded quotient. It then rises by 0.01 until qtdParc times it
	 * reaches the total, or until 10000 steps. For 100 over 3 it starts at 33.33, whose total of
	 * 99.99 falls short, and stops at 33.34 (100.02). The vlrTotal parameter is reused as scratch,
	 * so vlrTotalCalc keeps the original.
	 */
	public DistribuidorValorTodas(BigDecimal vlrTotal, BigDecimal qtdParc, int scale) { 
		this.vlrParc = BigDecimalUtil.getRounded(BigDecimalUtil.divide(vlrTotal, qtdParc, 64), scale);
		this.qtdParc = qtdParc;
		BigDecimal vlrTotalCalc = vlrTotal;
		int count = 0;
		
		while (true) {
			vlrTotal = qtdParc.multiply(this.vlrParc);
			if (vlrTotal.compareTo(vlrTotalCalc) >= 0 || count >= 10000) {
				break;
			}
			this.vlrParc = vlrParc.add(BigDecimal.valueOf(0.01));
			count++;
		}
	}

	public BigDecimal getValorIndividual() {
		return vlrParc;
	}
	

	/**
	 * The count comes from qtdParc.intValue(), so any fraction is dropped. Every element is the
	 * same vlrParc reference.
	 */
	@Override
	public Collection<BigDecimal> calcularValores() {
		Collection<BigDecimal> valores = new ArrayList<>();
		for (int i =0;i<qtdParc.intValue();i++) {
			valores.add(vlrParc);
		}
		return valores;
	}

}
