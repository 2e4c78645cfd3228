/*
 * Remote interface of the IPTU adjustment bean. It has four operations, and each reads a ripCodigo
 * attribute from the request's params element and hands it to ReajusteIptuHelper.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimReajusteIptuSP extends EJBObject {

	void vincularImoveis(ServiceContext ctx) throws Exception, RemoteException;

	void executarReajuste(ServiceContext ctx) throws Exception, RemoteException;

	void efetivarReajuste(ServiceContext ctx) throws Exception, RemoteException;

	void cancelarReajuste(ServiceContext ctx) throws Exception, RemoteException;
	
}
