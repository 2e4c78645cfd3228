/*
 * Runs a scheduled batch that finds overdue financial records tied to a rental contract, stamps
 * each with the current time and a configured lawyer name, and moves the linked rental or
 * negotiation stage forward. onSchedule sets up an authenticated session and calls
 * processarTitulos only when ScheduleStatus reports active. processarTitulos reads its parameters,
 * checks that the configured operation type exists, and queries the candidate keys. It then
 * updates each record in its own transaction. A session property is TRUE while the loop runs and
 * is reset to FALSE by onSchedule's finally block.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TimEnviarTitulosJuridicoJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	private SessionContext ctx;
	
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	/**
	 * Gives the scheduler its timing configuration as the text form of a system parameter.
	 */
	public String getScheduleConfig() throws Exception {
		return MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timagefindejur").toString();
	}
	
	public void onSchedule() throws Exception, MGEModelException {
		JapeSession.SessionHandle hnd = null;
		// The authentication is made current before the session opens, so all later lookups and
		// saves run under this user.
		AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
		authInfo.makeCurrent();
		try {
			hnd = JapeSession.open();
			// The loop can be long, so the session is kept from timing out and runs at low
			// priority.
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			JapeContext.setup(authInfo);
			// When the status check is false, the session is still opened and closed but no record
			// is touched.
			if (ScheduleStatus.isActive()){
				processarTitulos(hnd);
			}
		}catch (Throwable exc) {
			exc.printStackTrace();
			return;
		} finally {
			// The cleanup runs after success and failure alike, which keeps the job flag from
			// staying TRUE after an aborted run.
			AuthenticationInfo.unregistry();
			JapeSession.putProperty("tim.job.envio.juridico", Boolean.FALSE);
			JapeSession.close(hnd);
		}
	}

	private void processarTitulos(JapeSession.SessionHandle hnd) throws Exception {
		// Taken once, so every record updated in one run gets the same TIMDATADEJUR value.
		Timestamp dtAgora        = new Timestamp(System.currentTimeMillis());
		EntityFacade dwfFacade   = EntityFacadeFactoryW.newEntityFacade();
		
		// qtdDiasDejur fills the single placeholder in the query, the number of days subtracted
		// from SYSDATE.
		BigDecimal qtdDiasDejur  = (BigDecimal) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timqtddiasdejur");
		BigDecimal codTipOper    = (BigDecimal) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timtopgeralug");
		Boolean    enviaExtJur   = (Boolean) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timjobjurlocext");
		
		Collection<DynamicVO> topList = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{ codTipOper})
		);
		// An empty lookup registers the error and throws before any record is changed.
		if (topList.isEmpty()) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01548", new MGEModelException("A TOP (" + codTipOper + ") vinculada ao parâmetro TIMTOPGERALUG não existe."));
		
		// The query selects keys of rows with a rental contract, origin 'AL', PROVISAO 'N', no
		// TIMDHBAIXA, a due date on or after 2014, and TIMDATADEJUR empty or before 1950. For
		// example, with 30 days a row due 40 days ago qualifies and one due 20 days ago does not.
		// Because the job fills TIMDATADEJUR, a processed row is not selected again.
		StringBuilder whereBuf = new StringBuilder();
		whereBuf.append(" SELECT NUFIN ");
		whereBuf.append(" FROM TGFFIN this ");
		whereBuf.append(" WHERE this.RECDESP = 1 ");
		whereBuf.append(" AND this.TIMCONTRATOLOC IS NOT NULL ");
		whereBuf.append(" AND this.TIMORIGEM = 'AL' ");
		whereBuf.append(" AND this.PROVISAO = 'N' ");
		whereBuf.append(" AND this.TIMDHBAIXA IS NULL ");
		whereBuf.append(" AND (this.TIMDATADEJUR IS NULL OR this.TIMDATADEJUR < TimToDate('01/01/1950')) ");
		whereBuf.append(" AND this.DTVENC <= (SYSDATE - ?) AND this.DTVENC >= TimToDate('01/01/2014') ");
		// When the parameter is false, rows whose contract is in stage ED or EX are excluded.
		if (!enviaExtJur) {
			whereBuf.append(" AND TIMCONTRATOLOC NOT IN ( SELECT LOCCODIGO FROM TIMLOC WHERE LOCESTAGIO IN ('ED','EX')) ");
		}
		List<BigDecimal> rows = Query.findList(whereBuf.toString(), new Object[]{ qtdDiasDejur });
		
		String nomeAdvogado = MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timnomeadvog").toString();
		
		JapeSession.putProperty("tim.job.envio.juridico", Boolean.TRUE);
		// Each key gets its own transaction: a failure is printed, only that record is rolled
		// back, and the loop goes on with the next key.
		for (final BigDecimal nufin : rows) {
			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", nufin);
						DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
						finVO.setProperty("TIMDATADEJUR", dtAgora);
						finVO.setProperty("TIMNOMEADVOGADO", nomeAdvogado);
						finEntity.setValueObject((EntityVO) finVO);

						
						// Both values are read from the record just loaded, not from the query.
						BigDecimal locCodigo = (BigDecimal) finVO.asBigDecimal("TIMCONTRATOLOC");
						BigDecimal timNegociacao = (BigDecimal) finVO.asBigDecimal("TIMNEGOCIACAO");
						if (locCodigo != null) {
							PersistentLocalEntity loc = dwfFacade.findEntityByPrimaryKey("TimLocacao", locCodigo);
							DynamicVO locVO = (DynamicVO) loc.getValueObject();
							
							//Não enviar aluguel para geração de boleto
							locVO.setProperty("LOCSEMBOLETO", "S");
	                        locVO.setProperty("LOCMOTIVOBLOQUEIO", "Aluguel enviado para DEJUR pelas rotinas de verificações automáticas do sistema.");
	                        
							// The rental stage changes only when there is no negotiation: EX
							// becomes ED, EF becomes JU, and any other stage stays. The boleto
							// flag and reason are set either way.
							if (timNegociacao == null) {
								String estagioAnterior = locVO.asString("LOCESTAGIO");
								if ("EX".equals(estagioAnterior)) {
									locVO.setProperty("LOCESTAGIO", "ED");
								} else if ("EF".equals(estagioAnterior)) {
									locVO.setProperty("LOCESTAGIO", "JU");
								}
							}
							loc.setValueObject((EntityVO) locVO);
							
							if (timNegociacao != null) {
								// The negotiation key is the pair of contract code and negotiation
								// number, in that order. Its LCRESTAGIO follows the same EX to ED
								// and EF to JU mapping.
								PersistentLocalEntity negociacao = dwfFacade.findEntityByPrimaryKey("TimNegociacao", new Object[] { locCodigo, timNegociacao });
								DynamicVO negociacaoVO = (DynamicVO) negociacao.getValueObject();
								
								String estagioAnterior = negociacaoVO.asString("LCRESTAGIO");
								if ("EX".equals(estagioAnterior)) {
									negociacaoVO.setProperty("LCRESTAGIO", "ED");
								} else if ("EF".equals(estagioAnterior)) {
									negociacaoVO.setProperty("LCRESTAGIO", "JU");
								}
								negociacao.setValueObject((EntityVO) negociacaoVO);
							}
							
						}
					}
				});
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}
	}
	
	/**
	 * The stored context is what throwExceptionRollingBack passes on, so that method needs this
	 * call first.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, this.ctx);
	}

}
