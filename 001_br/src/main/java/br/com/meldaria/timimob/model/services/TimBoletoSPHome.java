/*
 * EJB remote home for the boleto service: create() returns the remote TimBoletoSP interface, and
 * the two constants are its environment and global lookup names.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface TimBoletoSPHome extends EJBHome
{
	public final static String COMP_NAME = "java:comp/env/ejb/TimBoletoSP";
	public final static String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimBoletoSP";

	public abstract TimBoletoSP create() throws CreateException, RemoteException;
}
