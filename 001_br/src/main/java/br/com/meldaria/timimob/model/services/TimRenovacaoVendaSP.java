/*
 * Remote interface of the renewal-sale service with two operations, obterMetadados and
 * salvarCadastros, each working on a ServiceContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimRenovacaoVendaSP extends javax.ejb.EJBObject {

	public void obterMetadados(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void salvarCadastros(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
