/*
 * EJB home interface whose create() returns an AluguelSP proxy; the constants give its
 * component-environment and global JNDI lookup names.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface AluguelSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AluguelSP";
	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/AluguelSP";

	public abstract AluguelSP create() throws CreateException, RemoteException;
}
