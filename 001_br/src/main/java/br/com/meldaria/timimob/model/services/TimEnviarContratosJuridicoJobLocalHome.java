/*
 * Local home that creates the job component and holds its component and local JNDI lookup names.
 */
package br.com.meldaria.timimob.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TimEnviarContratosJuridicoJobLocalHome extends EJBLocalHome {
  String COMP_NAME = "java:comp/env/ejb/TimEnviarContratosJuridicoJobLocal";
  String JNDI_NAME = "TimEnviarContratosJuridicoJobLocal";

  public br.com.meldaria.timimob.model.services.TimEnviarContratosJuridicoJobLocal create() throws CreateException;
}
