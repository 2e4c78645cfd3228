/*
 * Remote home that creates TimEDISP instances and holds the component and global JNDI names used
 * to look it up.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimEDISPHome extends EJBHome {

	public final static String COMP_NAME = "java:comp/env/ejb/TimEDISP";
	public final static String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimEDISP";

	public TimEDISP create() throws CreateException, RemoteException;
}
