/*
 * Local home of the photo-removal job: create() returns TimRemoverFotosJobLocal, and the constants
 * give its component and JNDI lookup names.
 */
package br.com.meldaria.timimob.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TimRemoverFotosJobLocalHome extends javax.ejb.EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/TimRemoverFotosJobLocal";
  public static final String JNDI_NAME = "TimRemoverFotosJobLocal";
  TimRemoverFotosJobLocal create() throws javax.ejb.CreateException;
}
