/*
 * Describes a delay between two timestamps both as a total day count and as whole months plus
 * leftover days. It also builds a Portuguese text for an overdue installment. Each setter
 * recomputes the differences once both ends are set, so the constructor gets its results by
 * setting the start, then the end.
 */
package br.com.meldaria.timimob.model.utils.data;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;

public class PeriodoDiario {

	private Timestamp dataIni;
	private Timestamp dataFim;

	/**
	 * difMeses and diasMesRestante are reassigned only when the day difference is positive.
	 */
	private int				difDias;
	private int				difMeses				= 0;
	private int				diasMesRestante	= 0;

	public PeriodoDiario() {

	}

	public PeriodoDiario(Timestamp dtInicial, Timestamp dtFinal) {
		this();
		setDataIni(dtInicial);
		setDataFim(dtFinal);
	}

	private void calcDif() {
		difDias = TimeUtils.getDifference(dataFim, dataIni, false);

		if (difDias > 0) {
			// This month gap looks only at year and month, so it can be one more than the full
			// months actually elapsed.
			difMeses = LocacaoTimeUtils.differenceInMonths(dataFim, dataIni);
			diasMesRestante = TimeUtils.getDifference(dataFim, new Timestamp(
					TimeUtils.add(dataIni.getTime(), difMeses, Calendar.MONTH)),
					false);

			// If adding the gap overshoots the end, one month is taken back and the days are
			// recounted. Example: start Jan 20, end Mar 10 gives a gap of 2, but Jan 20 + 2 months
			// lies past Mar 10, so 1 month plus the days from Feb 20 is used.
			if (diasMesRestante < 0 && difMeses > 0) {
				difMeses--;
				diasMesRestante = TimeUtils
						.getDifference(
								dataFim,
								new Timestamp(TimeUtils.add(dataIni.getTime(),
										difMeses, Calendar.MONTH)), false);
			}
		}

	}

	public Timestamp getDataIni() {
		return dataIni;
	}

	public void setDataIni(Timestamp dataIni) {
		this.dataIni = dataIni;
		if (dataFim != null) {
			calcDif();
		}
	}

	public Timestamp getDataFim() {
		return dataFim;
	}

	public void setDataFim(Timestamp dataFim) {
		this.dataFim = dataFim;
		if (dataIni != null) {
			calcDif();
		}
	}

	public int getDifDias() {
		return difDias;
	}

	public int getDifMeses() {
		return difMeses;
	}

	public int getDiasMesRestante() {
		return diasMesRestante;
	}

	public String getDiferencaString() {
		StringBuilder descrAtrasoSB = new StringBuilder(
				" referente ao atraso de ");
		if (difDias > 0) {
			// With no whole month, only the total day count is shown.
			if (difMeses != 0) {
				descrAtrasoSB.append(difMeses + " meses e " + diasMesRestante
						+ " dias ");
			} else {
				descrAtrasoSB.append(difDias + " dias ");
			}
			descrAtrasoSB.append(this.toString());
			return descrAtrasoSB.toString();
		}
		// A zero or negative day difference counts as not overdue.
		return "A parcela não está em atraso.";
	}

	public String toString() {
		if (dataIni == null || dataFim == null) {
			return "Período inválido.";
		}
		return "de " + TimeUtils.formataDDMMYYYY(dataIni) + " até "
				+ TimeUtils.formataDDMMYYYY(dataFim);
	}

}
