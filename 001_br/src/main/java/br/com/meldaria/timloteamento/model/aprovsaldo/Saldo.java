/*
 * Holds the two contract lists of a balance survey and the totals derived from them.
 * calcularTotais sums each list into its totals, rounding each sum to two decimals only after
 * adding, then derives vlrRestituir from two of those sums. Values set through the total setters
 * are overwritten by the next calcularTotais call.
 */
package br.com.meldaria.timloteamento.model.aprovsaldo;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.List;

public class Saldo {

	/**
	 * Both lists must be set before calcularTotais runs, since it iterates them and a null list
	 * throws a NullPointerException.
	 */
	private List<Contrato> cancelados;
	
	private List<Contrato> abertos;
	
	private BigDecimal vlrTotalCancelado;

	private BigDecimal vlrTotalAproveitar;

	private BigDecimal vlrTotalAberto;

	private BigDecimal vlrTotalPendente;

	private BigDecimal vlrTotalAproveitado;

	private BigDecimal vlrTotalRestante;
	
	private BigDecimal vlrRestituir;
	
	/**
	 * Sums getVlrAproveitar and getVlrTotal over the cancelled contracts; an empty list leaves
	 * both totals at zero.
	 */
	private void calcValoresCancelado() {
		this.vlrTotalCancelado = BigDecimal.ZERO;
		this.vlrTotalAproveitar = BigDecimal.ZERO;
		for (Contrato ct : this.cancelados) {
			this.vlrTotalAproveitar = this.vlrTotalAproveitar.add(ct.getVlrAproveitar());
			this.vlrTotalCancelado = this.vlrTotalCancelado.add(ct.getVlrTotal());
		}
		
		this.vlrTotalCancelado = BigDecimalUtil.getRounded(this.vlrTotalCancelado, 2);
		this.vlrTotalAproveitar = BigDecimalUtil.getRounded(this.vlrTotalAproveitar, 2);
	}
	
	/**
	 * vlrTotalAproveitado sums getVlrAproveitar over the open contracts and vlrTotalRestante sums
	 * their getVlrRefinanc; an empty list leaves all four totals at zero.
	 */
	private void calcValoresAberto() {
		this.vlrTotalAberto = BigDecimal.ZERO;
		this.vlrTotalPendente = BigDecimal.ZERO;
		this.vlrTotalAproveitado = BigDecimal.ZERO;
		this.vlrTotalRestante = BigDecimal.ZERO;
		for (Contrato ct : this.abertos) {
			this.vlrTotalAberto = this.vlrTotalAberto.add(ct.getVlrTotal());
			this.vlrTotalPendente = this.vlrTotalPendente.add(ct.getVlrPendente());
			this.vlrTotalAproveitado = this.vlrTotalAproveitado.add(ct.getVlrAproveitar());
			this.vlrTotalRestante = this.vlrTotalRestante.add(ct.getVlrRefinanc());
		}
		
		this.vlrTotalAberto = BigDecimalUtil.getRounded(this.vlrTotalAberto, 2);
		this.vlrTotalPendente = BigDecimalUtil.getRounded(this.vlrTotalPendente, 2);
		this.vlrTotalAproveitado = BigDecimalUtil.getRounded(this.vlrTotalAproveitado, 2);
		this.vlrTotalRestante = BigDecimalUtil.getRounded(this.vlrTotalRestante, 2);
	}
	
	/**
	 * Both helpers must run before the subtraction, which reads one total from each. Example:
	 * cancelled contracts offering 1000.00, against open ones using 600.00 and 250.00, give
	 * vlrRestituir 150.00; if the open contracts use more than is offered, the result is negative.
	 */
	public void calcularTotais() {
		calcValoresCancelado();
		calcValoresAberto();
		
		setVlrRestituir(BigDecimalUtil.getRounded(vlrTotalAproveitar.subtract(vlrTotalAproveitado), 2));
	}
	
	public List<Contrato> getCancelados() {
		return cancelados;
	}

	public void setCancelados(List<Contrato> cancelados) {
		this.cancelados = cancelados;
	}

	public List<Contrato> getAbertos() {
		return abertos;
	}

	public void setAbertos(List<Contrato> abertos) {
		this.abertos = abertos;
	}

	public BigDecimal getVlrTotalCancelado() {
		return vlrTotalCancelado;
	}

	public void setVlrTotalCancelado(BigDecimal vlrTotalCancelado) {
		this.vlrTotalCancelado = vlrTotalCancelado;
	}

	public BigDecimal getVlrTotalAproveitar() {
		return vlrTotalAproveitar;
	}

	public void setVlrTotalAproveitar(BigDecimal vlrTotalAproveitar) {
		this.vlrTotalAproveitar = vlrTotalAproveitar;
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
	
	public void setVlrRestituir(BigDecimal vlrRestituir) {
		this.vlrRestituir = vlrRestituir;
	}
	
	public BigDecimal getVlrRestituir() {
		return vlrRestituir;
	}
	
}
