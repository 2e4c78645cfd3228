/*
 * Carries the inputs for creating detail records across a range of open installments, and
 * IncluirDtlsNegociacaoHelper reads every field to fill one TimDetalhamento row per installment.
 * Aside from accessors it has no logic, so any checks happen in the helper.
 */
package br.com.meldaria.timimob.model.aluguel;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class IncluirDtlsAluguel {
	private BigDecimal contratoLocacao;
	private BigDecimal codNegociacao;
	/**
	 * Number of the first installment to include. The helper uses it as the lower bound and as the
	 * start of the upper-bound calculation.
	 */
	private BigDecimal parcelaIni;
	/**
	 * Used as a count, not as a last number. The upper bound is parcelaIni + parcelaFim − 1, so 3
	 * and 4 cover installments 3 to 6. The helper rejects a null value, and the count also becomes
	 * the "/n" suffix of each complement.
	 */
	private BigDecimal parcelaFim;
	/**
	 * Due date for the first record. Each later record is shifted one more month, and a null value
	 * leaves that column null in every record.
	 */
	private Timestamp dtVencInicial;
	private BigDecimal parceiroDespesa;
	private BigDecimal dtlHistorico;
	/**
	 * Text placed before the " - k/n" counter. The helper treats a null value as empty text.
	 */
	private String dtlComplemento;
	private String recebeDe;
	private String repasapara;
	private String jurosMulta;
	private String taxaAdm;
	private String incideIRRF;
	/**
	 * Copied unchanged into every created record, not split across the installments.
	 */
	private BigDecimal valor;
	private String dtlGarantido;

	public BigDecimal getContratoLocacao() {
		return contratoLocacao;
	}

	public void setContratoLocacao(BigDecimal contratoLocacao) {
		this.contratoLocacao = contratoLocacao;
	}

	public BigDecimal getCodNegociacao() {
		return codNegociacao;
	}

	public void setCodNegociacao(BigDecimal codNegociacao) {
		this.codNegociacao = codNegociacao;
	}

	public BigDecimal getParcelaIni() {
		return parcelaIni;
	}

	public void setParcelaIni(BigDecimal parcelaIni) {
		this.parcelaIni = parcelaIni;
	}

	public BigDecimal getParcelaFim() {
		return parcelaFim;
	}

	public void setParcelaFim(BigDecimal parcelaFim) {
		this.parcelaFim = parcelaFim;
	}

	public Timestamp getDtVencInicial() {
		return dtVencInicial;
	}

	public void setDtVencInicial(Timestamp dtVencInicial) {
		this.dtVencInicial = dtVencInicial;
	}

	public BigDecimal getParceiroDespesa() {
		return parceiroDespesa;
	}

	public void setParceiroDespesa(BigDecimal parceiroDespesa) {
		this.parceiroDespesa = parceiroDespesa;
	}

	public BigDecimal getDtlHistorico() {
		return dtlHistorico;
	}

	public void setDtlHistorico(BigDecimal dtlHistorico) {
		this.dtlHistorico = dtlHistorico;
	}

	public String getDtlComplemento() {
		return dtlComplemento;
	}

	public void setDtlComplemento(String dtlComplemento) {
		this.dtlComplemento = dtlComplemento;
	}

	public String getRecebeDe() {
		return recebeDe;
	}

	public void setRecebeDe(String recebeDe) {
		this.recebeDe = recebeDe;
	}

	public String getRepasapara() {
		return repasapara;
	}

	public void setRepassapara(String repasapara) {
		this.repasapara = repasapara;
	}

	public String getJurosMulta() {
		return jurosMulta;
	}

	public void setJurosMulta(String jurosMulta) {
		this.jurosMulta = jurosMulta;
	}

	public String getTaxaAdm() {
		return taxaAdm;
	}

	public void setTaxaAdm(String taxaAdm) {
		this.taxaAdm = taxaAdm;
	}

	public String getIncideIRRF() {
		return incideIRRF;
	}

	public void setIncideIRRF(String incideIRRF) {
		this.incideIRRF = incideIRRF;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public String getDtlGarantido() {
		return dtlGarantido;
	}

	public void setDtlGarantido(String dtlGarantido) {
		this.dtlGarantido = dtlGarantido;
	}
	
}
