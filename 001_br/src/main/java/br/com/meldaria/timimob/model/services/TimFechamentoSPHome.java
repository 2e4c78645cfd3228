/*
 * Remote EJB home for the TimFechamentoSP session bean, giving its JNDI and component-environment
 * lookup names and a no-argument create method.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimFechamentoSPHome extends EJBHome {

    public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimFechamentoSP";
    public static final String COMP_NAME = "java:comp/env/ejb/TimFechamentoSP";

	TimFechamentoSP create() throws CreateException, RemoteException;

}
