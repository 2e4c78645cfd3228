/*
 * Contract for fetching indices covering a given count of months, plus a setter for the
 * indicesUnitarios flag.
 */
package br.com.meldaria.timimob.model.utils.indice;

import java.math.BigDecimal;
import java.util.List;

public interface IIndiceProvider {
    List<BigDecimal> buscarIndices(BigDecimal qtdMeses) throws Exception;
    void setIndicesUnitarios(boolean indicesUnitarios);
}
