/*
 * Local view of the transfer job: its schedule setting and its scheduled entry point.
 */
package br.com.meldaria.timimob.model.services;

import javax.ejb.EJBLocalObject;

public interface TimGerarRepassesJobLocal extends EJBLocalObject {

	public String getScheduleConfig() throws Exception;

	public void onSchedule() throws Exception;

}
