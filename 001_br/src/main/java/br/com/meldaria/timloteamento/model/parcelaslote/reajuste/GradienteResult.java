/*
 * Holds the gradient correction and interest. The total is their sum and needs both values set, or
 * add throws a NullPointerException.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import java.math.BigDecimal;

public class GradienteResult implements IReajusteResult {

	private BigDecimal juro;

	private BigDecimal correcao;

	@Override
	public BigDecimal getCorrecaoTotal() {
		return juro.add(correcao);
	}

	public BigDecimal getJuro() {
		return juro;
	}

	public void setJuro(BigDecimal juro) {
		this.juro = juro;
	}

	public BigDecimal getCorrecao() {
		return correcao;
	}

	public void setCorrecao(BigDecimal correcao) {
		this.correcao = correcao;
	}

}
