/*
 * Exposes rent-adjustment operations as session-bean service methods that take their input from
 * the request body's "params" element and write their results into the response body. Each method
 * opens a session and closes it in a finally block, so the session is released on failure too. In
 * between it either calls ReajustadorAlugueisHelper or, in individualizar, a stored procedure.
 * getMesesFazerReajuste takes no input. The others act on the adjustment number in the "reajuste"
 * attribute, and individualizar also needs a "contrato" attribute. Between calls the bean keeps
 * only the container's session context, which the rollback helper uses.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.aluguel.reajuste.ReajustadorAlugueisHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimReajusteLocacaoSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;
    /**
     * Set by setSessionContext and handed to SPBeanUtils by throwExceptionRollingBack; it stays
     * null until the container has called setSessionContext.
     */
    protected SessionContext context;

    /**
     * Builds one <mes> child in the response body for each timestamp the helper returns, with the
     * text formatted as day, month and year; an empty collection leaves the body without children.
     */
    public void getMesesFazerReajuste(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // Turns off the timeout on this session so it is not cut short while the helper works.
            hnd.setCanTimeout(false);
            Collection<Timestamp> meses = ReajustadorAlugueisHelper.getMesesFazerReajuste();
            Element mesEl = null;
            for(Timestamp mes : meses) {
                mesEl = new Element("mes");
                mesEl.setText( TimeUtils.formataDDMMYYYY(mes) );
                ctx.getBodyElement().addContent(mesEl);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void vincularContratos(ServiceContext ctx) throws Exception {
        // The parameters are read before any session is opened, so if this lookup fails there is
        // no handle to close.
        Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
        BigDecimal nroReajuste = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reajuste");
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            // A new helper is built on each request from the adjustment number, so the bean holds
            // no adjustment state between calls.
            ReajustadorAlugueisHelper atualizadorHelper = new ReajustadorAlugueisHelper(nroReajuste);
            atualizadorHelper.vincularContratos();
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void efetivarReajuste(ServiceContext ctx) throws Exception {
        Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
        BigDecimal nroReajuste = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reajuste");
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            ReajustadorAlugueisHelper atualizadorHelper = new ReajustadorAlugueisHelper(nroReajuste);
            atualizadorHelper.efetivarReajuste();
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void cancelarReajuste(ServiceContext ctx) throws Exception {
        Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
        BigDecimal nroReajuste = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reajuste");
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            ReajustadorAlugueisHelper atualizadorHelper = new ReajustadorAlugueisHelper(nroReajuste);
            atualizadorHelper.cancelarReajuste();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Runs the stored procedure with the contract and the adjustment number and returns its
     * integer output as the "nro" attribute of the response body.
     */
    public void individualizar(ServiceContext ctx) throws Exception {
        Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
        BigDecimal nroReajuste = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reajuste");
        BigDecimal nroContrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        CallableStatement cstm = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
            jdbc = dwf.getJdbcWrapper();
            // The JDBC session opened here is closed in the finally block through
            // JdbcWrapper.closeSession.
            jdbc.openSession();
            cstm = jdbc.getConnection().prepareCall("{CALL STP_TIM_DESVINCREAJUSTE(?,?,?)}");
            // The contract is bound to placeholder 1 and the adjustment to placeholder 2, so
            // swapping them would pass the values to the procedure in the wrong order.
            cstm.setBigDecimal(1, nroContrato);
            cstm.setBigDecimal(2, nroReajuste);
            // The third parameter must be registered as an INTEGER output before execute, or
            // getInt(3) cannot read it afterwards.
            cstm.registerOutParameter(3, java.sql.Types.INTEGER);
            cstm.execute();
            ctx.getBodyElement().setAttribute("nro", String.valueOf( cstm.getInt(3) ));
        } catch (Exception e) {
            e.printStackTrace();
            throwExceptionRollingBack(e);
        } finally {
            // The null check covers failures that happen before prepareCall. The statement is
            // closed first, then the session handle, then the JDBC session.
            if(cstm != null) {
                cstm.close();
            }
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    protected void setupContext(ServiceContext ctx) throws Exception {
        SPBeanUtils.setupContext(ctx);
    }

    /**
     * Passes the failure and the container context to SPBeanUtils, which throws an
     * MGEModelException.
     */
    protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        SPBeanUtils.throwExceptionRollingBack(e, context);
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * The lifecycle hooks are empty because the bean holds no resources between calls; each method
     * opens and closes its own session.
     */
    public void ejbActivate() throws EJBException, RemoteException {}

    public void ejbPassivate() throws EJBException, RemoteException {}

    public void ejbRemove() throws EJBException, RemoteException {}

}
