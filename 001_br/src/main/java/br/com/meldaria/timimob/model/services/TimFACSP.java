/*
 * Remote interface declaring service operations that each take a ServiceContext and return void,
 * so any input and output must travel through that context. Every operation may throw Exception as
 * well as RemoteException, and callers reach them through the remote EJB object.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimFACSP extends EJBObject {
	
	public void gravarDHImpressaoTermo(ServiceContext ctx) throws Exception, RemoteException ;

	public void getCorretorFAC(ServiceContext ctx) throws Exception, RemoteException ;

	public void realizarProposta(ServiceContext ctx) throws Exception, RemoteException ;

	public void getQuantidadePropostas(ServiceContext ctx) throws Exception, RemoteException ;
	
	public void verificaStatusChavesNovo(ServiceContext ctx) throws Exception, RemoteException ;

	public void solicitaChavesNovo(ServiceContext ctx) throws Exception, RemoteException ;

	public void devolverChavesNovo(ServiceContext ctx) throws Exception, RemoteException ;
	
	public void reservaChavesNovo(ServiceContext ctx) throws Exception, RemoteException ;
	
	public void priorizaReservaChavesNovo(ServiceContext ctx) throws Exception, RemoteException ;
	
	public void cancelaReservaChavesNovo(ServiceContext ctx) throws Exception, RemoteException;
}
