/*
 * Pairs a contract with the renegotiation rate and table-type strategy used to calculate it. It
 * has no equals of its own, but Contrato.equals treats it as equal to a contract with the same
 * number as the one it wraps.
 */
package br.com.meldaria.timloteamento.model.aprovsaldo;

import br.com.meldaria.timloteamento.model.parcelaslote.bo.IDefineTipoTabela;

import java.math.BigDecimal;

public class DadosCalculo {
	private Contrato contrato;
	private BigDecimal txJuroReneg;
	private IDefineTipoTabela defineTipoTabela;

	public Contrato getContrato() {
		return contrato;
	}
	public void setContrato(Contrato contrato) {
		this.contrato = contrato;
	}
	public BigDecimal getTxJuroReneg() {
		return txJuroReneg;
	}
	public void setTxJuroReneg(BigDecimal txJuroReneg) {
		this.txJuroReneg = txJuroReneg;
	}
	public IDefineTipoTabela getDefineTipoTabela() {
		return defineTipoTabela;
	}
	public void setDefineTipoTabela(IDefineTipoTabela defineTipoTabela) {
		this.defineTipoTabela = defineTipoTabela;
	}
}
