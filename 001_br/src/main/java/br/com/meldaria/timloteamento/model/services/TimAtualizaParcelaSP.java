/*
 * Remote EJB interface for the instalment-update service. It exposes five operations, and each
 * receives a ServiceContext and may throw Exception or RemoteException.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

public interface TimAtualizaParcelaSP extends javax.ejb.EJBObject 
{
	public void vincularContratos(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void efetivarReajuste(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void pararTarefa(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void cancelarReajuste(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void cancelarReajustePorContrato(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
