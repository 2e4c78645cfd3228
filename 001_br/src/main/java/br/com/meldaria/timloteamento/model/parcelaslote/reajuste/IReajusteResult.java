/*
 * Exposes any adjustment calculation as one total amount.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import java.math.BigDecimal;

public interface IReajusteResult {
	BigDecimal getCorrecaoTotal();
}
