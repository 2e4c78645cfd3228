/*
 * Remote home for TimIptuSP, giving its JNDI and component-environment lookup names and a
 * no-argument create for the remote view.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimIptuSPHome extends EJBHome {

    public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimIptuSP";
    public static final String COMP_NAME = "java:comp/env/ejb/TimIptuSP";

    public TimIptuSP create() throws CreateException, RemoteException;
    
}
