/*
 * Exposes three service operations on MFD records and their installments, each running inside a
 * JapeSession opened in try and closed in finally. alterarVencimento moves a list of installments
 * to a new due date, gerarMFD builds installment maps and passes them to MFDHelper, and removerMFD
 * deletes an MFD. Generic failures are printed and passed with the container-set SessionContext to
 * SPBeanUtils. An MFDRemoverException instead marks the transaction for rollback and reports the
 * blocking installments in the response.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timloteamento.model.mfd.DadosGeracao;
import br.com.meldaria.timloteamento.model.mfd.MFDHelper;
import br.com.meldaria.timloteamento.model.mfd.MFDRemoverException;
import br.com.meldaria.timloteamento.model.parcelaslote.AlteraVencimentoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimMFDSPBean implements SessionBean {

   
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by setSessionContext; both throwExceptionRollingBack and the removerMFD handler use it.
	 */
	protected SessionContext context;

    public TimMFDSPBean() {
    }

    public void alterarVencimento(ServiceContext ctx) throws java.lang.Exception {
        Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
        Timestamp dtVenc = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtvenc");
        // The list is split on commas with any surrounding spaces, so "10, 11 ,12" gives 10, 11
        // and 12; space before the first number or after the last stays in the token and fails the
        // BigDecimal parse.
        String[] nuFins = XMLUtils.getRequiredAttributeAsString(params, "nufins").split("\\s*\\,\\s*");
        JapeSession.SessionHandle hnd = null;
        try {
        	hnd = JapeSession.open();
            // One helper, built once with the current date and the new due date, is reused for
            // every id.
            AlteraVencimentoHelper alteraVencHelper = new AlteraVencimentoHelper(TimTimeUtils.getNowDate(), dtVenc);
            for(int i=0; i < nuFins.length; i++) {
                // Ids are changed in list order; a bad or failing id stops the loop and goes to
                // the rollback path.
                alteraVencHelper.alterar(new BigDecimal(nuFins[i]));
            }
        } catch (Exception exc) {
        	exc.printStackTrace();
        	throwExceptionRollingBack(exc);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void gerarMFD(ServiceContext ctx) throws java.lang.Exception {
        
        // The installments are validated before the session opens, so these errors propagate
        // directly and skip throwExceptionRollingBack.
        DadosGeracao dados = new DadosGeracao();

        Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
        dados.setNuMFD(XMLUtils.getRequiredAttributeAsBigDecimal(params, "mfd"));
        Element parcelasElem = XMLUtils.getRequiredChild(params, "parcelas");
        Collection<Map<String, Object>> parcelas = new ArrayList<>();
        Element parcela;
        Map<String, Object> item = null;
        for (Object obj : parcelasElem.getChildren("parcela")) {
            parcela = (Element) obj;
            item = new HashMap<>();
            // Each parcela needs both DTVENC and VLRDESDOB; the map keys are the names MFDHelper
            // receives through DadosGeracao.
            item.put("DTVENC", XMLUtils.getRequiredAttributeAsTimestamp(parcela, "DTVENC"));
            item.put("VLRDESDOB", XMLUtils.getRequiredAttributeAsBigDecimal(parcela, "VLRDESDOB"));
            parcelas.add(item);
        }
        // No parcela children means no installments; a registered MGEModelException is thrown
        // instead of calling the helper.
        if(parcelas.isEmpty()) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01474",
				new MGEModelException("É obrigatório informar pelo menos uma parcela"));
        }
        dados.setParcelas(parcelas);
        
        JapeSession.SessionHandle hnd = null;
        try {
        	hnd = JapeSession.open();
            MFDHelper mfdHelper = new MFDHelper(dados);
            BigDecimal nuNota = mfdHelper.gerarMFD();
            // On success, the response carries the nuNota returned by gerarMFD.
            ctx.getBodyElement().setAttribute("nuNota", nuNota.toString());
        } catch (Exception exc) {
        	exc.printStackTrace();
        	throwExceptionRollingBack(exc);
        } finally {
        	JapeSession.close(hnd);
        }
    }

    public void removerMFD(ServiceContext ctx) throws java.lang.Exception {
        Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
        BigDecimal mfd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "mfd");
        JapeSession.SessionHandle hnd = null;
        try {
        	hnd = JapeSession.open();
            MFDHelper.removerMFD(mfd);
        } catch (MFDRemoverException exc) {
        	context.setRollbackOnly();
            String dhBaixa;
            Element parcela;
            Element parcelas = new Element("parcelas");
            parcelas.setAttribute("message", exc.getMessage());
            for (Map<String, Object> row : exc.getParcelas()) {
                parcela = new Element("parcela");
                parcela.setAttribute("NUFIN", String.valueOf(row.get("NUFIN")));
                // A missing DHBAIXA is sent as the text "null"; NUFIN and NOSSONUM go through
                // String.valueOf, so a missing value there also becomes "null".
                dhBaixa = "null";
                if(row.get("DHBAIXA") != null) {
                    dhBaixa = TimeUtils.formataDDMMYYYY(row.get("DHBAIXA"));
                }
                parcela.setAttribute("DHBAIXA", dhBaixa);
                parcela.setAttribute("NOSSONUM", String.valueOf(row.get("NOSSONUM")));
                parcelas.addContent(parcela);
            }
            // The parcelas element carries the exception message plus one parcela for each row the
            // exception returned.
            ctx.getBodyElement().addContent(parcelas);
        } catch (Exception exc) {
        	exc.printStackTrace();
        	throwExceptionRollingBack(exc);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    protected void setupContext(ServiceContext ctx) throws Exception {
        SPBeanUtils.setupContext(ctx);
    }

    /**
     * Hands the exception and the stored context to SPBeanUtils, which throws it as
     * MGEModelException.
     */
    protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        SPBeanUtils.throwExceptionRollingBack(e, context);
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }
    
}
