/*
 * Remote interface exposing getSuggestion, which reads its request from and writes its answer into
 * the given ServiceContext.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface TimPesquisaSP extends EJBObject {

	public abstract void getSuggestion(ServiceContext serviceContext) throws MGEModelException, RemoteException;

}
