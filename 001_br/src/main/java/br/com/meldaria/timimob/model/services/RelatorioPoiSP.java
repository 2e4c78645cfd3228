/*
 * Remote EJB view of the report service; each operation reads its request from a ServiceContext
 * and writes its output back into it.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RelatorioPoiSP extends EJBObject {
	public void preencheDoc(ServiceContext ctx) throws Exception, RemoteException;
	public void validar(ServiceContext ctx) throws Exception, RemoteException;
	public void getOpcoesMenu(ServiceContext ctx) throws Exception, RemoteException;
}
