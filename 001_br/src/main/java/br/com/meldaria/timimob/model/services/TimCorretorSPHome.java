/*
 * Home interface through which clients obtain a TimCorretorSP bean via create(); COMP_NAME and
 * JNDI_NAME are its lookup names.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimCorretorSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/TimCorretorSP";
	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimCorretorSP";

	public TimCorretorSP create() throws CreateException, RemoteException;
}
