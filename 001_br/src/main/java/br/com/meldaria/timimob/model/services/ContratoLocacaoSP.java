/*
 * Remote EJB interface exposing one operation, which takes a ServiceContext and returns void.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ContratoLocacaoSP extends EJBObject {
	public abstract void trocarContratoAdm(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
