/*
 * Report session bean that hands its work to PoiHelper. Document filling and validation each open
 * a JDBC wrapper and a JapeSession, set up the service context, call PoiHelper with both, and
 * close the two in finally. The menu call builds from the request "params" without any session.
 * Failures are printed and passed to SPBeanUtils together with the stored SessionContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.poi.PoiHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RelatorioPoiSPBean implements SessionBean {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Set by the container through setSessionContext; throwExceptionRollingBack needs it to reach
	 * the transaction.
	 */
	protected SessionContext context;

	/* Lifecycle Callback Methods */
	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
		this.context = context;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/* Business Methods */

	public void preencheDoc(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			// The JDBC wrapper is obtained before the session is opened. The finally block closes
			// the wrapper first, then the session.
			jdbc = EntityFacadeFactoryW.newEntityFacade().getJdbcWrapper();
			hnd = JapeSession.open();

			setupContext(ctx);

			PoiHelper.preencherDoc(ctx, jdbc, hnd);

		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void validar(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			jdbc = EntityFacadeFactoryW.newEntityFacade().getJdbcWrapper();
			hnd = JapeSession.open();

			setupContext(ctx);

			PoiHelper.gerarRptTeste(ctx, jdbc, hnd);

		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getOpcoesMenu(ServiceContext ctx) throws Exception {
		try {
			PoiHelper poiHelper = new PoiHelper(ctx.getRequestBody().getChild("params"));
			poiHelper.montarMenu();
			// The menu built from the request params is appended to the response body.
			ctx.getBodyElement().addContent(poiHelper.getMenu());

		} catch (Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(Throwable e)
			throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}
}
