/*
 * Scheduled job that maintains TimImovelFilaChaves entries. onSchedule makes a fixed "SUP"
 * authentication current, opens a low-priority session that cannot time out and, if ScheduleStatus
 * is active, calls processarChaves. That method runs two separate transactions, each limited to
 * the configured batch size. First, if the auto-remove parameter is on, entries whose FILDHENT
 * plus the configured hours lies in the past leave the queue; then entries whose FILDHEXPIRACAO
 * has passed are moved to the end. A failure in one transaction is printed and does not stop the
 * other, and errors inside the session are printed rather than thrown.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.bo.ScheduleStatus;
import br.com.meldaria.timimob.model.chaves.ImovelChavesHelper;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Job para automatizar processo de chaves.
 */
public class TimChavesJobBean implements SessionBean
{

    // ============== Constantes da Classe ==============
    private static final long serialVersionUID = 1L;

    // ============== Atributos da Classe ==============
    private SessionContext ctx;

    // ============== Métodos do Meldaria ==============
    @Override
    public void ejbActivate() throws EJBException, RemoteException
    {
        // ignore
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException
    {
        // ignore
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException
    {
        // ignore
    }

    // ============== Métodos da Classe ==============
    public String getScheduleConfig() throws Exception
    {
        // Returns the mge.tim parameter timaltreserjobp as text, and the job's local interface
        // exposes it alongside onSchedule.
        return MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timaltreserjobp").toString();
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        // Kept for throwExceptionRollingBack; onSchedule prints its errors instead of using it.
        this.ctx = ctx;
    }

    protected void throwExceptionRollingBack(Throwable e) throws MGEModelException
    {
        SPBeanUtils.throwExceptionRollingBack(e, ctx);
    }

    public void onSchedule() throws Exception
    {
        // The job runs as a fixed "SUP" user with both BigDecimal fields at zero and
        // Integer.MAX_VALUE. It is made current before the session opens and is passed to
        // JapeContext.setup below.
        AuthenticationInfo ai = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,
                                                       new Integer(Integer.MAX_VALUE));
        ai.makeCurrent();

        SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            // No timeout and low priority, so a long batch is not cut off and yields to other
            // work.
            hnd.setCanTimeout(false);
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

            JapeContext.setup(ai);

            // When ScheduleStatus is inactive, the session is opened and closed without any work.
            if (ScheduleStatus.isActive())
            {
                processarChaves(hnd);
            }

        }
        catch (final Throwable exc)
        {
            // loga a causa especificamente
            exc.printStackTrace();
        }
        finally
        {
            JapeSession.close(hnd);
        }

    }

    private void processarChaves(final SessionHandle hnd) throws Exception
    {
        // dwf, helper and qtdeRegistrosJob are captured by both transaction blocks, so they are
        // read once per run.
        final EntityFacadeW dwf = EntityFacadeW.newDWF();
        final ImovelChavesHelper helper = new ImovelChavesHelper();
        // The batch size caps each transaction separately through setMaxResults: with 50, up to 50
        // entries are removed and up to 50 more are moved in one run.
        final BigDecimal qtdeRegistrosJob =
                        MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timqtdregvezchv");

        // When this required boolean is false, only the expiry-based transaction below runs.
        boolean autoExcluir =
                        MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timaltreserjob");
        if (autoExcluir)
        {
            try
            {
                hnd.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        // horas is divided by 24.0 in the finder so that it is added as a fraction
                        // of a day. Example: with 48, an entry whose FILDHENT is 10:00 qualifies
                        // once the current time passes 10:00 two days later.
                        BigDecimal horas = MGEParameters.requiredAsBigDecimal("mge.tim",
                                                                              "br.com.meldaria.timimob.parametro.timhorexprreser");
                        FinderWrapper finder =
                                        new FinderWrapper("TimImovelFilaChaves",
                                                          "(FILDHENT + ?/24.0) < ?");
                        finder.setFinderArguments(new Object[] { horas, new Timestamp(System.currentTimeMillis()) });
                        finder.setMaxResults(qtdeRegistrosJob.intValue());
                        Collection<WrapperVO> excluirColl = dwf.findByFinder(finder);

                        for (WrapperVO itemFila : excluirColl)
                        {
                            BigDecimal imvCod = itemFila.asBigDecimal("FILIMOVEL");
                            BigDecimal facCod = itemFila.asBigDecimal("FILFAC");
                            // sairDaFila takes facCod first and imvCod second.
                            helper.sairDaFila(facCod, imvCod);
                        }

                    }
                });
            }
            catch (Exception e)
            {
                // The error is printed rather than rethrown, so the expiry transaction still runs
                // when removal fails.
                e.printStackTrace();
            }
        }

        try
        {
            hnd.execWithTX(new JapeSession.TXBlock()
            {
                @Override
                public void doWithTx() throws Exception
                {

                    // Selects entries whose FILDHEXPIRACAO is earlier than the current time, using
                    // the same batch size.
                    FinderWrapper finder = new FinderWrapper("TimImovelFilaChaves", "FILDHEXPIRACAO < ?");
                    finder.setFinderArguments(new Object[] { new Timestamp(System.currentTimeMillis()) });
                    finder.setMaxResults(qtdeRegistrosJob.intValue());
                    Collection<WrapperVO> despriorizarColl = dwf.findByFinder(finder);

                    for (WrapperVO itemFila : despriorizarColl)
                    {
                        BigDecimal imvCod = itemFila.asBigDecimal("FILIMOVEL");
                        BigDecimal facCod = itemFila.asBigDecimal("FILFAC");
                        // irParaFimFila uses the same facCod, imvCod argument order as sairDaFila.
                        helper.irParaFimFila(facCod, imvCod);
                    }

                }
            });
        }
        catch (Exception e)
        {
            // Swallowed like the first block, so processarChaves throws only for failures outside
            // the two transaction blocks, such as reading the required parameters.
            e.printStackTrace();
        }

    }


}
