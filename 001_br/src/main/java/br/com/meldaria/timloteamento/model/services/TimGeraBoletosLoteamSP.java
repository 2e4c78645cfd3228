/*
 * Remote interface of the generation service; each operation takes a ServiceContext, reads the
 * request from it and writes its answer into the context's body instead of returning a value.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface TimGeraBoletosLoteamSP extends EJBObject
{
	public void buscarLoteamentos(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void gerarArquivos(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void getTasks(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void stopTask(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void baixarArquivo(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
