/*
 * Home interface whose create returns the ImovelSP remote object, with the component-environment
 * and global JNDI names used to look it up.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/*
 * Interface Home do EJB ImovelSP
 */
public interface ImovelSPHome extends EJBHome {

  public static final String COMP_NAME = "java:comp/env/ejb/ImovelSP";
  public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/ImovelSP";

  public ImovelSP create() throws CreateException, RemoteException;
}
