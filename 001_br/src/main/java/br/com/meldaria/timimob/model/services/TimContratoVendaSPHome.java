/*
 * Home interface through which clients obtain a TimContratoVendaSP bean via create(); COMP_NAME
 * and JNDI_NAME are its lookup names.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimContratoVendaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/TimContratoVendaSP";
	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimContratoVendaSP";

	public TimContratoVendaSP create() throws CreateException, RemoteException;
}
