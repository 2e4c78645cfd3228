package org.jboleto.timimob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.jboleto.Boleto;

/**
 * Os dados de um boleto: o que o banco (org.jboleto.bancos.*, Ccb, Bancoob) lê para montar o código de barras e a linha digitável,
 * e o que JBoleto grava de volta (código de barras, linha digitável, nosso número formatado, informação do banco).
 */
public class JBoletoBean implements Boleto {

	/**
	 * Day 0 of the due-date factor.
	 */
	private static final LocalDate DATA_BASE_FATOR = LocalDate.of(1997, 10, 7);

	private String codigoBanco;
	private String agencia;
	private String contaCorrente;
	private String carteira;
	private String nossoNumero;
	private String numConvenio;
	/**
	 * Defaults to "9" unless it is set otherwise.
	 */
	private String moeda = "9";
	private Date dataVencimento;
	private BigDecimal valorBoleto;
	private String cedente;
	private String sacado;
	private String numeroDocumento;
	private String instrucoes;

	private String codigoBarras;
	private String linhaDigitavel;
	private String nossoNumeroFormatted;
	private String informacaoBanco;

	/**
	 * Fator de vencimento (4 dígitos): dias desde 07/10/1997; depois de 9999 (21/02/2025) recomeça em 1000.
	 */
	public String getFatorVencimento() {
		if (dataVencimento == null) return null;
		// Uses the system time zone, so the same instant can fall on different days under
		// different zones.
		LocalDate vencimento = Instant.ofEpochMilli(dataVencimento.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
		long dias = ChronoUnit.DAYS.between(DATA_BASE_FATOR, vencimento);
		if (dias < 0) throw new IllegalArgumentException("Vencimento anterior a 07/10/1997: " + vencimento);
		// Example: day 10000 (22/02/2025) gives 1000, day 10001 gives 1001, and day 19000 wraps
		// back to 1000.
		if (dias > 9999) dias = 1000 + (dias - 10000) % 9000;
		return String.format("%04d", dias);
	}

	/**
	 * Valor do boleto em centavos, com 10 dígitos.
	 */
	public String getValorTitulo() {
		if (valorBoleto == null) return null;
		if (valorBoleto.signum() < 0) throw new IllegalArgumentException("Valor do boleto negativo: " + valorBoleto);
		// Example: 123.456 rounds to 123.46 and gives "0000012346". The width is a minimum, so
		// 100,000,000.00 and above produce more than 10 digits.
		return String.format("%010d", valorBoleto.setScale(2, RoundingMode.HALF_UP).movePointRight(2).toBigInteger());
	}

	/**
	 * Dígito verificador geral do código de barras (módulo 11, pesos 2 a 9): 11 - resto; 0, 10 e 11 viram 1.
	 */
	public String getModulo11(String campo) {
		// Expects digits only, since a non-digit counts as -1. Example: "123" gives 3·2 + 2·3 +
		// 1·4 = 16, 16 % 11 = 5, 11 - 5 = 6.
		int soma = 0, peso = 2;
		for (int i = campo.length() - 1; i >= 0; i--) {
			soma += Character.digit(campo.charAt(i), 10) * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		// Since soma % 11 is between 0 and 10, dv is between 1 and 11, and only 10 and 11 are
		// mapped to 1.
		int dv = 11 - soma % 11;
		return String.valueOf(dv == 0 || dv > 9 ? 1 : dv);
	}

	/**
	 * Dígito verificador de um campo da linha digitável (módulo 10, pesos 2 e 1 da direita para a esquerda).
	 */
	public String getModulo10(String campo) {
		int soma = 0, peso = 2;
		for (int i = campo.length() - 1; i >= 0; i--) {
			int produto = Character.digit(campo.charAt(i), 10) * peso;
			// A product above 9 is reduced to the sum of its digits, for example 8·2 = 16 becomes
			// 7.
			soma += produto > 9 ? produto - 9 : produto;
			peso = peso == 2 ? 1 : 2;
		}
		// Example: "19" gives 9·2 = 18 → 9, plus 1·1 = 1, for 10, and (10 - 0) % 10 = 0.
		return String.valueOf((10 - soma % 10) % 10);
	}

	/**
	 * Dígito do código de barras do CCB (320): o módulo 11 geral.
	 */
	public String getModulo11_dvCcb(String campo) {
		// Same result as getModulo11. The CCB leiaute calls it under this name.
		return getModulo11(campo);
	}

	/**
	 * Dígito de um campo da linha digitável do CCB (320): o módulo 10 geral.
	 */
	public String getModulo10_dvCcb(String campo) {
		return getModulo10(campo);
	}

	public String getCodigoBanco() {
		return codigoBanco;
	}

	public void setCodigoBanco(String codigoBanco) {
		this.codigoBanco = codigoBanco;
	}

	public String getAgencia() {
		return agencia;
	}

	public void setAgencia(String agencia) {
		this.agencia = agencia;
	}

	public String getContaCorrente() {
		return contaCorrente;
	}

	public void setContaCorrente(String contaCorrente) {
		this.contaCorrente = contaCorrente;
	}

	public String getCarteira() {
		return carteira;
	}

	public void setCarteira(String carteira) {
		this.carteira = carteira;
	}

	public String getNossoNumero() {
		return nossoNumero;
	}

	public void setNossoNumero(String nossoNumero) {
		this.nossoNumero = nossoNumero;
	}

	public String getNumConvenio() {
		return numConvenio;
	}

	public void setNumConvenio(String numConvenio) {
		this.numConvenio = numConvenio;
	}

	public String getMoeda() {
		return moeda;
	}

	public void setMoeda(String moeda) {
		this.moeda = moeda;
	}

	public Date getDataVencimento() {
		return dataVencimento;
	}

	public void setDataVencimento(Date dataVencimento) {
		this.dataVencimento = dataVencimento;
	}

	public BigDecimal getValorBoleto() {
		return valorBoleto;
	}

	public void setValorBoleto(BigDecimal valorBoleto) {
		this.valorBoleto = valorBoleto;
	}

	public String getCedente() {
		return cedente;
	}

	public void setCedente(String cedente) {
		this.cedente = cedente;
	}

	public String getSacado() {
		return sacado;
	}

	public void setSacado(String sacado) {
		this.sacado = sacado;
	}

	public String getNumeroDocumento() {
		return numeroDocumento;
	}

	public void setNumeroDocumento(String numeroDocumento) {
		this.numeroDocumento = numeroDocumento;
	}

	public String getInstrucoes() {
		return instrucoes;
	}

	public void setInstrucoes(String instrucoes) {
		this.instrucoes = instrucoes;
	}

	public String getCodigoBarras() {
		return codigoBarras;
	}

	public void setCodigoBarras(String codigoBarras) {
		this.codigoBarras = codigoBarras;
	}

	public String getLinhaDigitavel() {
		return linhaDigitavel;
	}

	public void setLinhaDigitavel(String linhaDigitavel) {
		this.linhaDigitavel = linhaDigitavel;
	}

	public String getNossoNumeroFormatted() {
		return nossoNumeroFormatted;
	}

	public void setNossoNumeroFormatted(String nossoNumeroFormatted) {
		this.nossoNumeroFormatted = nossoNumeroFormatted;
	}

	public String getInformacaoBanco() {
		return informacaoBanco;
	}

	public void setInformacaoBanco(String informacaoBanco) {
		this.informacaoBanco = informacaoBanco;
	}

}
