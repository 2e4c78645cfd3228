/*
 * Performs the same two calculations as CorretorParcelaVencer, step for step. Price multiplies
 * interest and amortization by the index, and gradient adds the index as a rate and then charges
 * interest on the result.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import java.math.BigDecimal;

public class ReajustadorParcelaBO {

	public ReajustadorParcelaBO() {

	}

	/**
	 * Example: interest 30 and amortization 70 with index 1.1 give 33 and 77, so getCorrecaoTotal
	 * returns 110.
	 */
	public PriceResult calcReajustePrice(BigDecimal indiceAcumulado, BigDecimal juro, BigDecimal amort)
			throws Exception {
		juro = juro.multiply(indiceAcumulado);
		amort = amort.multiply(indiceAcumulado);

		PriceResult result = new PriceResult();
		result.setJuro(juro);
		result.setAmortizacao(amort);

		return result;
	}

	public GradienteResult calcReajusteGradiente(BigDecimal indiceAcumulado, BigDecimal juroAcumulado,
			BigDecimal vlrParcela) throws Exception {
		// Valor da correcao
		BigDecimal correcao = vlrParcela.multiply(indiceAcumulado);
		// The corrected value only feeds the interest step and is not returned.
		vlrParcela = vlrParcela.add(correcao);

		// Valor do juro
		BigDecimal juro = vlrParcela.multiply(juroAcumulado);

		GradienteResult result = new GradienteResult();
		result.setCorrecao(correcao);
		result.setJuro(juro);
		return result;
	}
}
