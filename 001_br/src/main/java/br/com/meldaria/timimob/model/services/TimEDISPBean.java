package br.com.meldaria.timimob.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.edi.ProxyEDISPBean;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Serviço do Intercâmbio Eletrônico de Dados (EDI): gera o arquivo de remessa pelo leiaute informado (os itens do
 * formatador, linha a linha, sobre o resultado da consulta de cada leiaute), lista os parâmetros variáveis dos filtros
 * dos leiautes e valida a consulta de geração em lote. O trabalho é do ProxyEDISPBean (GeracaoEDIHelper).
 */
public class TimEDISPBean implements SessionBean
{
	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	/**
	 * Gera o arquivo de remessa do leiaute (param/@layout) com os parâmetros informados: o arquivo fica na sessão, na
	 * chave param/@chaveSessaoArquivo, ou vai por e-mail para param/@strEmails.
	 * 
	 * @param ctx
	 *            Contexto do serviço.
	 * @throws Exception
	 */
	public void gerarArquivoRemessa(ServiceContext ctx) throws Exception
	{
		try
		{
			new ProxyEDISPBean().gerarArquivoRemessa(ctx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Devolve os parâmetros variáveis dos filtros do leiaute (param/@layout) e dos seus sub-leiautes.
	 * 
	 * @param ctx
	 *            Contexto do serviço.
	 * @throws Exception
	 */
	public void getParametrosVariaveis(ServiceContext ctx) throws Exception
	{
		try
		{
			new ProxyEDISPBean().getParametrosVariaveis(ctx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Valida a consulta informada (consulta), executando-a sem trazer linhas.
	 * 
	 * @param ctx
	 *            Contexto do serviço.
	 * @throws Exception
	 */
	public void resolverConsulta(ServiceContext ctx) throws Exception
	{
		try
		{
			new ProxyEDISPBean().resolverConsulta(ctx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Aplica o contexto do serviço.
	 * 
	 * @param ctx
	 *            Contexto do serviço.
	 * @throws Exception
	 */
	protected void setupContext(ServiceContext ctx) throws Exception
	{
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Aplica o rollback na sessão atual.
	 * 
	 * @param e
	 *            Exceção disparada pelo erro.
	 * @throws MGEModelException
	 *             Exceção personalizada do serviço.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}
}
