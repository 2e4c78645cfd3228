/*
 * Supplies the codes of the contracts an adjustment should process.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import java.math.BigDecimal;
import java.util.Collection;

public interface IAtualizadorStrategy
{
	public Collection< BigDecimal > buscarContratosReajustar() throws Exception;
}
