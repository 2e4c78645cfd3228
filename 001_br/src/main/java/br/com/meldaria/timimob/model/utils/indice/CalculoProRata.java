/*
 * Prorates a monthly index over a number of days, entirely in the constructor. The index is
 * divided by a 30-day month, or by February's real length, and then multiplied by the day count.
 */
package br.com.meldaria.timimob.model.utils.indice;

import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

public class CalculoProRata {
    private BigDecimal indice;

    public CalculoProRata(Timestamp dtBaseCalc, BigDecimal indiceRef, BigDecimal dias) {
        indice = indiceRef;
        // Calendar.MONTH is zero-based, so the value 1 tested below is February; every other month
        // keeps this fixed 30.
        BigDecimal qtdDiasMes = BigDecimal.valueOf(30);

        // Em fevereiro usa a quantidade real de dias do mês
        if (TimTimeUtils.get(dtBaseCalc, Calendar.MONTH) == 1){
            qtdDiasMes = BigDecimal.valueOf(TimTimeUtils.get(TimTimeUtils.getMonthEnd(dtBaseCalc), Calendar.DAY_OF_MONTH));
        }

        // Division comes before multiplication. For example, index 0.6, a 30-day month and 10 days
        // give 0.6 / 30 × 10 = 0.2.
        indice = BigDecimalUtil.divide(indice, qtdDiasMes, 64);
        indice = indice.multiply(dias);
    }

    public BigDecimal getIndice() {
        return indice;
    }
}
