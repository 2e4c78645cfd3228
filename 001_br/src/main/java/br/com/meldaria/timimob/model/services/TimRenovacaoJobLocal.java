/*
 * Local view of the renewal job: callers read its schedule setting or start a run through
 * onSchedule.
 */
package br.com.meldaria.timimob.model.services;

import javax.ejb.EJBLocalObject;

public interface TimRenovacaoJobLocal extends javax.ejb.EJBLocalObject {
  public String getScheduleConfig() throws Exception;
  public void onSchedule() throws Exception;
}
