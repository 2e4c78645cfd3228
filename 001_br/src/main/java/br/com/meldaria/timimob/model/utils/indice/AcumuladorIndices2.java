/*
 * Combines a collection of period rates, given as fractions, into one accumulated rate, either
 * compounded or simply summed. The collection is kept by reference and read on each call, so later
 * changes to it show up in the results.
 */
package br.com.meldaria.timimob.model.utils.indice;

import java.math.BigDecimal;
import java.util.Collection;

public class AcumuladorIndices2 {
    private Collection<BigDecimal> indicesColl;
    public AcumuladorIndices2(Collection<BigDecimal> indicesColl) {
        this.indicesColl = indicesColl;
    }

    /**
     * Multiplies (1 + rate) over the elements in iteration order, then subtracts one. For example,
     * 0.01 and 0.02 give 1.01 × 1.02 − 1 = 0.0302. An empty collection returns zero.
     */
    public BigDecimal getAcumuladoComposto(){
        BigDecimal acumulado = BigDecimal.ZERO;
        BigDecimal indice = BigDecimal.ZERO;

        if (indicesColl.size() >= 1) {
            BigDecimal[] indices = indicesColl.toArray(new BigDecimal[indicesColl.size()]);
            indice = indices[0];
            indice = indice.add(BigDecimal.ONE);
            acumulado = indice;

            for(int i=1; i < indicesColl.size(); i++) {
                indice = indices[i];
                indice = indice.add(BigDecimal.ONE);
                acumulado = acumulado.multiply(indice);
            }
            acumulado = acumulado.subtract(BigDecimal.ONE);
        }

        return acumulado;
    }

    /**
     * Adds the rates without compounding, so 0.01 and 0.02 give 0.03. An empty collection gives
     * zero.
     */
    public BigDecimal getAcumuladoSimples(){
        BigDecimal acumulado = BigDecimal.ZERO;

        for (BigDecimal indice : indicesColl) {
            acumulado = acumulado.add(indice);
        }

        return acumulado;
    }

}
