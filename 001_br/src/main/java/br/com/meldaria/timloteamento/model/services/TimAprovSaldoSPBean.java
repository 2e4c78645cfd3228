/*
 * Session bean behind the balance-use service. Each operation reads a params element holding
 * dtSaldoAprov, loteam and cliente, opens a JapeSession, and hands the work to an AprovSaldoHelper
 * built from those three values. levantSaldoAprov and recalcularValores write the resulting Saldo
 * into the response through buildRespFrom; recalcularValores first parses the caller's contract
 * list. efetivarAprov also takes the caller's totals and returns a registration number. Failures
 * inside the session are printed and rethrown through throwExceptionRollingBack, which uses the
 * context stored by setSessionContext.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timloteamento.model.aprovsaldo.AprovSaldoHelper;
import br.com.meldaria.timloteamento.model.aprovsaldo.Contrato;
import br.com.meldaria.timloteamento.model.aprovsaldo.DadosEfetivar;
import br.com.meldaria.timloteamento.model.aprovsaldo.Saldo;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimAprovSaldoSPBean implements SessionBean 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set by setSessionContext and handed to the rollback helper.
	 */
	protected SessionContext context;

	/**
	 * Builds the current balance for one development and client as of the given date, with no
	 * contract input from the caller.
	 */
	public void levantSaldoAprov(ServiceContext ctx) throws Exception
	{
		// Parameter parsing happens before the try block, so a missing or malformed attribute
		// escapes directly without reaching throwExceptionRollingBack.
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		Timestamp dtAprovSaldo = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtSaldoAprov");
		BigDecimal loteam = XMLUtils.getRequiredAttributeAsBigDecimal(params, "loteam");
		BigDecimal cliente = XMLUtils.getRequiredAttributeAsBigDecimal(params, "cliente");
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			AprovSaldoHelper aprovSaldoHelper = new AprovSaldoHelper(dtAprovSaldo, loteam, cliente);
			Saldo saldo = aprovSaldoHelper.levantarSaldo();
			buildRespFrom(saldo, ctx.getBodyElement());
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			// All exceptions from the helper or from building the response end here, so the whole
			// operation is rolled back as one unit.
			throwExceptionRollingBack(exc);
		}
		finally
		{
			// Runs on success and on failure, so the session opened above is always released.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same flow as levantSaldoAprov, but the helper recalculates the balance using the contract
	 * values the caller sent.
	 */
	public void recalcularValores(ServiceContext ctx) throws Exception
	{
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		Timestamp dtAprovSaldo = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtSaldoAprov");
		BigDecimal loteam = XMLUtils.getRequiredAttributeAsBigDecimal(params, "loteam");
		BigDecimal cliente = XMLUtils.getRequiredAttributeAsBigDecimal(params, "cliente");
		// The contratos element is required, but it may hold no contrato children, which yields an
		// empty list.
		List<Contrato> contratos = buildContratosFrom(XMLUtils.getRequiredChild(params, "contratos").getChildren("contrato"));

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			AprovSaldoHelper aprovSaldoHelper = new AprovSaldoHelper(dtAprovSaldo, loteam, cliente);
			Saldo saldo = aprovSaldoHelper.recalcular(contratos);
			buildRespFrom(saldo, ctx.getBodyElement());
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
	 * Commits the balance use from the contract list and totals the caller sends back. The result
	 * is a success message and the new record number, not a serialized Saldo.
	 */
	public void efetivarAprov(ServiceContext ctx) throws Exception
	{
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		Timestamp dtAprovSaldo = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtSaldoAprov");
		BigDecimal loteam = XMLUtils.getRequiredAttributeAsBigDecimal(params, "loteam");
		BigDecimal cliente = XMLUtils.getRequiredAttributeAsBigDecimal(params, "cliente");
		List<Contrato> contratos = buildContratosFrom(XMLUtils.getRequiredChild(params, "contratos").getChildren("contrato"));
		BigDecimal vlrTotalAberto = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrTotalAberto");
		BigDecimal vlrTotalPendente = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrTotalPendente");
		// This is the only total read without the required variant, so a request may omit
		// vlrTotalAproveitado.
		BigDecimal vlrTotalAproveitado = XMLUtils.getAttributeAsBigDecimal(params, "vlrTotalAproveitado");
		BigDecimal vlrTotalRestante = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrTotalRestante");
		BigDecimal vlrTotalCancelado = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrTotalCancelado");
		BigDecimal vlrTotalAproveitar = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrTotalAproveitar");

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			AprovSaldoHelper aprovSaldoHelper = new AprovSaldoHelper(dtAprovSaldo, loteam, cliente);

			// The caller's totals are passed through as given; they are not recomputed here from
			// the contract list.
			DadosEfetivar dadosEfet = new DadosEfetivar();
			dadosEfet.setAbertos(contratos);
			dadosEfet.setVlrTotalAberto(vlrTotalAberto);
			dadosEfet.setVlrTotalAproveitar(vlrTotalAproveitar);
			dadosEfet.setVlrTotalPendente(vlrTotalPendente);
			dadosEfet.setVlrTotalRestante(vlrTotalRestante);
			dadosEfet.setVlrTotalCancelado(vlrTotalCancelado);
			dadosEfet.setVlrTotalAproveitado(vlrTotalAproveitado);

			BigDecimal nuReg = aprovSaldoHelper.efetivar(dadosEfet);
			ctx.getBodyElement().setAttribute("message", "Aproveitamento efetivado com sucesso!.");
			// nuReg is written with toString, so efetivar must return a non-null number for the
			// response to be built.
			ctx.getBodyElement().setAttribute("nuReg", nuReg.toString());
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
	 * Lets optional text such as lot or block be written as an XML attribute; null becomes an
	 * empty string.
	 */
	private String getNullAsEmpty(String value)
	{
		if (value == null) return "";

		return value;
	}

	/**
	 * Keeps the order of the contrato elements; one bad element fails the whole request.
	 */
	private List<Contrato> buildContratosFrom(List<Element> contratosEl) throws Exception
	{
		List<Contrato> contratos = new ArrayList<Contrato>();

		Iterator<Element> contratosIt = contratosEl.iterator();
		while (contratosIt.hasNext())
		{
			Element contratoEl = contratosIt.next();
			contratos.add(buildContratoFrom(contratoEl));
		}

		return contratos;
	}

	/**
	 * Reads only the four values the caller can edit: contract number, amount to use, instalment
	 * count and first instalment date. Each is required.
	 */
	private Contrato buildContratoFrom(Element contrato) throws Exception
	{
		Contrato ct = new Contrato();
		ct.setNuContrato(XMLUtils.getRequiredAttributeAsBigDecimal(contrato, "nuContrato"));
		ct.setVlrAproveitar(XMLUtils.getRequiredAttributeAsBigDecimal(contrato, "vlrAproveitar"));
		ct.setQtdParc(XMLUtils.getRequiredAttributeAsBigDecimal(contrato, "qtdParc"));
		ct.setDtPriParc(XMLUtils.getRequiredAttributeAsTimestamp(contrato, "dtPriParc"));

		return ct;
	}

	/**
	 * Writes the Saldo into the response body in a fixed order: one cancelado element per
	 * cancelled contract, then the cancellation totals, then one aberto element per open contract,
	 * then the open-contract totals. Monetary values are rounded to 2 decimal places.
	 */
	private void buildRespFrom(Saldo saldo, Element container)
	{
		Collection<Element> contratosListEl = new ArrayList<Element>();
		Element contratoEl = null;
		for (Contrato contrato : saldo.getCancelados())
		{
			// contratoEl is reused across iterations, but a new Element is created each time, so
			// every contract gets its own node.
			contratoEl = new Element("cancelado");
			contratoEl.setAttribute("contrato", contrato.getNuContrato().toString());
			contratoEl.setAttribute("lteLote", getNullAsEmpty(contrato.getLote()));
			contratoEl.setAttribute("lteQuadra", getNullAsEmpty(contrato.getQuadra()));
			contratoEl.setAttribute("vlrTotal", BigDecimalUtil.getRounded(contrato.getVlrTotal(), 2).toString());
			contratoEl.setAttribute("vlrAproveitar", BigDecimalUtil.getRounded(contrato.getVlrAproveitar(), 2).toString());
			contratosListEl.add(contratoEl);
		}
		// Adds every collected cancelado element to the body in one call.
		container.addContent(contratosListEl);

		container.setAttribute("vlrTotalCancelado", BigDecimalUtil.getRounded(saldo.getVlrTotalCancelado(), 2).toString());
		container.setAttribute("vlrTotalAproveitar", BigDecimalUtil.getRounded(saldo.getVlrTotalAproveitar(), 2).toString());

		// A fresh list is used here so the cancelado elements already attached are not added a
		// second time.
		contratosListEl = new ArrayList<Element>();
		for (Contrato contrato : saldo.getAbertos())
		{
			contratoEl = new Element("aberto");
			contratoEl.setAttribute("contrato", contrato.getNuContrato().toString());
			contratoEl.setAttribute("lteLote", getNullAsEmpty(contrato.getLote()));
			contratoEl.setAttribute("lteQuadra", getNullAsEmpty(contrato.getQuadra()));
			contratoEl.setAttribute("vlrTotal", BigDecimalUtil.getRounded(contrato.getVlrTotal(), 2).toString());
			contratoEl.setAttribute("vlrPendente", BigDecimalUtil.getRounded(contrato.getVlrPendente(), 2).toString());
			contratoEl.setAttribute("vlrAproveitar", BigDecimalUtil.getRounded(contrato.getVlrAproveitar(), 2).toString());
			contratoEl.setAttribute("vlrRefinanc", BigDecimalUtil.getRounded(contrato.getVlrRefinanc(), 2).toString());
			contratoEl.setAttribute("vlrParc", BigDecimalUtil.getRounded(contrato.getVlrParc(), 2).toString());
			// The instalment count is rounded to 0 decimal places, unlike the money fields.
			contratoEl.setAttribute("qtdParc", BigDecimalUtil.getRounded(contrato.getQtdParc(), 0).toString());
			contratoEl.setAttribute("vlrParcReneg", BigDecimalUtil.getRounded(contrato.getVlrParcReneg(), 2).toString());
			// The boolean is sent as "S" or "N".
			contratoEl.setAttribute("price", contrato.isPrice() ? "S" : "N");
			contratoEl.setAttribute("dtPriParc", TimeUtils.formataDDMMYYYY(contrato.getDtPriParc()));
			contratosListEl.add(contratoEl);
		}
		container.addContent(contratosListEl);

		container.setAttribute("vlrTotalAberto", BigDecimalUtil.getRounded(saldo.getVlrTotalAberto(), 2).toString());
		container.setAttribute("vlrTotalPendente", BigDecimalUtil.getRounded(saldo.getVlrTotalPendente(), 2).toString());
		container.setAttribute("vlrTotalAproveitado", BigDecimalUtil.getRounded(saldo.getVlrTotalAproveitado(), 2).toString());
		container.setAttribute("vlrTotalRestante", BigDecimalUtil.getRounded(saldo.getVlrTotalRestante(), 2).toString());
		// The attribute name vlrTotalRestituir differs from the getter getVlrRestituir; the caller
		// reads the attribute name.
		container.setAttribute("vlrTotalRestituir", BigDecimalUtil.getRounded(saldo.getVlrRestituir(), 2).toString());
	}

	protected void setupContext(ServiceContext ctx) throws Exception
	{
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Uses the stored session context, so it relies on setSessionContext having been called first.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		SPBeanUtils.throwExceptionRollingBack(e, this.context);
	}
	
	/**
	 * The container calls this before any business method; the context is kept for rollbacks.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException{
		this.context = ctx;
	}
	/**
	 * The activation, passivation and removal lifecycle hooks do nothing here.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	public void ejbRemove() throws EJBException, RemoteException {
	}

}
