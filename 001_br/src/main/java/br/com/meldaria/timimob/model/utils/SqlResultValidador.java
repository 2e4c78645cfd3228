/*
 * Fails with a registered TIM_E00529 error when a row's count field is positive, and formats the
 * message with the row's second field.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Map;

public class SqlResultValidador {
    public static void validarPar(Map<String, BigDecimal> row, String fieldQtd, String fieldFin, String message) throws Exception {
        BigDecimal qtdFin = row.get(fieldQtd);
        BigDecimal nufin = row.get(fieldFin);
        // intValue truncates, so a count of 0.5 passes; the count key must be present in the row.
        if (qtdFin.intValue() > 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E00529", new MGEModelException(String.format(message, nufin)));
        }
    }
}
