/*
 * Carries the totals of a carry-over operation and its list of open contracts between steps. It
 * stores what it is given and computes nothing, so each total is only as consistent as the code
 * that sets it.
 */
package br.com.meldaria.timloteamento.model.aprovsaldo;

import java.math.BigDecimal;
import java.util.List;

public class DadosEfetivar {
	/**
	 * All totals start null until a setter is called.
	 */
	private BigDecimal vlrTotalPendente;
	private BigDecimal vlrTotalCancelado;
	private BigDecimal vlrTotalAberto;
	private BigDecimal vlrTotalAproveitado;
	private BigDecimal vlrTotalRestante;
	private BigDecimal vlrTotalAproveitar;

	/**
	 * Typed as Contrato, so it accepts ContratoAberto and ContratoCancelado alike. setAbertos
	 * keeps the caller's list itself, so later changes to that list show here.
	 */
	private List<Contrato> abertos;

	public BigDecimal getVlrTotalAproveitar() {
		return vlrTotalAproveitar;
	}
	public void setVlrTotalAproveitar(BigDecimal vlrTotalAproveitar) {
		this.vlrTotalAproveitar = vlrTotalAproveitar;
	}
	public List<Contrato> getAbertos() {
		return abertos;
	}
	public void setAbertos(List<Contrato> abertos) {
		this.abertos = abertos;
	}
	public BigDecimal getVlrTotalAberto() {
		return vlrTotalAberto;
	}
	public void setVlrTotalAberto(BigDecimal vlrTotalAberto) {
		this.vlrTotalAberto = vlrTotalAberto;
	}
	public BigDecimal getVlrTotalPendente() {
		return vlrTotalPendente;
	}
	public void setVlrTotalPendente(BigDecimal vlrTotalPendente) {
		this.vlrTotalPendente = vlrTotalPendente;
	}
	public BigDecimal getVlrTotalCancelado() {
		return vlrTotalCancelado;
	}
	public void setVlrTotalCancelado(BigDecimal vlrTotalCancelado) {
		this.vlrTotalCancelado = vlrTotalCancelado;
	}
	public BigDecimal getVlrTotalAproveitado() {
		return vlrTotalAproveitado;
	}
	public void setVlrTotalAproveitado(BigDecimal vlrTotalAproveitado) {
		this.vlrTotalAproveitado = vlrTotalAproveitado;
	}
	public BigDecimal getVlrTotalRestante() {
		return vlrTotalRestante;
	}
	public void setVlrTotalRestante(BigDecimal vlrTotalRestante) {
		this.vlrTotalRestante = vlrTotalRestante;
	}
}
