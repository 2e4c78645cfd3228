/*
 * Remote interface declaring six operations: incluirRenegParcelas, recalcularReneg, efetivar,
 * cancelar, gerarParcelas and recalcularParcelas. Each takes the request's ServiceContext, returns
 * nothing and may throw any Exception, so callers get no narrower failure type.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface TimRenegParcelasSP extends EJBObject {

	public abstract void incluirRenegParcelas(ServiceContext serviceContext) throws Exception, RemoteException;

	public abstract void recalcularReneg(ServiceContext serviceContext) throws Exception, RemoteException;

	public abstract void efetivar(ServiceContext serviceContext) throws Exception, RemoteException;

	public abstract void cancelar(ServiceContext serviceContext) throws Exception, RemoteException;

	public abstract void gerarParcelas(ServiceContext serviceContext) throws Exception, RemoteException;

	public abstract void recalcularParcelas(ServiceContext serviceContext) throws Exception, RemoteException;

}
