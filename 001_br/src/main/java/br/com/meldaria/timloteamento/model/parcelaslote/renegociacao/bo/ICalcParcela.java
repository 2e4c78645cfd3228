/*
 * Contract for computing one instalment value from an instalment count.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo;

import java.math.BigDecimal;

public interface ICalcParcela {
	public BigDecimal calcVlrParcela(BigDecimal qtdParcelas) throws Exception;
}
