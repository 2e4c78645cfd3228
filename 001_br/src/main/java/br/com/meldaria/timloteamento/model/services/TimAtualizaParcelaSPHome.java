/*
 * Declares the EJB home for the parcel-adjustment service, with its component and global JNDI
 * names and a create method returning the remote interface.
 */
package br.com.meldaria.timloteamento.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface TimAtualizaParcelaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/TimAtualizaParcelaSP";
	public static final String JNDI_NAME = "br/com/meldaria/timloteamento/model/services/TimAtualizaParcelaSP";

	public abstract TimAtualizaParcelaSP create() throws CreateException, RemoteException;
}
