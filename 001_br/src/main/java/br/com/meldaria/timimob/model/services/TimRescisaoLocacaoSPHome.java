/*
 * Home interface for TimRescisaoLocacaoSPBean: create returns the TimRescisaoLocacaoSP remote
 * interface, and COMP_NAME and JNDI_NAME give its lookup names.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimRescisaoLocacaoSPHome extends EJBHome {
	String COMP_NAME = "java:comp/env/ejb/TimRescisaoLocacaoSP";
	String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimRescisaoLocacaoSP";

	TimRescisaoLocacaoSP create() throws CreateException, RemoteException;
}
