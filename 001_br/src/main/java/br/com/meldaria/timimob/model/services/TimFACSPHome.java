/*
 * Home interface through which TimFACSP beans are created, with COMP_NAME and JNDI_NAME as the
 * names used to look it up.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimFACSPHome extends EJBHome {

	public final static String COMP_NAME = "java:comp/env/ejb/TimFACSP";

	public final static String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimFACSP";

	public TimFACSP create() throws CreateException, RemoteException;

}
