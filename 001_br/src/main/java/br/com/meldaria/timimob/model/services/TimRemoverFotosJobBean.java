/*
 * Scheduled job that removes the photos of properties whose latest DATABAIXA falls within a window
 * of days counted back from now. onSchedule makes a fixed authentication current and opens a
 * low-priority session with no timeout. If ScheduleStatus reports the job as active, it runs
 * processarFotos. processarFotos reads two day counts from parameters and queries the matching
 * property codes. It then calls FotosImovelHelper for each code in its own transaction block, so a
 * failure on one property does not stop the others. getScheduleConfig supplies the schedule
 * setting from a core parameter.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.bo.ScheduleStatus;
import br.com.meldaria.timimob.model.fotos.FotosImovelHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TimRemoverFotosJobBean implements SessionBean {
    private static final long serialVersionUID = 1L;
 
    /**
     * Context received in setSessionContext; throwExceptionRollingBack passes it to SPBeanUtils.
     */
    private SessionContext ctx;

    
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Returns the job's schedule setting, read from a core parameter and turned into text with
     * toString.
     */
    public String getScheduleConfig() throws Exception {
        return MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timjobexcfotoim" ).toString();
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        SPBeanUtils.throwExceptionRollingBack(e, ctx);
    }

    public void onSchedule() throws Exception {
        // The authentication is made current before the session opens, so both the session and
        // JapeContext.setup run under it.
        AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
        authInfo.makeCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            // Disables the timeout and lowers the priority so a long batch is not cut off and does
            // not compete with normal requests.
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            JapeContext.setup(authInfo);

            // When the status is inactive, the session is opened and closed with no work done.
            if( ScheduleStatus.isActive() ) {
                processarFotos(hnd);
            }

        }  catch (Throwable exc) {
            exc.printStackTrace();
        } finally{
            JapeSession.close(hnd);
        }
    }

    private void processarFotos(JapeSession.SessionHandle hnd) throws Exception {
        // Number of days to look back; a value of zero or less ends the job before any query runs.
        BigDecimal qtdeDiasJob = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timqtddiasbai");

        if(qtdeDiasJob.intValue() <= 0) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append( " SELECT  " );
        sql.append( "     A.ADMIMOVEL, " );
        sql.append( "     A.DATABAIXA " );
        sql.append( " FROM ( " );
        sql.append( "     SELECT  " );
        sql.append( "         A.ADMIMOVEL, " );
        sql.append( "         MAX(A.DATABAIXA) DATABAIXA " );
        sql.append( "     FROM ( " );
        sql.append( "         SELECT  " );
        sql.append( "             A.ADMNUCONTRATO,  " );
        sql.append( "             A.ADMIMOVEL,  " );
        // For each contract, takes the later of the two dates. When the dates are equal, the first
        // one is used.
        sql.append( "             CASE WHEN A.ADMDATADESOCUPADO >= A.ADMDATADESOCUPADOVENDA THEN A.ADMDATADESOCUPADO " );
        sql.append( "             ELSE A.ADMDATADESOCUPADOVENDA  " );
        sql.append( "             END DATABAIXA " );
        sql.append( "         FROM ( " );
        sql.append( "         	SELECT  " );
        sql.append( "                 A.ADMNUCONTRATO, " );
        sql.append( "                 A.ADMIMOVEL, " );
        sql.append( "                 A.ADMESTAGIO, " );
        // Null dates are replaced by a fixed fallback date, so the comparison above never meets a
        // null. A contract with both dates null gets the fallback date and is picked only if the
        // window reaches back that far.
        sql.append( "                 nullValue(A.ADMDATADESOCUPADO, TimToDate('01/01/1998')) ADMDATADESOCUPADO, " );
        sql.append( "                 nullValue(A.ADMDATADESOCUPADOVENDA, TimToDate('01/01/1998')) ADMDATADESOCUPADOVENDA " );
        sql.append( "         	FROM TIMADM A " );
        sql.append( "         ) A " );
        sql.append( "         INNER JOIN TIMIMV I ON I.IMVCODIGO = A.ADMIMOVEL " );
        sql.append( "         WHERE I.IMVESTAGIO = 'BA'  " );
        sql.append( "         AND A.ADMESTAGIO = 'B' " );
        // Drops any property that still has a contract in one of the listed stages.
        sql.append( "         AND NOT EXISTS ( " );
        sql.append( "             SELECT 1 " );
        sql.append( "             FROM TIMADM " );
        sql.append( "             WHERE ADMIMOVEL = A.ADMIMOVEL " );
        sql.append( "             AND ADMESTAGIO IN ('A','L','V') " );
        sql.append( "         ) " );
        sql.append( "     )A " );
        // Grouping by property keeps the latest date across all of its matching contracts.
        sql.append( "     GROUP BY A.ADMIMOVEL " );
        sql.append( " )A " );
        // BETWEEN includes both bounds, which are bound in order as dataExclusao and then
        // dataLimite.
        sql.append( " WHERE A.DATABAIXA BETWEEN ? and ? " );

        EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
        ResultSetVisitor rset = new ResultSetVisitor();
        BigDecimal qtdeDiasLimite = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timqtdaposbai");
        // Example: qtdeDiasJob=90 and qtdeDiasLimite=30 give dataExclusao = now minus 90 days and
        // dataLimite = now minus 60 days, a 30-day window. If qtdeDiasLimite is larger than
        // qtdeDiasJob, dataLimite lies in the future.
        Timestamp dataExclusao = TimTimeUtils.addDays(TimeUtils.getNow(), -qtdeDiasJob.intValue());
        Timestamp dataLimite = TimTimeUtils.addDays(dataExclusao, qtdeDiasLimite.intValue());
        
        Query query = new Query(dwfFacade, sql.toString(), new Object[] { dataExclusao, dataLimite }, rset );
        query.execute();

        // Reads the ADMIMOVEL column that the visitor collected from the result and treats its
        // values as BigDecimal property codes.
        for(final BigDecimal imvCodigo : (List<BigDecimal>) rset.getList("ADMIMOVEL") ) {
            try {
                // Each property gets its own transaction block. A failure is printed and the loop
                // moves on to the next code.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        FotosImovelHelper.removerFotosImvBaixado(imvCodigo);
                    }
                }
                );
            }catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
