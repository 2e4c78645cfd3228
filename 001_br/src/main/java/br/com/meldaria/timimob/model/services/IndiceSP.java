package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/*
 * Interface Remota do EJB IndiceSP
 */
public interface IndiceSP extends EJBObject {

  /**
   * Obtem o indice acumulado, dada uma data inicial, final e uma moeda
   *
   * @param ctx
   */
  public void indiceAcumulado(ServiceContext ctx) throws Exception, RemoteException;

  /**
   * importaIndices expects a file stored earlier in the parent HTTP session under the request's
   * chave.
   */
  public void importaIndices(ServiceContext ctx) throws Exception, RemoteException;
  public void persisteIndices(ServiceContext ctx) throws Exception, RemoteException;
}
