/*
 * Remote interface exposing gerarNota, which takes a ServiceContext and may throw any Exception.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimContratoVendaSP extends EJBObject {

	void gerarNota(ServiceContext ctx) throws Exception, RemoteException;

}
