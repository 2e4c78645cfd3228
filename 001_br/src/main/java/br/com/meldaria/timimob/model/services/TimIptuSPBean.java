/*
 * Service bean for three IPTU actions on an account identified by params/@iptCodigo: generating
 * installments, removing them, and generating the financial movements. Each action opens a
 * JapeSession and then a JDBC session from the DWF facade, builds an IptuHelper with the code and
 * calls one of its methods. Errors are printed and handed with the session context to SPBeanUtils.
 * The finally blocks close the JDBC session and then the Jape session, the reverse of the order
 * they were opened.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.imoveis.IptuHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimIptuSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	/**
	 * Gera as parcelas do IPTU para os imóveis da conta que ainda não as têm.
	 */
	public void gerarParcelas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			// The Jape session is opened before the JDBC session, so the JDBC work runs inside it.
			hnd = JapeSession.open();
			jdbc = abrirJdbc();

			IptuHelper helper = new IptuHelper(getIptCodigo(ctx));
			helper.gerarParcelasIptu(jdbc);

		} catch (Exception e) {
			e.printStackTrace();
			this.throwExceptionRollingBack(e);

		} finally {
			// Closing in reverse order ends the JDBC session while the Jape session is still open.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove as parcelas do IPTU de todos os imóveis da conta, sem cancelar despesas.
	 */
	public void removerParcelas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = abrirJdbc();

			IptuHelper helper = new IptuHelper(getIptCodigo(ctx));
			helper.removerFinanceiro(jdbc);

		} catch (Exception e) {
			e.printStackTrace();
			this.throwExceptionRollingBack(e);

		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera os movimentos financeiros do IPTU: detalhamentos nos aluguéis dos contratos ativos dos imóveis e
	 * despesas de pagamento à prefeitura.
	 */
	public void gerarFinanceiro(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Only this action turns off the session timeout, so a long financial generation is
			// not cut off.
			hnd.setCanTimeout(false);
			jdbc = abrirJdbc();

			IptuHelper helper = new IptuHelper(getIptCodigo(ctx));
			helper.gerarFinanceiro(jdbc);

		} catch (Exception e) {
			e.printStackTrace();
			this.throwExceptionRollingBack(e);

		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the required iptCodigo attribute of the params child. A missing value throws before
	 * any helper is built.
	 */
	private BigDecimal getIptCodigo(ServiceContext ctx) throws Exception {
		Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		return XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "iptCodigo");
	}

	/**
	 * The caller owns the returned wrapper and must end it with JdbcWrapper.closeSession, as every
	 * finally block here does.
	 */
	private JdbcWrapper abrirJdbc() throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		return jdbc;
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Passes the exception and the stored context to SPBeanUtils, which throws MGEModelException.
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
