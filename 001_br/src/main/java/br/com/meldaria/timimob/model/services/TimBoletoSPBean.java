/*
 * Session bean service with two boleto operations. Both read the title numbers from the request,
 * open a Jape session and check the logged-in user's permission. Both then ask TimBoletoHelper2
 * for a preview and return its key in a "boleto" element of the response body; enviarPorEmail also
 * sends the boletos by e-mail. Failures raised inside the session, including a refused permission,
 * are printed and passed to throwExceptionRollingBack with the container's SessionContext, and the
 * Jape session is closed in finally on every path.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.boleto.TimBoletoHelper2;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthorizationHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimBoletoSPBean implements SessionBean
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set by the container through setSessionContext and passed to SPBeanUtils whenever a service
	 * method needs to roll back.
	 */
	protected SessionContext context;

	/**
	 * Gera os boletos dos títulos informados e os envia por e-mail.
	 * 
	 * @param ctx
	 *            Contexto do serviço.
	 * @throws Exception
	 */
	public void enviarPorEmail(ServiceContext ctx) throws Exception
	{
		// Titles are parsed before the try block, so a missing configBoleto or an empty title list
		// reaches the caller without going through throwExceptionRollingBack.
		Collection<BigDecimal> nuFins = buildFinanceirosFrom(ctx.getRequestBody());
		SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			// Sending requires the "printbol" action on the parcelas resource only; unlike
			// visualizar, there is no resource chosen by origem.
			if (authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "printbol"))
			{
				TimBoletoHelper2 boletoHelper = new TimBoletoHelper2(ctx.getHttpRequest().getSession());
				// The response carries the key returned by gerarVisualizar, and enviarPorEmail
				// then receives the same nuFins collection.
				String chave = boletoHelper.gerarVisualizar(nuFins);
				boletoHelper.enviarPorEmail(nuFins);
				
				Element chaveElement = new Element("boleto");
                XMLUtils.setAttibuteValue(chaveElement, "valor", chave);
				ctx.getBodyElement().addContent(chaveElement);
			}
			else
			{
				// The permission error is raised inside the try, so it also goes through the catch
				// and throwExceptionRollingBack.
				throw SKError.registry(TSLevel.ERROR, "TIM_E01543", new MGEModelException("Usuário não possui permissão para enviar boletos por E-Mail."));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
		finally
		{
			// Runs after success and after the catch rethrows, so the session opened above is
			// always closed.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera a pré-visualização dos boletos dos títulos informados.
	 * 
	 * @param ctx
	 *            Contexto do serviço.
	 * @throws Exception
	 */
	public void visualizar(ServiceContext ctx) throws Exception
	{
		Element requestBodyElement = ctx.getRequestBody();
		Collection<BigDecimal> nuFins = buildFinanceirosFrom(requestBodyElement);
		// origem is required, but it is used only to choose which resource the "prebol" permission
		// is checked against.
		String origem = XMLUtils.getRequiredAttributeAsString(requestBodyElement, "origem");
		
		SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			String resourceID;

            TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
            // For origem "TimContratoVendaLote" the contract-batch resource is tried first,
            // falling back to parcelas if the user lacks "prebol" there; any other origem checks
            // parcelas directly. Example: a user with "prebol" only on parcelas still passes when
            // origem is "TimContratoVendaLote".
            if ("TimContratoVendaLote".equals(origem))
            {
                resourceID = "br.com.meldaria.tim.cad.contratovendalote";
                if (!authHelper.possuiAcesso(resourceID, "prebol"))
                {
                    resourceID = "br.com.meldaria.tim.mov.parcelas";
                }
            }
            else
            {
                resourceID = "br.com.meldaria.tim.mov.parcelas";
            }
            
            if (authHelper.possuiAcesso(resourceID, "prebol"))
			{
				TimBoletoHelper2 boletoHelper = new TimBoletoHelper2(ctx.getHttpRequest().getSession());
				String chave = boletoHelper.gerarVisualizar(nuFins);
				
				Element chaveElement = new Element("boleto");
				XMLUtils.setAttibuteValue(chaveElement, "valor", chave); 
				ctx.getBodyElement().addContent(chaveElement);
			}
			else
			{
				throw SKError.registry(TSLevel.ERROR, "TIM_E01544", new MGEModelException("Usuário logado não possui permissão para pré-visualizar boleto."));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Collects the text of each "titulo" child of the required "configBoleto" element as a
	 * BigDecimal, keeping request order and any repeated numbers; an empty list raises TIM_E00214.
	 */
	private Collection<BigDecimal> buildFinanceirosFrom(Element requestBodyElement) throws Exception
	{
		Element configBoleto = XMLUtils.getRequiredChild(requestBodyElement, "configBoleto");
		List<Element> fins = configBoleto.getChildren("titulo");
		if (fins.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "TIM_E00214", new MGEModelException("Nenhum boleto informado!."));
		}
		
		Collection<BigDecimal> nuFins = new ArrayList<BigDecimal>();
		for (Element e : fins)
		{
			nuFins.add(BigDecimalUtil.valueOf(e.getText()));
		}
		return nuFins;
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
		// Hands the caught error and this bean's SessionContext to SPBeanUtils, which performs the
		// rollback and rethrow for both service methods.
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	/**
	 * The container calls this before any business method, which is what makes context available
	 * to throwExceptionRollingBack.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}

	/**
	 * The lifecycle callbacks are empty because the bean holds no state besides the context.
	 */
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
