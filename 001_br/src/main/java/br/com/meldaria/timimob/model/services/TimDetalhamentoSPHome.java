/*
 * Remote home that creates the TimDetalhamentoSP component and holds its component and global JNDI
 * lookup names.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimDetalhamentoSPHome extends EJBHome{
	
	public final static String COMP_NAME = "java:comp/env/ejb/TimDetalhamentoSP";
	public final static String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimDetalhamentoSP";

	public TimDetalhamentoSP create() throws CreateException, RemoteException;
}
