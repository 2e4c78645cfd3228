/*
 * EJB home for RelatorioPoiSP, giving its component-environment and global JNDI names and a
 * create() that returns the remote interface.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RelatorioPoiSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/RelatorioPoiSP";
	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/RelatorioPoiSP";
	RelatorioPoiSP create() throws CreateException, RemoteException;
}
