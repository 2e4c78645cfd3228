/*
 * EJB home interface for the macro translator: clients look it up under COMP_NAME or JNDI_NAME and
 * call create to obtain a remote TimMacroTranslatorSP.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimMacroTranslatorSPHome extends EJBHome {
	String COMP_NAME = "java:comp/env/ejb/TimMacroTranslatorSP";
	String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimMacroTranslatorSP";

	TimMacroTranslatorSP create() throws CreateException, RemoteException;
}
