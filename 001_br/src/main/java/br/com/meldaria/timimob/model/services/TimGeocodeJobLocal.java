/*
 * Local business view of the geocoding job, exposing its schedule setting and its scheduled entry
 * point.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface TimGeocodeJobLocal extends EJBLocalObject {

	public String getScheduleConfig() throws Exception;

	public void onSchedule() throws Exception, MGEModelException;

}
