/*
 * Remote business interface with six parcel operations. Each takes a ServiceContext carrying the
 * request params and may throw any Exception. TimFechamentoSPBean provides methods with matching
 * signatures.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimFechamentoSP extends EJBObject {
	
	public void gerarParcelas(ServiceContext ctx) throws Exception, RemoteException;
	
	public void gerarParcelasCDU(ServiceContext ctx) throws Exception, RemoteException;

	public void gerarParcelasAluguelPercentual(ServiceContext ctx) throws Exception, RemoteException;
	
	public void cancelarParcelasCDU(ServiceContext ctx) throws Exception, RemoteException;
	
	public void removerParcelasCond(ServiceContext ctx) throws Exception, RemoteException;
	
	public void removerParcelasAluguelPerc(ServiceContext ctx) throws Exception, RemoteException;

}
