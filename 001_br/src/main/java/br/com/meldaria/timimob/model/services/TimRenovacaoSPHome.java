/*
 * Remote home of the renewal service: create() returns a TimRenovacaoSP, and the two constants
 * give its JNDI and component-environment lookup names.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimRenovacaoSPHome extends EJBHome {

	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimRenovacaoSP";
	public static final String COMP_NAME = "java:comp/env/ejb/TimRenovacaoSP";
	
	public TimRenovacaoSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
	

}
