/*
 * Home interface for TimLoteamentoSP, giving its component and global JNDI names and a create
 * method returning the remote interface.
 */
package br.com.meldaria.timloteamento.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimLoteamentoSPHome extends EJBHome {
    static final String COMP_NAME = "java:comp/env/ejb/TimLoteamentoSP";
    static final String JNDI_NAME = "br/com/meldaria/timloteamento/model/services/TimLoteamentoSP";

    TimLoteamentoSP create() throws CreateException, RemoteException;
}
