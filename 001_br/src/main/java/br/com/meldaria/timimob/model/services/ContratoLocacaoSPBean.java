/*
 * Service bean that swaps the administration contract of a rental contract. It reads the rental
 * contract code and the new administration contract code from the request's params element and
 * passes them to ContratoLocacaoHelper inside an open JapeSession. Any exception goes to
 * SPBeanUtils together with the SessionContext, which the container must have stored through
 * setSessionContext beforehand.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.contrato.ContratoLocacaoHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ContratoLocacaoSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	/**
	 * Troca o contrato de administração do contrato de locação: baixa o atual, ativa o novo e remove as parcelas em
	 * aberto do contrato de locação.
	 */
	public void trocarContratoAdm(ServiceContext ctx) throws Exception {
		// Declared outside the try so the finally block can close whatever session was opened.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Both attributes are required. A missing params element or attribute throws before
			// any change and is handled by the catch.
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal locCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contratoLocacao");
			BigDecimal contratoAdmNovo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contratoAdm");

			ContratoLocacaoHelper helper = new ContratoLocacaoHelper();
			helper.trocarContratoAdm(locCodigo, contratoAdmNovo);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Hands the exception and the stored context to SPBeanUtils, which ends by throwing
	 * MGEModelException as the signature declares.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	/**
	 * The stored context is what throwExceptionRollingBack passes on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
