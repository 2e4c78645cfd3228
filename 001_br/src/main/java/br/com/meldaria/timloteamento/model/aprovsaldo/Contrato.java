/*
 * Holds the money figures of one lot contract whose balance is being carried over: total, pending,
 * amount to carry to another lot, amount to refinance, installment count and values, first
 * installment date and whether the table is PRICE. Subclasses fill these fields, and the base
 * class only stores them and defines identity by contract number.
 */
package br.com.meldaria.timloteamento.model.aprovsaldo;

import java.math.BigDecimal;

public class Contrato {
	/**
	 * Identity key: equals compares it with compareTo, so 12 and 12.00 count as the same contract.
	 */
	private BigDecimal nuContrato;
	private String lteLote;
	private String lteQuadra;
	private BigDecimal vlrTotal; //Valor total do contrato
	private BigDecimal vlrPendente; //Valor total que ainda não foi pago
	private BigDecimal vlrAproveitar; //Valor que será aproveitado para outro lote
	private BigDecimal vlrRefinanc; //vlrPendente - vlrAproveitar (não menor que zero)
	private BigDecimal qtdParc;
	private BigDecimal vlrParc;
	/**
	 * Installment after renegotiation. ContratoAberto starts it at vlrParc and replaces it in
	 * calcularValores.
	 */
	private BigDecimal vlrParcReneg;
	private java.sql.Timestamp dtPriParc;
	/**
	 * Exposed as isPrice/setPrice rather than under the field name.
	 */
	private boolean ehPrice;

	public BigDecimal getNuContrato() {
		return nuContrato;
	}
	public void setNuContrato(BigDecimal nuContrato) {
		this.nuContrato = nuContrato;
	}
	public BigDecimal getVlrTotal() {
		return vlrTotal;
	}
	public void setVlrTotal(BigDecimal vlrTotal) {
		this.vlrTotal = vlrTotal;
	}
	public BigDecimal getVlrPendente() {
		return vlrPendente;
	}
	public void setVlrPendente(BigDecimal vlrPendente) {
		this.vlrPendente = vlrPendente;
	}

	public BigDecimal getVlrAproveitar() {
		return vlrAproveitar;
	}
	public void setVlrAproveitar(BigDecimal vlrAproveitar) {
		this.vlrAproveitar = vlrAproveitar;
	}
	public BigDecimal getVlrRefinanc() {
		return vlrRefinanc;
	}
	public void setVlrRefinanc(BigDecimal vlrRefinanc) {
		this.vlrRefinanc = vlrRefinanc;
	}
	public BigDecimal getQtdParc() {
		return qtdParc;
	}
	public void setQtdParc(BigDecimal qtdParc) {
		this.qtdParc = qtdParc;
	}
	public BigDecimal getVlrParc() {
		return vlrParc;
	}
	public void setVlrParc(BigDecimal vlrParc) {
		this.vlrParc = vlrParc;
	}
	public BigDecimal getVlrParcReneg() {
		return vlrParcReneg;
	}
	public void setVlrParcReneg(BigDecimal vlrParcReneg) {
		this.vlrParcReneg = vlrParcReneg;
	}
	public java.sql.Timestamp getDtPriParc() {
		return dtPriParc;
	}
	public void setDtPriParc(java.sql.Timestamp dtPriParc) {
		this.dtPriParc = dtPriParc;
	}
	public boolean isPrice() {
		return ehPrice;
	}
	public void setPrice(boolean ehPrice) {
		this.ehPrice = ehPrice;
	}
	/**
	 * Returns lteLote. The setter keeps the lte prefix while the getter drops it.
	 */
	public String getLote() {
		return lteLote;
	}
	public void setLteLote(String lteLote) {
		this.lteLote = lteLote;
	}
	public String getQuadra() {
		return lteQuadra;
	}
	public void setLteQuadra(String lteQuadra) {
		this.lteQuadra = lteQuadra;
	}
	/**
	 * Two contracts are equal when both have a non-null number and the numbers compare equal, e.g.
	 * 7 and 7.0. A null own number makes every object except this same instance unequal. A
	 * DadosCalculo is matched through the Contrato it wraps, so a contract can find its
	 * calculation entry. Any other type is unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		if (obj == null) {
			res =  false;
		} else if (this == obj) {
			res = true;
		} else if (this.nuContrato == null) {
			res = false;
		} else if (obj instanceof Contrato) {
			Contrato other = (Contrato) obj;
			if (other.getNuContrato() == null) {
				res = false;
			} else {
				res = this.nuContrato.compareTo(other.getNuContrato()) == 0;
			}
		} else if (obj instanceof DadosCalculo) {
			// Recurses on the wrapped contract. A DadosCalculo with no contract yields false
			// through the null check.
			res = this.equals(((DadosCalculo) obj).getContrato());
		}
		return res;
	}
}
