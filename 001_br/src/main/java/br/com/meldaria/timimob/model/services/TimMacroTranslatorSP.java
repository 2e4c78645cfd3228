/*
 * Remote business interface of the macro translator session bean, exposing one translate call that
 * receives a ServiceContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimMacroTranslatorSP extends EJBObject {
	void translate(ServiceContext ctx) throws Exception, RemoteException;
}
