/*
 * Reports whether scheduled jobs are enabled by reading a boolean parameter, returning false and
 * printing the error message when the read throws.
 */
package br.com.meldaria.timimob.model.bo;

import br.com.meldaria.timimob.model.utils.MGEParameters;

import com.meldaria.util.ExceptionNavigator;

public class ScheduleStatus {
	public static boolean isActive() {
		boolean ativados=false;
		try {
			ativados=MGEParameters.asBoolean("mge.tim","br.com.meldaria.timimob.parametro.timjobsativos");
		}catch(Throwable e) {
			System.err.println(ExceptionNavigator.getLastNotEmptyMessage(e));
		}
		return ativados;
	}
}
