/*
 * Holds one late-charge result: monetary correction, interest, penalty, the base installment value
 * and the corrected total. CorretorParcelaAtraso.corrigir fills it, setting the total as the base
 * plus the three charges. The setters compute nothing, so the total matches the parts only if the
 * caller sets it that way.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.bo;

import java.math.BigDecimal;

public class CorrecaoMora {
	private BigDecimal corrMonetaria; 
	private BigDecimal juro;
	private BigDecimal multa;
	private BigDecimal valorParcela; 
	private BigDecimal valorCorrigido;
	public void setCorrMonetaria(BigDecimal corrMonetaria) {
		this.corrMonetaria = corrMonetaria;
	}
	public void setJuro(BigDecimal juro) {
		this.juro = juro;
	}
	public void setMulta(BigDecimal multa) {
		this.multa = multa;
	}
	public void setValorParcela(BigDecimal valorParcela) {
		this.valorParcela = valorParcela;
	}
	public void setValorCorrigido(BigDecimal valorCorrigido) {
		this.valorCorrigido = valorCorrigido;
	}
	public BigDecimal getCorrMonetaria() {
		return corrMonetaria;
	}
	public BigDecimal getJuro() {
		return juro;
	}
	public BigDecimal getMulta() {
		return multa;
	}
	public BigDecimal getValorParcela() {
		return valorParcela;
	}
	public BigDecimal getValorCorrigido() {
		return valorCorrigido;
	}
}
