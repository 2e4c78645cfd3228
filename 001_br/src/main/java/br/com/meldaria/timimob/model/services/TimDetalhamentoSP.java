/*
 * Remote interface declaring five service operations: desvincularDetalhamentos,
 * revincularDetalhamentos, gerarDespesa, cancelarDespesa and cancelarCompensacao. Each takes a
 * ServiceContext, returns nothing and may throw any Exception.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimDetalhamentoSP extends EJBObject {

	void desvincularDetalhamentos(ServiceContext ctx) throws Exception, RemoteException;

	void revincularDetalhamentos(ServiceContext ctx) throws Exception, RemoteException;

	void gerarDespesa(ServiceContext ctx) throws Exception, RemoteException;

	void cancelarDespesa(ServiceContext ctx) throws Exception, RemoteException;

	void cancelarCompensacao(ServiceContext ctx) throws Exception, RemoteException;

}
