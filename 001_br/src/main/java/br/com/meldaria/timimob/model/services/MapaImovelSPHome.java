/*
 * EJB home for MapaImovelSP: holds its component-environment and global JNDI names, and create()
 * returns a remote instance.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface MapaImovelSPHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/MapaImovelSP";
  public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/MapaImovelSP";

  public abstract MapaImovelSP create() throws CreateException, RemoteException;
}
