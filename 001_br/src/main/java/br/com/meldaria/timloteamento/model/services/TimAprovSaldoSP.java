/*
 * Remote EJB interface for the balance-use service. It exposes three operations that each take a
 * ServiceContext, and their matching methods are in TimAprovSaldoSPBean.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

public interface TimAprovSaldoSP extends javax.ejb.EJBObject 
{
	public void levantSaldoAprov(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void recalcularValores(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public void efetivarAprov(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
