/*
 * Remote EJB interface of the client service operations, declaring eleven methods. Each takes a
 * ServiceContext and returns void, so inputs come from that context's request and any answer has
 * to be written back into it. Every method may throw any Exception, besides the RemoteException
 * the EJB remote contract uses for communication failures.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimAtendimentoClienteSP extends EJBObject
{

	public void gravarAcompanhamento(ServiceContext ctx) throws Exception, RemoteException;

	public void gravarSACFechado(ServiceContext ctx) throws Exception, RemoteException;

	public void gravarAcompanhamentoFechado(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * Although this reads as a yes/no query, it returns void like the others, so the answer has to
	 * travel in the ServiceContext.
	 */
	public void temAtendimentoAberto(ServiceContext ctx) throws Exception, RemoteException;

	public void buscaCodServico(ServiceContext ctx) throws Exception, RemoteException;

	public void pegaCodServicoAtual(ServiceContext ctx) throws Exception, RemoteException;

	public void concluirSac(ServiceContext ctx) throws Exception, RemoteException;
	
	public void fecharSac(ServiceContext ctx) throws Exception, RemoteException;
	
	public void estagioOS(ServiceContext ctx) throws Exception, RemoteException;
	
	public void alterarDadosOS(ServiceContext ctx) throws Exception, RemoteException;
	
	public void gerarFinanceiro(ServiceContext ctx) throws Exception, RemoteException;
	
}
