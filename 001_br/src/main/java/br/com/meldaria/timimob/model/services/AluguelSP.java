/*
 * Remote EJB component interface for the rent and transfer operations of the rental module.
 * Clients get it from AluguelSPHome.create. Every operation takes the request as a ServiceContext
 * and returns void, so its results can only come back through side effects such as the context.
 * Every method also declares RemoteException, which EJB 2.x remote interfaces require.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AluguelSP extends EJBObject {
	/**
	 * Although Exception already covers RemoteException, the remote exception is listed explicitly
	 * for the container's remote-interface checks.
	 */
	public abstract void gerarAlugueisNegociacao(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void alterarAlugueisNegociacao(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void incluirVariosDetalhamentosNegociacao(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void cancelaImpressoesNegociacao(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void gerarRepasses(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void gerarRepasseInteligente(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void cancelarRepasses(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void extinguirContratoLocacao(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void calcularJurosMulta(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void gravaJurosMulta(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void corrigirValorDeposito(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void gerarArquivo(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void removerAlugueisNegociacao(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void prorrogarAlugueis(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void getAlugueisRepassesParameters(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void removerAlugDaParcela(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
