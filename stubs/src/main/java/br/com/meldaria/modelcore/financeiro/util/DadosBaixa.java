// Stand-in for the ERP host's settlement data (not the real product): what BaixaHelper.baixar applies to a title —
// values, decision, pending remainder, bank account and additional data — as montaDadosBaixa filled it from the
// title and the caller then changed it.
package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosBaixa {

	/** Decision of a partial settlement: the title is settled for the value paid and the rest stays pending. */
	public static final int DECISAO_PARCIAL = 4;

	public static class ValoresBaixa {
		private double vlrBaixa;
		private double vlrTotal;

		public double getVlrBaixa() {
			return vlrBaixa;
		}

		public void setVlrBaixa(double vlrBaixa) {
			this.vlrBaixa = vlrBaixa;
		}

		public double getVlrTotal() {
			return vlrTotal;
		}

		public void setVlrTotal(double vlrTotal) {
			this.vlrTotal = vlrTotal;
		}
	}

	public static class DadosPendencia {
		private double vlrTotal;
		private Timestamp dtVencimento;

		public double getVlrTotal() {
			return vlrTotal;
		}

		public void setVlrTotal(double vlrTotal) {
			this.vlrTotal = vlrTotal;
		}

		public Timestamp getDtVencimento() {
			return dtVencimento;
		}

		public void setDtVencimento(Timestamp dtVencimento) {
			this.dtVencimento = dtVencimento;
		}
	}

	public static class DescisaoBaixa {
		private int descisao = 1;

		public int getDescisao() {
			return descisao;
		}

		public void setDescisao(int descisao) {
			this.descisao = descisao;
		}
	}

	public static class DadosAdicionais {
		private BigDecimal numeroDevolucao;
		private BigDecimal codTipoOperacao;

		public BigDecimal getNumeroDevolucao() {
			return numeroDevolucao;
		}

		public void setNumeroDevolucao(BigDecimal numeroDevolucao) {
			this.numeroDevolucao = numeroDevolucao;
		}

		public BigDecimal getCodTipoOperacao() {
			return codTipoOperacao;
		}

		public void setCodTipoOperacao(BigDecimal codTipoOperacao) {
			this.codTipoOperacao = codTipoOperacao;
		}
	}

	public static class DadosBancarios {
		private BigDecimal codConta;

		public BigDecimal getCodConta() {
			return codConta;
		}

		public void setCodConta(BigDecimal codConta) {
			this.codConta = codConta;
		}
	}

	private final BigDecimal nuFin;
	private final Timestamp dtBaixa;
	private final ValoresBaixa valoresBaixa = new ValoresBaixa();
	private final DadosPendencia dadosPendencia = new DadosPendencia();
	private final DescisaoBaixa descisaoBaixa = new DescisaoBaixa();
	private final DadosAdicionais dadosAdicionais = new DadosAdicionais();
	private final DadosBancarios dadosBancarios = new DadosBancarios();
	private boolean imprimeRecibo;
	private boolean regimeCaixa;

	public DadosBaixa(BigDecimal nuFin, Timestamp dtBaixa) {
		this.nuFin = nuFin;
		this.dtBaixa = dtBaixa;
	}

	public BigDecimal getNuFin() {
		return nuFin;
	}

	public Timestamp getDtBaixa() {
		return dtBaixa;
	}

	public ValoresBaixa getValoresBaixa() {
		return valoresBaixa;
	}

	public DadosPendencia getDadosPendencia() {
		return dadosPendencia;
	}

	public DescisaoBaixa getDescisaoBaixa() {
		return descisaoBaixa;
	}

	public DadosAdicionais getDadosAdicionais() {
		return dadosAdicionais;
	}

	public DadosBancarios getDadosBancarios() {
		return dadosBancarios;
	}

	public void setImprimeRecibo(boolean imprimeRecibo) {
		this.imprimeRecibo = imprimeRecibo;
	}

	public void setRegimeCaixa(boolean regimeCaixa) {
		this.regimeCaixa = regimeCaixa;
	}
}
