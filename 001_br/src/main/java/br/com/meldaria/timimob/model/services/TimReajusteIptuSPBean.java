/*
 * Four remote operations, each reading the ripCodigo attribute of the request's required params
 * element and passing it to a new ReajusteIptuHelper. vincularImoveis runs in a plain JapeSession
 * and, on failure, calls throwExceptionRollingBack. executarReajuste, efetivarReajuste and
 * cancelarReajuste share one pattern. They raise the session and transaction timeouts to a week
 * and run the helper inside execWithTX with a JDBC session whose query timeout is 0. Finally they
 * close the JDBC session and the JapeSession in nested finally blocks.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.imoveis.ReajusteIptuHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimReajusteIptuSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	/**
	 * The only operation without a JDBC session or explicit transaction block. A failure is
	 * printed and passed with the stored context to throwExceptionRollingBack.
	 */
	public void vincularImoveis(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal ripCodigo = XMLUtils.getAttributeAsBigDecimal(paramsElement, "ripCodigo");

			ReajusteIptuHelper helper = new ReajusteIptuHelper(ripCodigo);
			helper.vincularImoveis();
			
		} catch (Exception e) {
			e.printStackTrace();
			this.throwExceptionRollingBack(e);

		} finally {
			JapeSession.close(hnd);

		}

	}

	public void executarReajuste(final ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			// 60 * 60 * 24 * 7 = 604800 seconds, one week; the transaction timeout below is the
			// same value written as 3600 * 24 * 7.
			hnd.setSessionTimeout(60 * 60 * 24 * 7);
			hnd.setCanTimeout(false);

			TXManagerUtil.lookup().setTransactionTimeout(3600 * 24 * 7);

			// ctx is declared final so the anonymous TXBlock can read the request body inside
			// doWithTx.
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;

					try {

						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
						jdbc.setQueryTimeout(0);

						Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

						BigDecimal ripCodigo = XMLUtils.getAttributeAsBigDecimal(paramsElement, "ripCodigo");

						ReajusteIptuHelper helper = new ReajusteIptuHelper(ripCodigo);
						// Unlike vincularImoveis, the helper gets the open JdbcWrapper to work
						// with.
						helper.executarReajuste(jdbc);
						

					} catch (Exception e) {
						e.printStackTrace();
						// Rethrown as MGEModelException through throwMe, not through
						// throwExceptionRollingBack.
						MGEModelException.throwMe(e);

					} finally {
						// Runs on success and on failure; jdbc is still null if the failure came
						// before getJdbcWrapper returned.
						JdbcWrapper.closeSession(jdbc);
					}

				}
			});
			

		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Same setup and error handling as executarReajuste; only the helper method called differs.
	 */
	public void efetivarReajuste(final ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			hnd.setSessionTimeout(60 * 60 * 24 * 7);
			hnd.setCanTimeout(false);

			TXManagerUtil.lookup().setTransactionTimeout(3600 * 24 * 7);

			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;

					try {

						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
						jdbc.setQueryTimeout(0);

						Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

						BigDecimal ripCodigo = XMLUtils.getAttributeAsBigDecimal(paramsElement, "ripCodigo");

						ReajusteIptuHelper helper = new ReajusteIptuHelper(ripCodigo);
						helper.efetivarReajuste(jdbc);
						

					} catch (Exception e) {
						e.printStackTrace();
						MGEModelException.throwMe(e);

					} finally {
						JdbcWrapper.closeSession(jdbc);
					}

				}
			});
			

		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Same setup and error handling as executarReajuste; only the helper method called differs.
	 */
	public void cancelarReajuste(final ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			hnd.setSessionTimeout(60 * 60 * 24 * 7);
			hnd.setCanTimeout(false);

			TXManagerUtil.lookup().setTransactionTimeout(3600 * 24 * 7);

			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;

					try {

						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
						jdbc.setQueryTimeout(0);

						Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

						BigDecimal ripCodigo = XMLUtils.getAttributeAsBigDecimal(paramsElement, "ripCodigo");

						ReajusteIptuHelper helper = new ReajusteIptuHelper(ripCodigo);
						helper.cancelarReajuste(jdbc);
						

					} catch (Exception e) {
						e.printStackTrace();
						MGEModelException.throwMe(e);

					} finally {
						JdbcWrapper.closeSession(jdbc);
					}

				}
			});
			

		} finally {
			JapeSession.close(hnd);
		}

	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Called only from vincularImoveis; the three transactional operations report errors through
	 * MGEModelException.throwMe instead.
	 */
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
