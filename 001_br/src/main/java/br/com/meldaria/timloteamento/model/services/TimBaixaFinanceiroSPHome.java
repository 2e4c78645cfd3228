/*
 * Home interface for the title settlement service, naming its component and JNDI lookup paths and
 * creating the remote TimBaixaFinanceiroSP.
 */
package br.com.meldaria.timloteamento.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface TimBaixaFinanceiroSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/TimBaixaFinanceiroSP";
	public static final String JNDI_NAME = "br/com/meldaria/timloteamento/model/services/TimBaixaFinanceiroSP";

	public abstract TimBaixaFinanceiroSP create() throws CreateException, RemoteException;
}
