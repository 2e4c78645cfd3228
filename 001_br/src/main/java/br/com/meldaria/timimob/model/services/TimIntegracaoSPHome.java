/*
 * Remote home for the integration service, giving its JNDI and component-environment names and a
 * no-argument create that returns the TimIntegracaoSP remote view.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimIntegracaoSPHome extends EJBHome {

    public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimIntegracaoSP";
    public static final String COMP_NAME = "java:comp/env/ejb/TimIntegracaoSP";

    public TimIntegracaoSP create() throws CreateException, RemoteException;
    
}
