/*
 * Plain holder of projected instalment figures, filled and read directly through public fields
 * with no logic.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo;

import java.math.BigDecimal;

public class PrevisaoParcelas {
	public BigDecimal lvrQtdParcelas;
	public BigDecimal lvrValorParcela;
	public BigDecimal lvrVlAParcelar;
	public BigDecimal lvrMaisJuros;
	public BigDecimal lvrJurosReneg;
	public BigDecimal saldoParcelado;
	public BigDecimal lvrVlrTotalBalao;
}
