/*
 * Home interface for TimRenovacaoVendaSPBean: create returns the TimRenovacaoVendaSP remote
 * interface, and COMP_NAME and JNDI_NAME give its lookup names.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimRenovacaoVendaSPHome extends EJBHome {
	String COMP_NAME = "java:comp/env/ejb/TimRenovacaoVendaSP";
	String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimRenovacaoVendaSP";

	TimRenovacaoVendaSP create() throws CreateException, RemoteException;
}
