/*
 * EJB home for the document-linking service: it holds the JNDI and component names used to look
 * the bean up, and a create method that returns the TimVinculoDocumentoSP interface.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface TimVinculoDocumentoSPHome extends EJBHome {
    public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimVinculoDocumentoSP";
    public static final String COMP_NAME = "java:comp/env/ejb/TimVinculoDocumentoSP";

    public abstract TimVinculoDocumentoSP create() throws CreateException, RemoteException;
}
