// Stand-in for the ERP host's settlement service home interface (not the real product): creates the service
// (ServiceLocator.getHome gives one that creates BaixaFinanceiroSPBean).
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BaixaFinanceiroSPHome extends EJBHome {
	BaixaFinanceiroSP create() throws CreateException, RemoteException;
}
