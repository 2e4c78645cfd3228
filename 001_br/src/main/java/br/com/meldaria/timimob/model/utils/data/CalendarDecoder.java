/*
 * Holds a start and an end instant as two Calendars and answers month and day questions about
 * each. Chiefly, it tells how many days of the first month and of the last month a span covers.
 * addDataInicial and addDataFinal shift either end in place, and every getter reads the current
 * state, so results reflect all earlier shifts. Month bounds come from TimeUtils.getMonthStart and
 * getMonthEnd.
 */
package br.com.meldaria.timimob.model.utils.data;

import com.meldaria.util.TimeUtils;

import java.util.Calendar;

public class CalendarDecoder implements Cloneable {

	private Calendar	dataInicial	= Calendar.getInstance();
	private Calendar	dataFinal;

	/**
	 * No check is made that the start precedes the end.
	 */
	public CalendarDecoder(long dataInicialInMillis, long dataFinalInMillis) {
		dataInicial.setTimeInMillis(dataInicialInMillis);
		dataFinal = Calendar.getInstance();
		dataFinal.setTimeInMillis(dataFinalInMillis);
	}

	public void addDataInicial(int field, int	amount) {
		dataInicial.add(field, amount);
	}

	public void addDataFinal(int field, int	amount) {
		dataFinal.add(field, amount);
	}

	/**
	 * Calendar.MONTH is zero-based, so January gives 0 here and in getMesFinal.
	 */
	public int getMesInicial() {
		return dataInicial.get(Calendar.MONTH);
	}

	public int getMesFinal() {
		return dataFinal.get(Calendar.MONTH);
	}

	public int getDiaMesInicial() {
		return dataInicial.get(Calendar.DAY_OF_MONTH);
	}

	public int getDiaMesFinal() {
		return dataFinal.get(Calendar.DAY_OF_MONTH);
	}

	public long getDataInicial() {
		return dataInicial.getTimeInMillis();
	}

	public long getDataFinal() {
		return dataFinal.getTimeInMillis();
	}

	public long getInicioMesFinal() {
		return TimeUtils.getMonthStart(dataFinal.getTimeInMillis());
	}

	public long getFimMesFinal() {
		return TimeUtils.getMonthEnd(dataFinal.getTimeInMillis());
	}

	public long getInicioMesInicial() {
		return TimeUtils.getMonthStart(dataInicial.getTimeInMillis());
	}

	public long getFimMesInicial() {
		return TimeUtils.getMonthEnd(dataInicial.getTimeInMillis());
	}

	public int getUltimoDiaMesInicial() {
		Calendar finalMesInicial = Calendar.getInstance();
		finalMesInicial.setTimeInMillis(getFimMesInicial());
		return finalMesInicial.get(Calendar.DAY_OF_MONTH);
	}

	public int getUltimoDiaMesFinal() {
		Calendar finalMesFinal = Calendar.getInstance();
		finalMesFinal.setTimeInMillis(getFimMesFinal());
		return finalMesFinal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Counts the start day and the month's last day inclusively: a start on April 10 gives 30 - 10
	 * + 1 = 21 days.
	 */
	public int getQtdDiasMesInicial() {
		Calendar finalMesInicio = Calendar.getInstance();
		finalMesInicio.setTimeInMillis(getFimMesInicial());
		return finalMesInicio.get(Calendar.DAY_OF_MONTH)
				- dataInicial.get(Calendar.DAY_OF_MONTH) + 1;
	}

	/**
	 * Counts from the month start through the end date inclusively: an end on April 10 gives 10 -
	 * 1 + 1 = 10 when the month start falls on day 1.
	 */
	public int getQtdDiasMesFinal() {
		Calendar inicioMesFinal = Calendar.getInstance();
		inicioMesFinal.setTimeInMillis(getInicioMesFinal());
		return dataFinal.get(Calendar.DAY_OF_MONTH)
				- inicioMesFinal.get(Calendar.DAY_OF_MONTH) + 1;
	}

	/**
	 * Builds a fresh instance from the millis so the copy owns its own Calendars; Object.clone
	 * would copy only the references and share them.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new CalendarDecoder(dataInicial.getTimeInMillis(), dataFinal
				.getTimeInMillis());
	}
}
