/*
 * Home interface giving the JNDI and component names for TimPesquisaSP; create() returns its
 * remote interface.
 */
package br.com.meldaria.timloteamento.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface TimPesquisaSPHome extends EJBHome {

	public static final String JNDI_NAME = "br/com/meldaria/timloteamento/model/services/TimPesquisaSP";
	public static final String COMP_NAME = "java:comp/env/ejb/TimPesquisaSP";

	public abstract TimPesquisaSP create() throws CreateException, RemoteException;

}
