/*
 * EJB home interface for the IPTU adjustment service: clients look it up under COMP_NAME or
 * JNDI_NAME and call create to get a remote TimReajusteIptuSP.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimReajusteIptuSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/TimReajusteIptuSP";
	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimReajusteIptuSP";

	public TimReajusteIptuSP create() throws CreateException, RemoteException;
}
