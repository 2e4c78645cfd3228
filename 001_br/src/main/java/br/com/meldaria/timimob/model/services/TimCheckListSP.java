/*
 * Remote EJB interface of the check-list service. Its single operation fills a check-list from a
 * model and, as a remote call, may also fail with RemoteException.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimCheckListSP extends EJBObject
{

    void importaModeloCheckList(ServiceContext ctx) throws Exception, RemoteException;
    
}
