/*
 * Remote interface exposing getCorretorLogado, which takes a ServiceContext and may throw any
 * Exception.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimCorretorSP extends EJBObject {

	void getCorretorLogado(ServiceContext ctx) throws Exception, RemoteException;

}
