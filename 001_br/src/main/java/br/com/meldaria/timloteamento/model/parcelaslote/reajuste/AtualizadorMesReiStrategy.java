/*
 * Implements IAtualizadorStrategy with a contract search that returns null instead of a
 * collection.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import java.math.BigDecimal;
import java.util.Collection;

class AtualizadorMesReiStrategy implements IAtualizadorStrategy {

    @Override
    /**
     * Sem implementação.
     */
    public Collection<BigDecimal> buscarContratosReajustar() throws Exception {
        return null;
    }
}
