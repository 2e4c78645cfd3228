/*
 * Holds the adjusted interest and amortization of a Price installment. The total is their sum, and
 * both must be set before getCorrecaoTotal is called.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import java.math.BigDecimal;

public class PriceResult implements IReajusteResult
{

	private BigDecimal juro;
	private BigDecimal amortizacao;
	
	@Override
	public BigDecimal getCorrecaoTotal() {
		return juro.add(amortizacao);
	}
	
	public BigDecimal getJuro() {
		return juro;
	}
	public void setJuro(BigDecimal juro) {
		this.juro = juro;
	}
	public BigDecimal getAmortizacao() {
		return amortizacao;
	}
	public void setAmortizacao(BigDecimal amortizacao) {
		this.amortizacao = amortizacao;
	}

}
