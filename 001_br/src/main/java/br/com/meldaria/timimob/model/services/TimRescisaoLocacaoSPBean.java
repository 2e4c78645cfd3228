/*
 * Serves four remote operations, each of which finds a Rescisao by the recCodigo attribute of the
 * request's params element and runs one step on it. The steps are gerarRescisao,
 * removerDtlsDespesa, efetivarRescisao and cancelarRescisao. Each call opens a JapeSession first,
 * builds a new Rescisao from the code, and closes the session in finally. Any Throwable is printed
 * and then passed with the container's SessionContext to SPBeanUtils.throwExceptionRollingBack.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.aluguel.rescisao.Rescisao;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimRescisaoLocacaoSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by setSessionContext and read only on the failure path, in throwExceptionRollingBack.
	 */
	protected SessionContext context;

	public void gerarRescisao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// The request must carry a params element with a recCodigo attribute; for example,
			// params recCodigo="10" yields codRescisao 10.
			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal codRescisao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "recCodigo");

			Rescisao rescisao = new Rescisao(codRescisao);
			rescisao.gerarRescisao();

		} catch (Throwable e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void removerDtlsDespesa(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal codRescisao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "recCodigo");
			// The nufin children of params are gathered into a collection of BigDecimal values,
			// which is passed to the Rescisao built from recCodigo.
			Collection<BigDecimal> despesasFinColl = XMLUtils.getChildrenContentAsBigDecimalCollection(params, "nufin");

			Rescisao rescisao = new Rescisao(codRescisao);
			rescisao.removerDtlsDespesa(despesasFinColl);

		} catch (Throwable e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}


	public void efetivarRescisao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal codRescisao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "recCodigo");

			// No Rescisao is kept between calls; each request builds its own from its code.
			Rescisao rescisao = new Rescisao(codRescisao);
			rescisao.efetivarRescisao();

		} catch (Throwable e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void cancelarRescisao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal codRescisao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "recCodigo");

			Rescisao rescisao = new Rescisao(codRescisao);
			rescisao.cancelarRescisao();

		} catch (Throwable e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			// This runs after both success and the rethrow, so the session is closed on every exit
			// once it has been opened.
			JapeSession.close(hnd);
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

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
