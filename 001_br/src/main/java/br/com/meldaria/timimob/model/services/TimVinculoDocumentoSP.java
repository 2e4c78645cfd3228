package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface. Its methods also declare RemoteException, as remote EJB calls require.
 */
public interface TimVinculoDocumentoSP extends EJBObject {
	/**
	 * Método responsável por retornar o caminho do scanner.
	 */
	void getPathScanner(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * Método responsável por vincular o arquivo.
	 */
	void vincular(ServiceContext ctx) throws Exception, RemoteException;
}
