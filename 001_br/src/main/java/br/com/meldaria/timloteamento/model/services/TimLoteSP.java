/*
 * Remote interface of the lote service, with getListApresentacao and alterarValorLote, each taking
 * a ServiceContext.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface TimLoteSP extends EJBObject
{
	public void getListApresentacao(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	
	public void alterarValorLote(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
