/*
 * Remote EJB interface of the broker agenda service, with six operations. Each receives a
 * ServiceContext with the request and returns void, so results are written into that context.
 * Clients get a reference from TimAgendaCorretorSPHome.create().
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimAgendaCorretorSP extends EJBObject
{
	public void editarAgenda(ServiceContext ctx) throws Exception, RemoteException;
	
	public void cancelarAgenda(ServiceContext ctx) throws Exception, RemoteException;

	public void cancelarAtendimento(ServiceContext ctx) throws Exception, RemoteException;
	
	public void buscarAgendaCorretor(ServiceContext ctx) throws Exception, RemoteException;

	public void obterSugestoes(ServiceContext ctx) throws Exception, RemoteException;
	
	public void realizarPesquisa(ServiceContext ctx) throws Exception, RemoteException;
}
