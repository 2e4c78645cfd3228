/*
 * Remote interface for the parameter service: getParametros writes parameter definitions and
 * current values into the context's JSON response, and atualizarParametros saves values posted
 * back.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimParametrosSP extends EJBObject {

	void getParametros(ServiceContext ctx) throws Exception, RemoteException;
	
	void atualizarParametros(ServiceContext ctx) throws Exception, RemoteException;
	
}
