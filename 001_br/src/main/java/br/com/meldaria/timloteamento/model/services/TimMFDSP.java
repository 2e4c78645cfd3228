/*
 * Remote interface of the MFD service: three operations, each taking a ServiceContext whose
 * request body carries the parameters and whose body receives the response.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimMFDSP extends EJBObject {
    void gerarMFD(ServiceContext ctx) throws Exception, RemoteException;
    void removerMFD(ServiceContext ctx) throws Exception, RemoteException;
    void alterarVencimento(ServiceContext ctx) throws Exception, RemoteException;
}
