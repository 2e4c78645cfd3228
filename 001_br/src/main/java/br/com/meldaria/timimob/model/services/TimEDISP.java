/*
 * Remote interface through which clients call three operations, each receiving a ServiceContext
 * and able to throw any Exception as well as RemoteException.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimEDISP extends EJBObject {
	
	abstract void gerarArquivoRemessa(ServiceContext sctx) throws java.lang.Exception,	java.rmi.RemoteException;

	abstract void getParametrosVariaveis(ServiceContext sctx) throws java.lang.Exception, java.rmi.RemoteException;

	abstract void resolverConsulta(ServiceContext sctx) throws java.lang.Exception, java.rmi.RemoteException;

}
