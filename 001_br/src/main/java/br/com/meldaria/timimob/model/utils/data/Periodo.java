/*
 * Mutable pair of start and end timestamps that reports the day and month gap between them and
 * formats itself for messages.
 */
package br.com.meldaria.timimob.model.utils.data;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class Periodo {

    private Timestamp dataInicial;
    private Timestamp dataFinal;

    public Periodo() {

    }

    public Periodo(Timestamp dataInicial, Timestamp dataFinal) {
        this.dataInicial = dataInicial;
        this.dataFinal = dataFinal;
    }

    public Timestamp getDataInicial() {
        return dataInicial;
    }

    public void setDataInicial(Timestamp dataInicial) {
        this.dataInicial = dataInicial;
    }

    public Timestamp getDataFinal() {
        return dataFinal;
    }

    public void setDataFinal(Timestamp dataFinal) {
        this.dataFinal = dataFinal;
    }

    public int getDifferenceInDays(){
    	return TimeUtils.getDifference(dataFinal, dataInicial, false);
    }

    /**
     * Compares only year and month fields, end minus start: Jan 31 to Feb 1 gives 1, and Feb 1 to
     * Feb 28 gives 0.
     */
    public int getDifferenceInMonths() {
        return TimTimeUtils.getDifferenceInMonths(dataFinal, dataInicial);
    }

    public String toString() {
        // If either end is missing, a fixed invalid-period text is returned instead of formatting
        // a null.
        if (dataInicial == null || dataFinal == null) {
            return "Período inválido.";
        }
        return "de " + TimeUtils.formataDDMMYYYY(dataInicial) + " até " + TimeUtils.formataDDMMYYYY(dataFinal);
    }
}
