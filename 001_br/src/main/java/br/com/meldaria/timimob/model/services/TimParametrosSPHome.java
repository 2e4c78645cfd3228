/*
 * EJB home interface for the parameter service: clients look it up under COMP_NAME or JNDI_NAME
 * and call create to get a remote TimParametrosSP.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimParametrosSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/TimParametrosSP";
	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimParametrosSP";

	public TimParametrosSP create() throws CreateException, RemoteException;
}
