/*
 * Remote EJB interface with three operations, each taking only a ServiceContext and returning
 * void, so input and results both travel through that context.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/*
 * Interface Remota do EJB MapaImovelSP
 */
public interface MapaImovelSP extends EJBObject {

  public void salvarCoordenadas(ServiceContext ctx) throws Exception, RemoteException;
  public void getImoveisProximos(ServiceContext ctx) throws Exception, RemoteException;
  public void buscarCoordenadasGeograficas(ServiceContext ctx) throws Exception, RemoteException;
}
