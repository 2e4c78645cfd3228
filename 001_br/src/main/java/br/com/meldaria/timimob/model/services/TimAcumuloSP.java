/*
 * Remote EJB interface of the accumulation service, with seven operations. Each takes a
 * ServiceContext carrying the request and returns void, so any output has to be written back into
 * that context. Clients get a reference through TimAcumuloSPHome.create().
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimAcumuloSP extends EJBObject
{

	public void vincularParcelas(ServiceContext ctx) throws Exception, RemoteException;
	
	public void recalcular(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validar(ServiceContext ctx) throws Exception, RemoteException;
	
	public void efetivar(ServiceContext ctx) throws Exception, RemoteException;
	
	public void cancelar(ServiceContext ctx) throws Exception, RemoteException;

	public void gerarParcelas(ServiceContext ctx) throws Exception, RemoteException;

	public void desbloquearContrato(ServiceContext ctx) throws Exception, RemoteException;
	
}
