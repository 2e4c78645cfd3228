/*
 * Scheduled job that renews rental contracts for the current month. getScheduleConfig gives the
 * schedule from a system parameter. On each run, onSchedule makes a fixed identity current, opens
 * a low-priority session without timeout and, when ScheduleStatus is active, runs
 * renovarContratos. That method reuses an open renewal for the month or creates one, links the
 * contracts and carries it out. Errors are printed and not rethrown, and the identity and session
 * are released in every case.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.aluguel.renovacao.RenovadorHelper;
import br.com.meldaria.timimob.model.bo.ScheduleStatus;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Job para automatizar a renovação dos contratos de locação com término de negociação no mês corrente.
 */
public class TimRenovacaoJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public String getScheduleConfig() throws Exception {
		// The schedule configuration is the string form of the parameter's value.
		return MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timagerenov").toString();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, ctx);
	}

	public void onSchedule() throws Exception {
		// A fixed identity is made current for this thread so entity operations have a user. The
		// finally block unregisters it.
		AuthenticationInfo ai = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,
				new Integer(Integer.MAX_VALUE));
		ai.makeCurrent();

		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The session cannot time out and runs at low priority, so a long run is not
			// interrupted and yields to other work.
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			JapeContext.setup(ai);

			// When the schedule status is inactive, the run opens and closes the session without
			// doing anything.
			if (ScheduleStatus.isActive()) {
				renovarContratos(hnd);
			}

		} catch (final Throwable exc) {
			// Any Throwable is only printed, so onSchedule returns normally to the scheduler even
			// when the renewal fails.
			exc.printStackTrace();

		} finally {
			AuthenticationInfo.unregistry();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Efetiva a renovação do mês corrente: a que estiver em cadastro ou efetivada parcialmente, ou uma nova,
	 * com os contratos que necessitam renovar vinculados.
	 */
	private void renovarContratos(SessionHandle hnd) throws Exception {
		final EntityFacadeW dwf = EntityFacadeW.newDWF();
		// The month start is the base date: a moment on the 17th becomes the 1st of the same month
		// at 00:00.
		Timestamp mesBase = TimTimeUtils.truncMonth(TimeUtils.getNow());

		// Matches renewals whose base date falls in the current month and whose stage is "CA" or
		// "EP".
		Collection<WrapperVO> renovacoesColl = dwf.findByFinder("TimRenovacao",
				"TimTruncMonth(this.RCTDTBASE) = ? AND this.RCTESTAGIO IN ('CA','EP')", mesBase);

		if (renovacoesColl.isEmpty()) {
			DynamicVO novaVO = dwf.newVO("TimRenovacao");
			novaVO.setProperty("RCTDTBASE", mesBase);
			novaVO.setProperty("RCTESTAGIO", "CA");
			// The renewal is created before any contracts are linked, so RenovadorHelper can be
			// built with its RCTCODIGO.
			final WrapperVO renovacaoVO = dwf.createEntityInNewTran("TimRenovacao", novaVO);

			RenovadorHelper renHelper = new RenovadorHelper(renovacaoVO.asBigDecimal("RCTCODIGO"));
			// When no contract was linked, the new renewal is removed inside a transaction and the
			// run ends, leaving no empty renewal for the month.
			if (renHelper.vincularContratos() == 0) {
				// nenhum contrato a renovar neste mês
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						renovacaoVO.remove();
					}
				});
				return;
			}
			renHelper.efetivar();

		} else {
			// When several renewals match, the first one returned by the finder's collection is
			// carried out.
			RenovadorHelper renHelper = new RenovadorHelper(renovacoesColl.iterator().next().asBigDecimal("RCTCODIGO"));
			renHelper.efetivar();
		}
	}

}
