/*
 * Remote business interface of the integration service; each operation takes a ServiceContext that
 * carries the request and receives the response.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimIntegracaoSP extends EJBObject {

	void processarIntegracao(ServiceContext ctx) throws Exception, RemoteException;

	void processar(ServiceContext ctx) throws Exception, RemoteException;
	
	void criarIntegracaoPadrao(ServiceContext ctx) throws Exception, RemoteException;
	
	void getListaPortais(ServiceContext ctx) throws Exception, RemoteException;
}
