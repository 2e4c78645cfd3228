/*
 * Home interface through which clients obtain the EntityMetadataSP remote object via create,
 * looked up by either the component-environment name or the global JNDI name.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EntityMetadataSPHome extends EJBHome {
  static final String COMP_NAME = "java:comp/env/ejb/EntityMetadataSP";
  static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/EntityMetadataSP";

  EntityMetadataSP create() throws CreateException, RemoteException;

}
