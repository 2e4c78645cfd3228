/*
 * Local home of the renewal job: create() returns TimRenovacaoJobLocal, and the constants give its
 * component and JNDI lookup names.
 */
package br.com.meldaria.timimob.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TimRenovacaoJobLocalHome extends javax.ejb.EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/TimRenovacaoJobLocal";
  public static final String JNDI_NAME = "TimRenovacaoJobLocal";
  TimRenovacaoJobLocal create() throws javax.ejb.CreateException;
}
