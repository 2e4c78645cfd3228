/*
 * Remote EJB interface exposing fifteen operations, all of the same shape: each takes a single
 * ServiceContext and returns void, so input and output both travel through that context. Each also
 * declares Exception besides RemoteException, so callers must handle any checked failure raised by
 * the bean, not only remote-call errors. Instances are obtained through ImovelSPHome.create.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/*
 * Interface Remota do EJB ImovelSP
 */
public interface ImovelSP extends EJBObject {

  public void getFotosImovel(ServiceContext ctx) throws Exception, RemoteException;
  public void getListaFotos(ServiceContext ctx) throws Exception, RemoteException;
  public void geocodificar(ServiceContext ctx) throws Exception, RemoteException;
  public void gerarThumbnails(ServiceContext ctx) throws Exception, RemoteException;
  public void getThumbGeneratorProgress(ServiceContext ctx) throws Exception, RemoteException;
  public void vincularFtpImovel(ServiceContext ctx) throws Exception, RemoteException;
  public void disponibilizarImovel(ServiceContext ctx) throws Exception, RemoteException;
  public void suspenderTemporariamente(ServiceContext ctx) throws Exception, RemoteException;
  public void removerSuspensao(ServiceContext ctx) throws Exception, RemoteException;
  public void getGridData(ServiceContext ctx) throws Exception, RemoteException;
  public void getListApresentacao(ServiceContext ctx) throws Exception, RemoteException;
  public void getMaisFields(ServiceContext ctx) throws Exception, RemoteException;
  public void getMaisInfos(ServiceContext ctx) throws Exception, RemoteException;
  public void getChavesInfo(ServiceContext ctx) throws Exception, RemoteException;
  public void gerarDescricao(ServiceContext ctx) throws Exception, RemoteException;
}
