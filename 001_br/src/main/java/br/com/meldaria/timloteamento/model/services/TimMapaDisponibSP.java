/*
 * Remote interface with a single operation, getMapa, taking a ServiceContext.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimMapaDisponibSP extends EJBObject {
    void getMapa(ServiceContext ctx) throws Exception, RemoteException;
}
