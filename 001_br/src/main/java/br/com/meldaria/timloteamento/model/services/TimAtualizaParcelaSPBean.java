/*
 * Exposes parcel-adjustment (reajuste) operations as service methods, each reading a required
 * params element with a reajuste number from the request body. Contract linking runs synchronously
 * and writes a message attribute on the response body. Applying, cancelling and per-contract
 * cancelling each wrap an AtualizadorParcelaHelper call in a Task named "REAJUSTE:" plus the
 * number. Each such task is registered in the helper's shared task collection and started, so the
 * request returns without waiting. pararTarefa uses that same name to find, stop and drop running
 * tasks, then records the cancel request on the TimReajuste entity.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.AtualizadorParcelaHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.Task;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimAtualizaParcelaSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Set by setSessionContext and handed to SPBeanUtils by throwExceptionRollingBack; null until
	 * the container supplies it.
	 */
	protected SessionContext context;

	public void vincularContratos(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal nroReajuste = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reajuste");
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			AtualizadorParcelaHelper atualizadorHelper = new AtualizadorParcelaHelper(nroReajuste);
			int numContratosVinculados = atualizadorHelper.vincularContratos();
			String msg = null;
			// Picks singular or plural text: 1 gives "Foi vinculado 1 contrato!", 3 gives "Foram
			// vinculados 3 contratos!", and 0 falls to the no-contracts message.
			if (numContratosVinculados != 0) {
				msg = numContratosVinculados == 1 ? "Foi vinculado " + numContratosVinculados + " contrato!"
						: "Foram vinculados " + numContratosVinculados + " contratos!";
			} else {
				msg = "Não há Contratos para serem vinculados!";
			}
			ctx.getBodyElement().setAttribute("message", msg);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void efetivarReajuste(ServiceContext ctx) throws Exception {

		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		final BigDecimal nroReajuste = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reajuste");

		// The name is the only key pararTarefa uses to find this task, so the apply, cancel and
		// per-contract cancel tasks for one reajuste all share it.
		final Task task = new Task("REAJUSTE:" + nroReajuste);
		task.setRun(new Runnable() {

			@Override
			public void run() {

				task.makeCurrent();
				JapeSession.SessionHandle hnd = null;

				try {
					hnd = JapeSession.open();
					// setCanTimeout(false) keeps this long-lived worker session from being timed
					// out.
					hnd.setCanTimeout(false);
					// The worker builds its own authentication from fixed values and makes it
					// current before JapeContext.setup, instead of using the calling request's
					// identity.
					AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE,
							BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
					authInfo.makeCurrent();
					JapeContext.setup(authInfo);

					AtualizadorParcelaHelper atualizadorHelper = new AtualizadorParcelaHelper(nroReajuste);
					atualizadorHelper.efetivarReajuste();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					JapeSession.close(hnd);
				}
			}
		});

		// Registering before start lets pararTarefa find the task as soon as it is running.
		AtualizadorParcelaHelper.getTasks().add(task);
		task.start();

	}

	public void pararTarefa(ServiceContext ctx) throws Exception {

		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		final BigDecimal nroReajuste = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reajuste");
		JapeSession.SessionHandle hnd = null;

		// Iterates under the collection's lock and removes through the iterator, so removal inside
		// the loop is allowed. Every task whose name matches, ignoring case, is stopped and
		// dropped.
		synchronized (AtualizadorParcelaHelper.getTasks()) {
			for (Iterator<Task> taskIterator = AtualizadorParcelaHelper.getTasks().iterator(); taskIterator.hasNext();) {
				Task task = taskIterator.next();
				if (task.getName().equalsIgnoreCase("REAJUSTE:" + nroReajuste)) {
					task.stop();
					taskIterator.remove();
				}
			}
		}

		try {
			hnd = JapeSession.open();

			// The cancel note is written in its own transaction even when no running task matched,
			// and it carries the current user's ID and name.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
					EntityFacadeW dwf = EntityFacadeW.newDWF();
					WrapperVO reajusteVO = dwf.findEntityByPrimaryKey("TimReajuste", nroReajuste);
					reajusteVO.setProperty("RETDETALHES",
							"Pedido de cancelamento feito pelo usuário:" + authInfo.getUserID() + "="
									+ authInfo.getName());

					reajusteVO.persist();
				}
			});
		} finally {

			JapeSession.close(hnd);
		}

	}

	public void cancelarReajuste(ServiceContext ctx) throws Exception {

		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		final BigDecimal nroReajuste = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reajuste");

		final Task task = new Task("REAJUSTE:" + nroReajuste);
		task.setRun(new Runnable() {

			@Override
			public void run() {
				task.makeCurrent();
				JapeSession.SessionHandle hnd = null;

				try {
					hnd = JapeSession.open();
					hnd.setCanTimeout(false);
					AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE,
							BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
					authInfo.makeCurrent();
					JapeContext.setup(authInfo);

					AtualizadorParcelaHelper atualizadorHelper = new AtualizadorParcelaHelper(nroReajuste);
					atualizadorHelper.cancelarReajuste();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					JapeSession.close(hnd);

				}
			}
		});

		AtualizadorParcelaHelper.getTasks().add(task);
		task.start();
	}

	public void cancelarReajustePorContrato(ServiceContext ctx) throws Exception {

		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		final BigDecimal nroReajuste = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reajuste");

		final List<BigDecimal> contratos = new LinkedList<>();

		// The content is a comma-separated list of integers: "12,15" gives contracts 12 and 15. A
		// non-numeric entry throws NumberFormatException before any task is created.
		String ltvCodigos = XMLUtils.getRequiredContentAsString(params);

		for (String ltvCodigo : Arrays.asList(ltvCodigos.split(",")))
			contratos.add(BigDecimal.valueOf(Integer.parseInt(ltvCodigo)));

		final Task task = new Task("REAJUSTE:" + nroReajuste);
		task.setRun(new Runnable() {

			@Override
			public void run() {
				task.makeCurrent();
				JapeSession.SessionHandle hnd = null;

				try {
					hnd = JapeSession.open();
					hnd.setCanTimeout(false);
					AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE,
							BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
					authInfo.makeCurrent();
					JapeContext.setup(authInfo);

					AtualizadorParcelaHelper atualizadorHelper = new AtualizadorParcelaHelper(nroReajuste);
					atualizadorHelper.cancelarReajuste(contratos);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					JapeSession.close(hnd);
				}
			}
		});
		AtualizadorParcelaHelper.getTasks().add(task);
		task.start();
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	/**
	 * Keeps the container's context, which throwExceptionRollingBack passes on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * These lifecycle callbacks do nothing; the bean holds no state besides the context.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
