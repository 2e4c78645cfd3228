/*
 * Remote business interface of the TimIptuSP service, declaring gerarParcelas, removerParcelas and
 * gerarFinanceiro, each taking a ServiceContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimIptuSP extends EJBObject {

	void gerarParcelas(ServiceContext ctx) throws Exception, RemoteException;
	
	void removerParcelas(ServiceContext ctx) throws Exception, RemoteException;
	
	void gerarFinanceiro(ServiceContext ctx) throws Exception, RemoteException;
}
