/*
 * Scheduled job that generates rent transfers for each pending financial record and stores every
 * failure as a log row. onSchedule runs gerarRepasses, which registers a SUP system authentication
 * and a ServiceContext for the thread. It then opens a low-priority Jape session that cannot time
 * out and, when ScheduleStatus is active, hands off to processarRepasses. Each pending NUFIN gets
 * its own transaction, so one failure does not undo the others, and failures go to gerarLog, which
 * writes a TimRepassePendente entry in a separate session.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.aluguel.RepassesAluguelHelper;
import br.com.meldaria.timimob.model.bo.ScheduleStatus;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.StackWriter;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TimGerarRepassesJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Field names of the TimRepassePendente entity that gerarLog fills.
	 */
	private static final String NUFIN = "NUFIN";
	private static final String DHERRO = "DHERRO";
	private static final String MESSAGE = "MESSAGE";
	private static final String STACKTRACE = "STACKTRACE";

	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public String getScheduleConfig() throws Exception {
		return MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timagegerrep").toString();
	}

	public void onSchedule() throws Exception {
		gerarRepasses();
	}

	private void gerarRepasses() throws Exception {

		JapeSession.SessionHandle hnd = null;

		AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
		// Authentication and context are made current before the try, so the finally block that
		// unregisters them only guards the work that follows.
		authInfo.makeCurrent();

		ServiceContext sctx = new ServiceContext(null);

		sctx.setAutentication(authInfo);
		sctx.makeCurrent();

		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			JapeContext.setup(authInfo);

			if (ScheduleStatus.isActive()) {

				processarRepasses(hnd, sctx);

			}

		} catch (Throwable exc) {

			// The failure is printed and swallowed; returning here still runs the finally cleanup.
			exc.printStackTrace();
			return;

		} finally {

			sctx.unregistry();
			AuthenticationInfo.unregistry();
			JapeSession.close(hnd);

		}

	}

	/**
	 * Loads the pending NUFIN list, fetches each record's Financeiro entity and generates its
	 * transfer in a separate execWithTX transaction. An exception for one record is logged under
	 * its NUFIN and the loop continues: with 5 pending records where the 3rd fails, records 1, 2,
	 * 4 and 5 are still attempted and one log row is written.
	 */
	private void processarRepasses(JapeSession.SessionHandle hnd, final ServiceContext sctx) throws Exception {
		
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

		List<BigDecimal> pendentesRepasse = RepassesAluguelHelper.findPendentesRepasse();

		for (BigDecimal nufin : pendentesRepasse) {

			// The record is loaded outside the transaction; the anonymous block below captures it,
			// which requires it to be effectively final.
			DynamicVO aluguelRepasseEntity = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nufin);

			try {

				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						RepassesAluguelHelper repasseAluguelHelper = new RepassesAluguelHelper();
						repasseAluguelHelper.gerar(aluguelRepasseEntity, sctx);
					}
				});

			} catch (Exception e) {
				gerarLog(e, nufin);
			}

		}

	}

	/**
	 * Writes one TimRepassePendente row for the given NUFIN with the error time, message and stack
	 * trace, using a session and transaction of its own. A failure inside the try is only printed,
	 * so logging does not stop the caller's loop.
	 */
	private void gerarLog(Exception exc, BigDecimal nufin) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			final DynamicVO repasse = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TimRepassePendente");

			repasse.setProperty(NUFIN, nufin);
			repasse.setProperty(DHERRO, new Timestamp(System.currentTimeMillis()));
			repasse.setProperty(MESSAGE, exc.getLocalizedMessage());

			StackWriter stackWriter = new StackWriter();
			PrintWriter printWriter = new PrintWriter(stackWriter);
			exc.printStackTrace(printWriter);

			// The printed stack trace is stored as a character array, and a null text is turned
			// into an empty one first.
			repasse.setProperty(STACKTRACE, StringUtils.getNullAsEmpty(stackWriter.toString()).toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("TimRepassePendente", (EntityVO) repasse);
				}
			});

		} catch (Exception ex) {

			ex.printStackTrace();
			return;

		} finally {

			JapeSession.close(hnd);

		}

	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {

		this.ctx = ctx;

	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {

		SPBeanUtils.throwExceptionRollingBack(e, ctx);

	}
	
}
