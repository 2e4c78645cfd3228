/*
 * Home interface for TimMFDSP, giving its component and global JNDI names and a create method
 * returning the remote interface.
 */
package br.com.meldaria.timloteamento.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimMFDSPHome extends EJBHome {
    static final String COMP_NAME = "java:comp/env/ejb/TimMFDSP";
    static final String JNDI_NAME = "br/com/meldaria/timloteamento/model/services/TimMFDSP";

    TimMFDSP create() throws CreateException, RemoteException;
}
