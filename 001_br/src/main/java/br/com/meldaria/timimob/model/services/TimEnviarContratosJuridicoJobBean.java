/*
 * Runs a scheduled job that moves qualifying contracts to stage ED and clears their LOCENVIAJUR
 * flag. onSchedule registers a fixed authentication, opens a long low-priority session and, when
 * ScheduleStatus reports the schedule active, calls processarContratos. That method reads three
 * parameters from the mge.tim group, selects contract codes with native SQL and updates each in
 * its own transaction, with the session property tim.job.envio.juridico set to TRUE while it runs;
 * onSchedule resets it to FALSE afterwards.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.bo.ScheduleStatus;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TimEnviarContratosJuridicoJobBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	private SessionContext ctx;

	public TimEnviarContratosJuridicoJobBean() {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Returns the timfqenvcontjur parameter as text, serving as this job's schedule configuration.
	 */
	public String getScheduleConfig() throws Exception {
		return MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timfqenvcontjur")
				.toString();
	}

	public void onSchedule() throws Exception, MGEModelException {
		// The authentication is made current before the session opens and unregistered in finally,
		// so the run's reads and writes happen under it and it does not stay attached after the
		// run.
		AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,
				new Integer(Integer.MAX_VALUE));

		authInfo.makeCurrent();

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// With timeout disabled the session is not cut off however many contracts the loop
			// updates, and the low priority level applies to all of that work.
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			JapeContext.setup(authInfo);
			// If the schedule is inactive the run does nothing, yet finally still resets the
			// property and closes the session.
			if (ScheduleStatus.isActive())
				processarContratos(hnd);
		} catch (Throwable exc) {
			// Every Throwable is caught and printed here, so a failing run never propagates out of
			// onSchedule.
			exc.printStackTrace();
		} finally {
			AuthenticationInfo.unregistry();
			// The flag set in processarContratos is cleared here instead of in that method, so it
			// returns to FALSE even when a parameter read, the query or the status check throws.
			JapeSession.putProperty("tim.job.envio.juridico", Boolean.FALSE);
			JapeSession.close(hnd);
		}
	}

	private void processarContratos(final JapeSession.SessionHandle hnd) throws Exception {
		Boolean execJob = (Boolean) MGECoreParameter.getParameter("mge.tim",
				"br.com.meldaria.timimob.parametro.timenvcontjur");

		// When timenvcontjur is false the method returns before the flag is set or any query runs.
		if (!execJob.booleanValue())
			return;

		// Day count bound to the query's single placeholder.
		final BigDecimal qtdDiasDejur = (BigDecimal) MGECoreParameter.getParameter("mge.tim",
				"br.com.meldaria.timimob.parametro.timqtdiasconjur");

		// Selects contracts in stage EX with LOCENVIAJUR = 'S' that still have a TGFFIN record of
		// origin FC with null DHBAIXA and whose closing date lies at least qtdDiasDejur days in
		// the past; with 30, a contract closed 45 days ago passes and one closed 10 days ago does
		// not.
		final StringBuilder whereBuf = new StringBuilder();
		whereBuf.append(" SELECT LOCCODIGO ");
		whereBuf.append(" FROM TIMLOC this ");
		whereBuf.append(" WHERE this.LOCESTAGIO = 'EX' ");
		whereBuf.append(" AND this.LOCENVIAJUR = 'S' ");
		whereBuf.append(" AND EXISTS(SELECT 1 FROM TGFFIN ");
		whereBuf.append(" \t\tWHERE TIMCONTRATOLOC = this.LOCCODIGO ");
		whereBuf.append("\t\t\tAND TIMORIGEM = 'FC' ");
		whereBuf.append("\t\t\tAND DHBAIXA IS NULL) ");
		whereBuf.append(" AND this.LOCDATAENCERRAMENTO <= SYSDATE - ? ");

		final EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		// Set TRUE before the query and the loop, so it holds TRUE during every update below.
		JapeSession.putProperty("tim.job.envio.juridico", Boolean.TRUE);
		final ResultSetVisitor rset = new ResultSetVisitor();
		final Query query = new Query(dwfFacade, whereBuf.toString(), qtdDiasDejur, rset);
		query.execute();
		// Each contract gets its own transaction; an exception on one is printed and skipped, the
		// remaining codes are still processed, and updates already committed stay in place.
		for (BigDecimal locCodigo : (List<BigDecimal>) rset.getList("LOCCODIGO")) {
			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						PersistentLocalEntity locEntity = dwfFacade.findEntityByPrimaryKey("TimLocacao", locCodigo);
						DynamicVO locaVO = (DynamicVO) locEntity.getValueObject();
						// Moving the contract to ED and setting LOCENVIAJUR to N keeps it out of
						// the next run's query; setValueObject writes the changed values back
						// together with the fixed block reason.
						locaVO.setProperty("LOCESTAGIO", "ED");
						locaVO.setProperty("LOCENVIAJUR", "N");
						locaVO.setProperty("LOCMOTIVOBLOQUEIO", "Contrato enviado para DEJUR pelas rotinas de verifica\u00e7\u00f5es autom\u00e1ticas do sistema.");
						locEntity.setValueObject((EntityVO) locaVO);
					}
				});
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the container context for throwExceptionRollingBack.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, ctx);
	}

}
