/*
 * Contract for fetching the list of index values for a period bounded by a start and an end
 * timestamp.
 */
package br.com.meldaria.timimob.model.utils.indice;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public interface IIndicePeriodoProvider {
    List<BigDecimal> buscarIndices(Timestamp dtInicio, Timestamp dtFim) throws Exception;
}
