// Stand-in for the ERP host's renegotiation data (not the real product): the original titles being renegotiated,
// the new titles (value objects not yet saved) that replace them, and the renegotiation number that
// RenegociacaoHelper.renegociar gives back.
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DadosRenegociacao {

	/** An original title with the interest and fine it carries into the renegotiation. */
	public static class Financeiro {
		private final BigDecimal nuFin;
		private final BigDecimal vlrJuro;
		private final BigDecimal vlrMulta;

		public Financeiro(BigDecimal nuFin, BigDecimal vlrJuro, BigDecimal vlrMulta) {
			this.nuFin = nuFin;
			this.vlrJuro = vlrJuro;
			this.vlrMulta = vlrMulta;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public BigDecimal getVlrJuro() {
			return vlrJuro;
		}

		public BigDecimal getVlrMulta() {
			return vlrMulta;
		}
	}

	private BigDecimal nureneg;
	private boolean manterNossoNumero;
	private int descontoMultasJuros;
	private boolean renegContatoDif;
	private boolean atualizaMetas;
	private boolean copiarRateio;
	private final List<Financeiro> titOriginais = new ArrayList<Financeiro>();
	private final List<DynamicVO> titParcelados = new ArrayList<DynamicVO>();

	public BigDecimal getNureneg() {
		return nureneg;
	}

	public void setNureneg(BigDecimal nureneg) {
		this.nureneg = nureneg;
	}

	public boolean isManterNossoNumero() {
		return manterNossoNumero;
	}

	public void setManterNossoNumero(boolean manterNossoNumero) {
		this.manterNossoNumero = manterNossoNumero;
	}

	public void setDescontoMultasJuros(int descontoMultasJuros) {
		this.descontoMultasJuros = descontoMultasJuros;
	}

	public void setRenegContatoDif(boolean renegContatoDif) {
		this.renegContatoDif = renegContatoDif;
	}

	public void setAtualizaMetas(boolean atualizaMetas) {
		this.atualizaMetas = atualizaMetas;
	}

	public void setCopiarRateio(boolean copiarRateio) {
		this.copiarRateio = copiarRateio;
	}

	public void addTitOriginal(Financeiro financeiro) {
		titOriginais.add(financeiro);
	}

	public List<Financeiro> getTitOriginais() {
		return titOriginais;
	}

	public void addTitParcelado(DynamicVO financeiroVO) {
		titParcelados.add(financeiroVO);
	}

	public List<DynamicVO> getTitParcelados() {
		return titParcelados;
	}
}
