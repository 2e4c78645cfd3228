/*
 * Home interface giving the JNDI and component names for TimMapaDisponibSP; create() returns its
 * remote interface.
 */
package br.com.meldaria.timloteamento.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface TimMapaDisponibSPHome extends EJBHome {
	public static final String JNDI_NAME = "br/com/meldaria/timloteamento/model/services/TimMapaDisponibSP";
	public static final String COMP_NAME = "java:comp/env/ejb/TimMapaDisponibSP";

	public abstract TimMapaDisponibSP create() throws CreateException, RemoteException;

}
