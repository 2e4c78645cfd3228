/*
 * Local interface exposing the job's schedule configuration and its run entry point.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface TimEnviarContratosJuridicoJobLocal extends EJBLocalObject {
  String getScheduleConfig() throws Exception;

  void onSchedule() throws Exception, MGEModelException;
}
