/*
 * Remote interface with four operations on a Rescisao record; each receives the ServiceContext
 * holding the request body and may throw Exception.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimRescisaoLocacaoSP extends EJBObject {
	void gerarRescisao(ServiceContext ctx) throws Exception, RemoteException;

	void removerDtlsDespesa(ServiceContext ctx) throws Exception, RemoteException;

	void efetivarRescisao(ServiceContext ctx) throws Exception, RemoteException;

	void cancelarRescisao(ServiceContext ctx) throws Exception, RemoteException;
}
