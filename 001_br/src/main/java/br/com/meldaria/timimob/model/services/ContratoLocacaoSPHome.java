/*
 * EJB home for ContratoLocacaoSP; create() returns the remote proxy, and the constants name its
 * component-environment and global JNDI entries.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ContratoLocacaoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ContratoLocacaoSP";
	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/ContratoLocacaoSP";

	public abstract ContratoLocacaoSP create() throws CreateException, RemoteException;
}
