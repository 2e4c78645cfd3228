// Stand-in for the ERP host's settlement service remote interface (not the real product): settles and reverses
// titles from a service request; served by BaixaFinanceiroSPBean through ServiceLocator.
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BaixaFinanceiroSP extends EJBObject {
	void baixarTitulo(ServiceContext ctx) throws Exception, RemoteException;

	void estornarTitulo(ServiceContext ctx) throws Exception, RemoteException;
}
