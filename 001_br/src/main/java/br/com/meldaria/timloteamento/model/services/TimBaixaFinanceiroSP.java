/*
 * Remote interface for settling and reversing financial titles; each method takes the service
 * context carrying the request XML.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface TimBaixaFinanceiroSP
	  extends EJBObject
	{
	  public abstract void baixarTitulo(ServiceContext paramServiceContext)
			    throws Exception, RemoteException;
	  public abstract void estornarTitulo(ServiceContext paramServiceContext)
		    throws Exception, RemoteException;
	}
