/*
 * Remote EJB interface of the sale service, created through TimVendaLoteSPHome. Every method takes
 * a single ServiceContext and returns void, so inputs and any results travel through that context,
 * as the renegotiation bean reads its request body and writes to its body element. Each declares
 * RemoteException, as remote EJB methods must, and also Exception, so any checked error reaches
 * the caller.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimVendaLoteSP extends EJBObject {
   void sugerirDadosLoteamento(ServiceContext ctx) throws Exception, RemoteException;

   void sugerirSuperioresCorretor(ServiceContext ctx) throws Exception, RemoteException;

   void cancelarReneg(ServiceContext ctx) throws Exception, RemoteException;

   void efetivarTransf(ServiceContext ctx) throws Exception, RemoteException;

   void validarReneg(ServiceContext ctx) throws Exception, RemoteException;

   void efetivarReneg(ServiceContext ctx) throws Exception, RemoteException;

   void removerParcelas(ServiceContext ctx) throws Exception, RemoteException;

   void cancelarProposta(ServiceContext ctx) throws Exception, RemoteException;

   /**
    * Shares its name with gerarParcelas on the renegotiation bean; the two are reached through
    * different homes and JNDI names.
    */
   void gerarParcelas(ServiceContext ctx) throws Exception, RemoteException;

   void alterarParcelas(ServiceContext ctx) throws Exception, RemoteException;

   void efetuarLevantamento(ServiceContext ctx) throws Exception, RemoteException;

   void simularParcelas(ServiceContext ctx) throws Exception, RemoteException;

   void efetivarRescisao(ServiceContext ctx) throws Exception, RemoteException;

   void cancelarRescisao(ServiceContext ctx) throws Exception, RemoteException;

   void efetivarDevolucao(ServiceContext ctx) throws Exception, RemoteException;

   void vincularParcelasAcumulo(ServiceContext ctx) throws Exception, RemoteException;

   void recalcularParcelasAcumulo(ServiceContext ctx) throws Exception, RemoteException;

   void efetivarAcumulo(ServiceContext ctx) throws Exception, RemoteException;

   void cancelarAcumulo(ServiceContext ctx) throws Exception, RemoteException;

   void alterarVencimento(ServiceContext ctx) throws Exception, RemoteException;

   void gerarBaloes(ServiceContext ctx) throws Exception, RemoteException;

   void gerarIntermed(ServiceContext ctx) throws Exception, RemoteException;

   void gerarBaloesReneg(ServiceContext ctx) throws Exception, RemoteException;

   void verificaSeRepassaRecebeComprador(ServiceContext ctx) throws Exception, RemoteException;

   void gerarIntermedReneg(ServiceContext ctx) throws Exception, RemoteException;

   /**
    * Despite its name this returns void, so whatever it yields must be placed on ctx.
    */
   void getRegrasEstagio(ServiceContext ctx) throws Exception, RemoteException;

   void imprimirRelatorio(ServiceContext ctx) throws Exception, RemoteException;
}
