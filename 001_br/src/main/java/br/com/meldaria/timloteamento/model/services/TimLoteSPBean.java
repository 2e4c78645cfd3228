/*
 * Service bean over the TimLote entity with two operations, each running in its own JapeSession
 * that is closed in finally. getListApresentacao passes the request's prompt-parameters element to
 * BuscarLotesApresentacaoHelper and appends the element it returns to the response.
 * alterarValorLote reads area and price per metre from params and writes them to each lote named
 * in the semicolon-separated lotes attribute, persisting each one. Any exception there is printed
 * and rethrown through throwExceptionRollingBack with the stored session context.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timloteamento.model.lotes.BuscarLotesApresentacaoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimLoteSPBean implements SessionBean
{
	private static final long serialVersionUID = 1L;
	protected SessionContext context;

	/** @docgen spintegration - TimLoteSP --- beanMethodCode */
	public void getListApresentacao(ServiceContext ctx) throws Exception
	{

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();

			// With no prompt-parameters child, JDOM's getChild yields null and the helper receives
			// null.
			Element params = ctx.getRequestBody().getChild("prompt-parameters");

			BuscarLotesApresentacaoHelper helper = new BuscarLotesApresentacaoHelper();

			ctx.getBodyElement().addContent(helper.getList(params));
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void alterarValorLote(ServiceContext ctx) throws Exception
	{

		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal valorMetro = null;
			BigDecimal areaLote = null;

			// valorLote is only validated as required; its value is not used
			XMLUtils.getRequiredAttributeAsBigDecimal(params, "valorLote");
			valorMetro = XMLUtils.getRequiredAttributeAsBigDecimal(params, "valorMetro");
			areaLote = XMLUtils.getRequiredAttributeAsBigDecimal(params, "areaLote");
			// Optional flags; when false, a value is written only into lotes whose field is still
			// null.
			boolean checkRedefinirValorMetro = XMLUtils.getAttributeAsBoolean(params, "checkRedefinirValorMetro");
			boolean checkRedefinirAreaLote = XMLUtils.getAttributeAsBoolean(params, "checkRedefinirAreaLote");

			// Splits on semicolons and drops surrounding spaces, so "10 ; 11;12" gives 10, 11 and
			// 12.
			String[] lotes = XMLUtils.getRequiredAttributeAsString(params, "lotes").split("\\s*;\\s*");

			if (lotes != null && lotes.length > 0)
			{
				EntityFacadeW dwf = EntityFacadeW.newDWF();
				for (String ltecodigo : lotes)
				{
					// Each code is looked up as a TimLote primary key, and each lote is persisted
					// on its own, one after another.
					WrapperVO loteVO = dwf.findByPK("TimLote", ltecodigo);

					// Example: with checkRedefinirAreaLote false, a lote whose LTEAREA is already
					// 300 keeps it, while one with null LTEAREA gets areaLote.
					if (checkRedefinirAreaLote || loteVO.get("LTEAREA") == null)
						loteVO.set("LTEAREA", areaLote);

					if (checkRedefinirValorMetro || loteVO.get("LTEPRECODOMETRO") == null)
						loteVO.set("LTEPRECODOMETRO", valorMetro);

					loteVO.persist();
				}
			}
			else
			{
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00723", new MGEModelException("Nenhum lote foi informado."));
			}
        } catch (Exception exc)
        {
            exc.printStackTrace();
            // Every failure, including a missing attribute or an unknown lote, is printed and then
            // handed to SPBeanUtils with the session context.
            throwExceptionRollingBack(exc);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception
	{
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(javax.ejb.SessionContext ctx) throws EJBException, RemoteException
	{
		// Kept for throwExceptionRollingBack, which alterarValorLote calls on failure.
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
