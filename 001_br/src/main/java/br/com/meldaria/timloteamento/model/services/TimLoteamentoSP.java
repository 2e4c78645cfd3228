/*
 * Remote interface declaring gerarLotesBloco and imprimirRelatorio, each taking a ServiceContext
 * and returning nothing.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface TimLoteamentoSP extends EJBObject
{
	public void gerarLotesBloco(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void imprimirRelatorio(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
