/*
 * Home interface whose create returns the IndiceSP remote object, with the component-environment
 * and global JNDI names under which it is looked up.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/*
 * Interface Home do EJB IndiceSP
 */
public interface IndiceSPHome extends EJBHome {

  public static final String COMP_NAME = "java:comp/env/ejb/IndiceSP";
  public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/IndiceSP";

  public IndiceSP create() throws CreateException, RemoteException;
}
