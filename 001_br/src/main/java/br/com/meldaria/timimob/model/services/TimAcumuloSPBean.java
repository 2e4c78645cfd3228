/*
 * EJB service that works on one accumulation record, identified by the request attribute
 * aclcodigo. Each public operation reads its parameters from the XML request body, opens a
 * JapeSession, does its work through AcumuloHelper or the EntityFacadeW facade, and closes the
 * session in finally. Most failures are printed and rethrown through throwExceptionRollingBack,
 * which marks the container transaction for rollback using the context stored by
 * setSessionContext. validar marks rollback whether or not validation passes. efetivar turns an
 * AcumuloInvalidoException into a response message instead of an error.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.aluguel.acumulo.AcumuloHelper;
import br.com.meldaria.timimob.model.aluguel.acumulo.AcumuloInvalidoException;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimAcumuloSPBean implements SessionBean
{

	private static final long	serialVersionUID	= 1L;
	/**
	 * Set by the container through setSessionContext before any business call. Used to mark the
	 * transaction rollback-only, directly or through SPBeanUtils.
	 */
	protected SessionContext	context;

	/**
	 * Parameters are parsed inside the try here, so a missing or malformed value goes through the
	 * rollback path. The other operations read parameters before the try, so such errors propagate
	 * directly.
	 */
	public void vincularParcelas(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal aclcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "aclcodigo");
			// nufinlist is a comma-separated list, e.g. "10,11" becomes [10, 11]. An empty piece
			// or one with spaces, as in "10, 11", makes new BigDecimal throw
			// NumberFormatException, which is caught below and rolled back.
			String[] nufinArr = XMLUtils.getRequiredAttributeAsString(params, "nufinlist").split(",");
			List<BigDecimal> nufinList = new ArrayList<>();
			for (String nufin : nufinArr)
				nufinList.add(new BigDecimal(nufin));

			AcumuloHelper acumuloHelper = new AcumuloHelper(aclcodigo);
			acumuloHelper.vincularParcelas(nufinList);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void recalcular(ServiceContext ctx) throws Exception
	{
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal aclcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "aclcodigo");
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			AcumuloHelper acumuloHelper = new AcumuloHelper(aclcodigo);
			acumuloHelper.recalcularParcelas();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void validar(ServiceContext ctx) throws Exception
	{
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal aclcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "aclcodigo");
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			AcumuloHelper acumuloHelper = new AcumuloHelper(aclcodigo);
			acumuloHelper.validar();
			// The transaction is marked rollback-only even when validation succeeds, so anything
			// written while validating is discarded and the call acts as a check only.
			context.setRollbackOnly();
		}
		catch (Exception exc)
		{
			context.setRollbackOnly();
			// Unlike the other operations, this rethrows through MGEModelException after marking
			// rollback itself, without printing the stack trace.
			MGEModelException.throwMe(exc);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void efetivar(ServiceContext ctx) throws Exception
	{
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal aclcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "aclcodigo");
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			AcumuloHelper acumuloHelper = new AcumuloHelper(aclcodigo);
			acumuloHelper.efetivar();
		}
		catch (AcumuloInvalidoException exc)
		{
			// An invalid accumulation is not raised to the caller. The last non-empty message in
			// the exception chain goes into the response body's message attribute, the work is
			// rolled back, and the call returns normally.
			ctx.getBodyElement().setAttribute("message", ExceptionNavigator.getLastNotEmptyMessage(exc));
			context.setRollbackOnly();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void cancelar(ServiceContext ctx) throws Exception
	{
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal aclcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "aclcodigo");
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			AcumuloHelper acumuloHelper = new AcumuloHelper(aclcodigo);
			acumuloHelper.cancelar();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void gerarParcelas(ServiceContext ctx) throws Exception
	{
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal aclcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "aclcodigo");
		BigDecimal qtd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtd");
		Timestamp venc = XMLUtils.getRequiredAttributeAsTimestamp(params, "venc");

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			// Existing installments for this accumulation are deleted first, so regenerating
			// replaces the installment set instead of appending to it.
			dwf.removeByCriteria("TimParcelamentoAcumulo", "RELACUMULO=?", aclcodigo);

			DynamicVO aclVO = dwf.findByPK("TimAcumulo", aclcodigo);
			// A null closed value counts as zero. The even share is the closed value divided by
			// qtd; the loop runs qtd.intValue() times.
			BigDecimal vlrDesdob = NumberUtil.divideAndRound(aclVO.asBigDecimalOrZero("ACLVLRFECHADO"), qtd);
			for (int i = 0; i < qtd.intValue(); i++)
			{
				DynamicVO relVO = dwf.getDefaultVO("TimParcelamentoAcumulo");
				relVO.setProperty("RELACUMULO", aclcodigo);
				// The due date of installment i is venc shifted by i months, so the first one uses
				// offset 0 and each following one is a month later.
				relVO.setProperty("RELDTVENC", TimTimeUtils.addMonths(venc, i));
				// a última parcela absorve a diferença de arredondamento
				if (i + 1 == qtd.intValue())
					vlrDesdob = NumberUtil.round(vlrDesdob.add(aclVO.asBigDecimalOrZero("ACLVLRFECHADO").subtract(vlrDesdob.multiply(qtd))));
				// Worked case: a closed value of 100 with qtd 3, if the share rounds to 33.33,
				// gives 33.33 and 33.33. The last installment gets 33.33 + (100 - 99.99) = 33.34,
				// so the three add up to 100.
				relVO.setProperty("RELVLRDESDOB", vlrDesdob);
				dwf.createEntity("TimParcelamentoAcumulo", relVO);
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Looks up the TimLocacao row whose key is aclcontrato and sets its LOCSEMBOLETO flag to "N".
	 */
	public void desbloquearContrato(ServiceContext ctx) throws Exception
	{
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal aclcontrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "aclcontrato");
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO locVO = dwf.findByPK("TimLocacao", aclcontrato);
			locVO.set("LOCSEMBOLETO", "N");
			locVO.persist();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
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

	/**
	 * Hands the exception and this bean's context to SPBeanUtils. It relies on setSessionContext
	 * having run, because context is null until then.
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
	{}

	public void ejbPassivate() throws EJBException, RemoteException
	{}

	public void ejbRemove() throws EJBException, RemoteException
	{}

}
