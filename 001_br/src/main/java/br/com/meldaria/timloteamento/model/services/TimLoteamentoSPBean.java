/*
 * Exposes two remote service operations that read an XML params element and run inside a
 * JapeSession opened in try and closed in finally. gerarLotesBloco copies request attributes into
 * a GeracaoLotesHelper, generates lots and returns the helper's validation message.
 * imprimirRelatorio fills a Jasper report from a date range and a loteamento code, exports it to
 * PDF, stores it in the parent HTTP session under a generated key and returns that key. In both,
 * failures are printed and then handed to SPBeanUtils together with the SessionContext the
 * container set.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.timloteamento.model.lotes.GeracaoLotesHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;

public class TimLoteamentoSPBean implements SessionBean {

   
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by setSessionContext; throwExceptionRollingBack passes it to SPBeanUtils, so it must be
	 * set before any service method fails.
	 */
	protected SessionContext context;

    public TimLoteamentoSPBean() {
    }

    /**
     * Builds lots from one request: every attribute goes into the helper, the helper generates,
     * then validates, and the validation text is returned.
     */
    public void gerarLotesBloco(ServiceContext ctx) throws Exception {
        // All parameters are read before the session opens, so a missing params child or a missing
        // required attribute fails outside the try and bypasses the rollback path.
        Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
        BigDecimal area = XMLUtils.getAttributeAsBigDecimal(params, "LTEAREA");
        String medVariante = XMLUtils.getAttributeAsString(params, "LTEMEDVARIANTE");
        String medFundo = XMLUtils.getAttributeAsString(params, "LTEMEDFUNDO");
        String loteDir = XMLUtils.getAttributeAsString(params, "LOTEDIR");
        String medFrente = XMLUtils.getAttributeAsString(params, "LTEMEDFRENTE");

		String quadra = XMLUtils.getAttributeAsString(params, "LTEQUADRA");
        BigDecimal codEnd = XMLUtils.getAttributeAsBigDecimal(params, "LTECODEND");
        String situacao = XMLUtils.getAttributeAsString(params, "LTESITUACAO");
        String medChanfro = XMLUtils.getAttributeAsString(params, "LTEMEDCHANFRO");
        String medDireita = XMLUtils.getAttributeAsString(params, "LTEMEDDIREITA");
        String medEsquerda = XMLUtils.getAttributeAsString(params, "LTEMEDESQUERDA");
        BigDecimal tipoZona = XMLUtils.getAttributeAsBigDecimal(params, "LTETIPOZONA");
        String cep = XMLUtils.getAttributeAsString(params, "LTECEP");
        BigDecimal vlrMetro = XMLUtils.getAttributeAsBigDecimal(params, "LTEPRECODOMETRO");
        BigDecimal cartorio = XMLUtils.getAttributeAsBigDecimal(params, "LTECARTORIO");
        // loteamento is the only lot attribute read with a required getter; the ones above use the
        // non-required getters.
        BigDecimal loteamento = XMLUtils.getRequiredAttributeAsBigDecimal(params, "loteamento");
        List<String> opcoes = new ArrayList<>();
        Element opcEl = null;
        // Each opcao child adds its label in document order; a child without a label fails the
        // whole request.
        for (Object item : params.getChildren("opcao")) {
            opcEl = (Element) item;
            opcoes.add(XMLUtils.getRequiredAttributeAsString(opcEl, "label"));
        }
        JapeSession.SessionHandle hnd = null;
        try {
        	hnd = JapeSession.open();
	        GeracaoLotesHelper gerLoteHelper = new GeracaoLotesHelper();

	        gerLoteHelper.setArea(area);
	        gerLoteHelper.setCodEnd(codEnd);
	        gerLoteHelper.setLoteamento(loteamento);
	        gerLoteHelper.setLoteDir(loteDir);
	        gerLoteHelper.setMedChanfro(medChanfro);
	        gerLoteHelper.setMedDireita(medDireita);
	        gerLoteHelper.setMedEsquerda(medEsquerda);
	        gerLoteHelper.setMedFrente(medFrente);
	        gerLoteHelper.setMedFundo(medFundo);
	        gerLoteHelper.setMedVariante(medVariante);
	        gerLoteHelper.setQuadra(quadra);
	        gerLoteHelper.setSituacao(situacao);
	        gerLoteHelper.setTipoZona(tipoZona);
	        gerLoteHelper.setCep(cep);
	        gerLoteHelper.setVlrMetro(vlrMetro);
			gerLoteHelper.setCartorio(cartorio);
	        gerLoteHelper.setOpcoes(opcoes);
	        // Generation runs only after every setter above has filled the helper, and
	        // validaCaracLoteamento runs after it on the same helper; its result is the response's
	        // message attribute.
	        gerLoteHelper.gerarLotes();
	        String msg = gerLoteHelper.validaCaracLoteamento();
	        ctx.getBodyElement().setAttribute("message", msg);
        } catch (Exception exc) {
        	exc.printStackTrace();
        	// The stack trace is printed first, then SPBeanUtils receives the exception along with
        	// context.
        	throwExceptionRollingBack(exc);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Produces a PDF for one loteamento and date range and answers with a chave element whose
     * valor is the session key under which the file was stored.
     */
    public void imprimirRelatorio(ServiceContext ctx) throws Exception {
    	JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codLoteamento =  XMLUtils.getRequiredAttributeAsBigDecimal(params, "codLoteamento");
			String dtIni = XMLUtils.getRequiredAttributeAsString(params, "dtIni");
            String dtFim = XMLUtils.getRequiredAttributeAsString(params, "dtFim");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// This JDBC session supplies the connection the report is filled from, and the finally
			// block closes it.
			jdbc.openSession();
			
			JasperPrint jasperPrint = null;
			String relatorioDIR = "";
			SessionFile fileReport = null;
			String chave = "";
			// The trailing Z is matched as literal text, not as a zone, so the input is parsed in
			// the JVM default time zone.
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
	
			Date dataDe = inputFormat.parse(dtIni);
			// Formatting to dd/MM/yyyy and rebuilding the Timestamp drops the time of day, so both
			// bounds become whole-day values.
			Timestamp dtIniFormatted = TimeUtils.buildTimestamp(outputFormat.format(dataDe));
			Date dataAte = inputFormat.parse(dtFim);
			Timestamp dtFimFormatted = TimeUtils.buildTimestamp(outputFormat.format(dataAte));
			// The template path is relative to the web application root and is loaded through the
			// servlet context below.
			relatorioDIR = "WEB-INF/resources/reports/Previsao_de_Recebimentos_Loteam.jrxml";
	
			Collection<byte[]> colecaoArquivos = new ArrayList<byte[]>();
			colecaoArquivos.add(IOUtils.toByteArray(ctx.getServletContext().getResourceAsStream(relatorioDIR)));
			Report report = Report.load(colecaoArquivos);
			Map<String, Object> reportParams = new HashMap<>();
			
			// These keys are the parameter names the report template receives.
			reportParams.put("DATAINI", dtIniFormatted);
			reportParams.put("DATAFIM", dtFimFormatted);
			reportParams.put("PK_LOTCODIGO", codLoteamento);

			Element chaveElement = new Element("chave");
	
			StringBuffer nomeArquivo = new StringBuffer();
			nomeArquivo.append("Relatorio_");
			nomeArquivo.append("BalanceteComparativo_");
			// The file name is Relatorio_BalanceteComparativo_ followed by the current date in
			// dd/MM/yyyy.
			nomeArquivo.append(TimeUtils.getNow("dd/MM/yyyy"));
	
			jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());
			// A report with no pages is turned into a registered error; it is thrown inside the
			// try, so it also goes through the catch and rollback below.
			if(jasperPrint.getPages().size() == 0) throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E00068",
					new Exception("Relatório sem informação a ser exibida."));
			byte[] printabelReport = JasperExportManager.exportReportToPdf(jasperPrint);
			fileReport = SessionFile.createSessionFile(nomeArquivo.toString(), "application/pdf", printabelReport);
	
			// The UIDGenerator id keeps keys from colliding when several reports sit in the same
			// session.
			chave = "relatorio_" + UIDGenerator.getNextID();
			chaveElement.setAttribute("valor", chave);
			HttpSession session = ctx.getHttpRequest().getSession();
			// The file is stored in the parent session returned by MGESession, not in the
			// request's own session.
			session = MGESession.getSessaoPai(session);
			session.setAttribute(chave, fileReport);
			fileReport.setCanSendViaEmail(true);
			// The same key also registers the file with the temporary file cleaner.
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, fileReport);
			ctx.getBodyElement().addContent(chaveElement);
		} catch (Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			if (jdbc != null) jdbc.closeSession();
			JapeSession.close(hnd);
		}
    }


    /**
     * Delegates to SPBeanUtils.
     */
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

    /**
     * Called by the container; keeps the context the rollback helper needs.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * Lifecycle callbacks with no work to do.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }
}
