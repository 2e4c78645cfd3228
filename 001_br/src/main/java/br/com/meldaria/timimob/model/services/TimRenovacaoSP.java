/*
 * Remote interface of the renewal service. Each operation takes a ServiceContext for its request
 * and response and can fail with RemoteException as well as Exception.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimRenovacaoSP extends javax.ejb.EJBObject {

	public void vincularContratos(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void efetivar(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void cancelar(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

}
