/*
 * Remote business interface of the TimReajusteLocacaoSP bean with five operations. Each takes a
 * ServiceContext and returns nothing, so any result must travel through that context or through
 * side effects.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimReajusteLocacaoSP extends EJBObject {

	void getMesesFazerReajuste(ServiceContext ctx) throws Exception, RemoteException;

	void vincularContratos(ServiceContext ctx) throws Exception, RemoteException;

	void efetivarReajuste(ServiceContext ctx) throws Exception, RemoteException;

	void cancelarReajuste(ServiceContext ctx) throws Exception, RemoteException;

	void individualizar(ServiceContext ctx) throws Exception, RemoteException;
	
}
