/*
 * Most operations here read a "params" element from the request body, open a JapeSession, hand the
 * work to a helper or an entity facade, write results as attributes or child elements on the
 * response body element, and close the session in a finally block. They cover lot and development
 * defaults, broker superiors, renegotiation, transfer, rescission, accumulation, installment
 * generation and changes, balloon and intermediate schedules, stage rules and a PDF report. Many
 * catch blocks pass failures to throwExceptionRollingBack, which uses the SessionContext stored by
 * setSessionContext, so the container must call setSessionContext before those operations run.
 * Apart from that context, no state is kept between calls.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.timimob.model.utils.CorretorInfo;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthorizationHelper;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityField;
import br.com.meldaria.timimob.model.utils.metadata.EntityFieldOption;
import br.com.meldaria.timimob.model.utils.metadata.EntityFieldOptionRule;
import br.com.meldaria.timimob.model.utils.metadata.EntityFieldProperty;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timloteamento.model.bo.RenegociacaoBO;
import br.com.meldaria.timloteamento.model.parcelaslote.AlteraVencimentoVendaLoteHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.AlterarVariasParcelasHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.DadosAlteracao;
import br.com.meldaria.timloteamento.model.parcelaslote.acumulo.AcumuloHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.DadosGeracao;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.GeradorParcelasHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.RemovedorParcelasHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.LevantamentoSaldoHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.RenegociacaoSaldoHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.SimuladorParcsRenegHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.PrevisaoParcelas;
import br.com.meldaria.timloteamento.model.parcelaslote.rescisao.RescisaoHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.transferencia.TransferenciaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;

public class TimVendaLoteSPBean implements SessionBean{

	private static final long serialVersionUID = 1L;
	/**
	 * Set by the container in setSessionContext and null until then. throwExceptionRollingBack
	 * passes it to SPBeanUtils, and efetivarAcumulo calls setRollbackOnly on it directly.
	 */
	protected SessionContext context;

	/**
	 * Looks up the lot by LTECODIGO. Only when exactly one row matches does it copy the lot value
	 * and the parent TimLoteamento settings onto the response body. Zero or several matches set
	 * LOTEENCONTRADO to "N" and write no other attribute, so the client must check that flag
	 * before reading the rest.
	 */
	public void sugerirDadosLoteamento(ServiceContext ctx) throws Exception {
		final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		final BigDecimal ltecodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "ltecodigo");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			FinderWrapper finderLote = new FinderWrapper("TimLote", "LTECODIGO = ?", ltecodigo);
			
			Collection<WrapperVO> loteColl = dwf.findByFinder(finderLote);
			
			if (loteColl.size() == 1){
				ctx.getBodyElement().setAttribute("LOTEENCONTRADO", "S");
				
				DynamicVO loteVO = loteColl.iterator().next();
				
				// asBigDecimalOrZero turns a null column into zero, so this attribute and the six
				// below it are always sent as numbers once the lot is found.
				ctx.getBodyElement().setAttribute("LTEVLRLOTE", String.valueOf(loteVO.asBigDecimalOrZero("LTEVLRLOTE")));
				// The development is loaded by the key stored in the lot's LTELOTEAMENTO column,
				// not by anything in the request.
				DynamicVO loteamVO = dwf.findByPK("TimLoteamento", loteVO.getProperty("LTELOTEAMENTO"));
				
				ctx.getBodyElement().setAttribute("LOTRECAADM", String.valueOf(loteamVO.asBigDecimalOrZero("LOTRECAADM")));
				ctx.getBodyElement().setAttribute("LOTSINAL", String.valueOf(loteamVO.asBigDecimalOrZero("LOTSINAL")));
				ctx.getBodyElement().setAttribute("LOTRECAPARCEIRO", String.valueOf(loteamVO.asBigDecimalOrZero("LOTRECAPARCEIRO")));
				ctx.getBodyElement().setAttribute("LOTJUROSDOFINANCIAMENTO", String.valueOf(loteamVO.asBigDecimalOrZero("LOTJUROSDOFINANCIAMENTO")));
				ctx.getBodyElement().setAttribute("LOTPERIODICIDADE", String.valueOf(loteamVO.asBigDecimalOrZero("LOTPERIODICIDADE")));
				ctx.getBodyElement().setAttribute("LOTARRAS", String.valueOf(loteamVO.asBigDecimalOrZero("LOTARRAS")));
				ctx.getBodyElement().setAttribute("LOTMAXIMODEPARCELAS", String.valueOf(loteamVO.asBigDecimalOrZero("LOTMAXIMODEPARCELAS")));
				ctx.getBodyElement().setAttribute("LOTAPLICARFRUICAO", loteamVO.asString("LOTAPLICARFRUICAO"));
				// This value is read with plain asBigDecimal rather than the OrZero form, so it is
				// not defaulted to zero. String.valueOf turns a null reference into the text
				// "null".
				ctx.getBodyElement().setAttribute("LOTCARENCIA", String.valueOf(loteamVO.asBigDecimal("LOTCARENCIA")));
				// The four settings below are written only when their column is non-null, so in
				// the response an absent attribute means a null column, not zero or an empty
				// string.
				if(loteamVO.getProperty("LOTINDEXADOR") != null) {
					ctx.getBodyElement().setAttribute("LOTINDEXADOR", String.valueOf(loteamVO.asBigDecimal("LOTINDEXADOR")));
				}
				if(loteamVO.getProperty("LOTBASEPRIJUROS") != null) {
					ctx.getBodyElement().setAttribute("LOTBASEPRIJUROS", loteamVO.asString("LOTBASEPRIJUROS"));
				}
				if(loteamVO.getProperty("LOTBASEPRICORR") != null) {
					ctx.getBodyElement().setAttribute("LOTBASEPRICORR", loteamVO.asString("LOTBASEPRICORR"));
				}
				if(loteamVO.getProperty("LOTTABELAPRICE") != null) {
					ctx.getBodyElement().setAttribute("LOTTABELAPRICE", loteamVO.asString("LOTTABELAPRICE"));
				}
			}else{
				ctx.getBodyElement().setAttribute("LOTEENCONTRADO", "N");
			}
			
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Walks up two levels of the broker hierarchy. The given broker's superior is reported as
	 * gerente, and that superior's own superior as supervisor. A missing level leaves its
	 * attribute as an empty string, and supervisor is looked up only when a gerente was found.
	 */
	public void sugerirSuperioresCorretor(ServiceContext ctx) throws Exception {
		final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		final BigDecimal corretor = XMLUtils.getRequiredAttributeAsBigDecimal(params, "corretor");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			BigDecimal gerente = null;
			WrapperVO gerenteVO = null;
			
			BigDecimal supervisor = null;
			WrapperVO supervisorVO = null;
			CorretorInfo corretorInfo = new CorretorInfo(corretor);
			gerenteVO = corretorInfo.getSuperior();
			if (gerenteVO != null){
				gerente = gerenteVO.asBigDecimal("CORCODIGO");
				// corretorInfo is rebuilt for the gerente, so the next getSuperior call resolves
				// the gerente's superior, not the original broker's.
				corretorInfo = new CorretorInfo(gerente);
				supervisorVO = corretorInfo.getSuperior();
				if (supervisorVO != null){
					supervisor = supervisorVO.asBigDecimal("CORCODIGO");
				}
			}
			
			ctx.getBodyElement().setAttribute("gerente", gerente != null ? gerente.toString() : "");
			ctx.getBodyElement().setAttribute("supervisor", supervisor != null ? supervisor.toString() : "");
			
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels the renegotiation identified by the contract and renegotiation codes through
	 * RenegociacaoSaldoHelper, then returns a fixed success message in the "message" attribute.
	 */
	public void cancelarReneg(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal contrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
		BigDecimal reneg = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reneg");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			RenegociacaoSaldoHelper renegHelper = new RenegociacaoSaldoHelper(contrato, reneg);		
			renegHelper.cancelar();
			
			ctx.getBodyElement().setAttribute("message", "Renegociação cancelada com sucesso!.");
		} catch (Exception exc){
			
			// Any failure is printed and then passed to throwExceptionRollingBack together with
			// the bean's SessionContext. The return after it runs only if that call does not
			// throw. The same pattern repeats in the other catch blocks below.
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {

			JapeSession.close(hnd);
		}
	}
	/**
	 * Runs the transfer inside execWithTX, then calls the static confirmarNotaContabil only after
	 * that block has returned. If the transaction block throws, control jumps to the catch and the
	 * confirmation step is skipped.
	 */
	public void efetivarTransf(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal transf = XMLUtils.getRequiredAttributeAsBigDecimal(params, "transf");
		BigDecimal contrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			// Turned off before execWithTX so the session cannot time out during the transfer
			// block.
			hnd.setCanTimeout(false);
			
			hnd.execWithTX(new TXBlock()
			{
				public void doWithTx() throws Exception
				{
					// contrato and transf are captured by the anonymous TXBlock. Java allows this
					// because neither is reassigned after it is read from params.
					TransferenciaHelper transfHelper = new TransferenciaHelper(contrato, transf);        	     
				    transfHelper.efetivarTransf();
				}
			});
			
			TransferenciaHelper.confirmarNotaContabil();    
		} catch (Exception exc){
			
			// Unlike most operations here, this one rethrows through MGEModelException.throwMe
			// instead of throwExceptionRollingBack, so the bean's SessionContext is not passed
			// along on failure.
			MGEModelException.throwMe(exc);
			return;
			
		} finally {

			JapeSession.close(hnd);
		}
	}	
	
	
	
	
	
	/**
	 * Loads the renegotiation and lets RenegociacaoBO.validarCamposObrig check it. Nothing is
	 * written to the response: returning normally is the success signal. Any exception is printed
	 * and rethrown unchanged, without throwExceptionRollingBack.
	 */
	public void validarReneg(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal lvrcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reneg");
		BigDecimal ltvcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
		
		SessionHandle hnd = null;
		try {
		
			hnd = JapeSession.open();
			
			// Key order matters. TimRenegociacao's findByPK takes the renegotiation code first and
			// the contract code second, the same order used in gerarBaloesReneg and
			// gerarIntermedReneg.
			DynamicVO renegVO = EntityFacadeW.newDWF().findByPK("TimRenegociacao", new Object[] { lvrcodigo, ltvcodigo });
			
			RenegociacaoBO renegBO = new RenegociacaoBO(renegVO);
			renegBO.validarCamposObrig();

		} catch (Exception e){
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	
	}
	
	/**
	 * Collects the optional parcelasEntrada items as maps keyed DTVENC and VLRDESDOB. It hands
	 * them to RenegociacaoSaldoHelper before renegociar runs, and on failure it goes through
	 * throwExceptionRollingBack.
	 */
	public void efetivarReneg(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal reneg = XMLUtils.getRequiredAttributeAsBigDecimal(params, "reneg");
		BigDecimal contrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
		
		List<Map<String, Object>> parcelasEntrada = new ArrayList<Map<String, Object>>();
				
		// Without the element, the list stays empty rather than null, so the helper always
		// receives a list. The list is built from the request before any session is opened.
		if(params.getChild("parcelasEntrada") != null){
			
			for (Element item : (List<Element>) params.getChild("parcelasEntrada").getChildren("parcela")){
				Map<String, Object> parcelaEntrada = new HashMap<>();
				parcelaEntrada.put("DTVENC", XMLUtils.getRequiredAttributeAsTimestamp(item, "DTVENC"));
				parcelaEntrada.put("VLRDESDOB", XMLUtils.getRequiredAttributeAsBigDecimal(item, "VLRDESDOB"));
				parcelasEntrada.add(parcelaEntrada);
			}
		}

		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			RenegociacaoSaldoHelper refinanc = new RenegociacaoSaldoHelper(contrato, reneg);
			// The list is set before renegociar so it is already in place when the renegotiation
			// runs.
			refinanc.setParcelasEntrada(parcelasEntrada);
			refinanc.renegociar();
			
		} catch (Exception exc){
			
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Checks the "pmtrmparc" permission on the contract resource before removing anything. A user
	 * without it gets error TIM_E01406 and the helper is never built.
	 */
	public void removerParcelas(final ServiceContext ctx) throws Exception {
		BigDecimal ltvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "ltvcodigo");
		
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratovendalote", "pmtrmparc")){
				throw SKError.registry(TSLevel.ERROR, "TIM_E01406", new MGEModelException("Este usuário não possui permissão para remover parcelas")); 
			}
			
			// There is no catch in this method, so errors from the check or from the removal
			// propagate as thrown, without passing through throwExceptionRollingBack.
			RemovedorParcelasHelper removerdorHelper = new RemovedorParcelasHelper(ltvCodigo);
					
			removerdorHelper.remover();
			
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Handles a repeated call without another write. A contract already at stage "PC" only gets an
	 * informational message. Otherwise the contract moves to "PC" and its lot's LTESITUACAO is set
	 * to "DI", both in the same session.
	 */
	public void cancelarProposta(ServiceContext ctx) throws Exception {
		BigDecimal ltvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "ltvcodigo");
		
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO contratoVO = dwf.findByPK("TimContratoVendaLote", ltvCodigo);
		
			// equals is called on the literal, so a null LTVESTAGIO counts as not cancelled
			// instead of throwing.
			if ("PC".equals(contratoVO.getProperty("LTVESTAGIO"))){
				ctx.getBodyElement().setAttribute("msg", "A proposta já foi cancelada!");
			}else{

				contratoVO.set("LTVESTAGIO", "PC");
				contratoVO.persist();
				
				// The contract is persisted before its lot is loaded. If loading or updating the
				// lot fails, the catch sends the error through throwExceptionRollingBack. That
				// catch has no return, and the method simply ends after it.
				WrapperVO loteVO = dwf.findByPK("TimLote", contratoVO.get("LTVLOTE"));
				loteVO.set("LTESITUACAO", "DI");
				loteVO.persist();
				
				ctx.getBodyElement().setAttribute("msg", "Proposta cancelada!");
			}

			
		}catch (Exception e){
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds a DadosGeracao from the request: the contract, optional invoice data, the installment
	 * schedule and the entry list. It then checks the "gerparc" permission and passes everything
	 * to GeradorParcelasHelper.gerar. All parsing happens before the session opens.
	 */
	public void gerarParcelas(final ServiceContext ctx) throws Exception {	
		Element params = ctx.getRequestBody().getChild("params");	          
	          	                     
	    DadosGeracao dadosGeracao = new DadosGeracao();
	    
	    dadosGeracao.codContrato =  XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
	    
	    // The three invoice fields are read only when geraReca is exactly "S". In every other case
	    // they keep whatever value DadosGeracao gives them.
	    boolean geraReca = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "geraReca"));
	    
	    if (geraReca){
	    	dadosGeracao.nuNotaModelo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "modeloNota");
	    	dadosGeracao.dtNota = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtNota");
	    	dadosGeracao.parcNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "parcNota");
	    }  		
	      
		// Datas iguais nunca são tratadas como a mesma chave, permitindo parcelas com o mesmo vencimento
		Comparator<Timestamp> comparator = new Comparator<Timestamp>() {

			@Override
			public int compare(Timestamp o1, Timestamp o2) {
			
				// Because equal timestamps compare as 1, TreeMap.put places a new key after an
				// equal existing one instead of replacing its value. Example: two params with the
				// same DTVENC and values 100 and 200 give two entries, 100 first and 200 second.
				if ((o2.before(o1)) || (o1.compareTo(o2)==0)) return 1;				
				
				// Reached only when o1 is strictly earlier, which gives ascending date order.
				if (o2.after(o1))  return -1;
					
				return 0;
			}
		};
	
		// Iteration yields the installments in ascending DTVENC order, with equal dates kept in
		// request order.
		Map<Timestamp, BigDecimal> mapaParcelas = new TreeMap<Timestamp, BigDecimal>(comparator);	
	          
		Element parcelas = params.getChild("parcelas");
	          
		// A missing parcelas element leaves the map empty, not null.
		if (parcelas != null){
			for (Object obj : parcelas.getChildren("param")){
				mapaParcelas.put (XMLUtils.getRequiredAttributeAsTimestamp((Element) obj, "DTVENC"), 
							   	  XMLUtils.getRequiredAttributeAsBigDecimal((Element) obj, "VLRDESDOB"));
			}
		}
	          
		dadosGeracao.mapaParcelas = mapaParcelas;	
	          
		List<Map<String, Object>> parcelasEntrada = new ArrayList<Map<String, Object>>();
			
		// Same parsing as in efetivarReneg. Here the inner getRequiredChild looks up an element
		// whose presence was just checked.
		if(params.getChild("parcelasEntrada") != null){
			
			Map<String, Object> parcelaEntrada = null;

			for (Element item : (List<Element>) XMLUtils.getRequiredChild(params, "parcelasEntrada").getChildren("parcela")){
				parcelaEntrada = new HashMap<>();
				parcelaEntrada.put("DTVENC", XMLUtils.getRequiredAttributeAsTimestamp(item, "DTVENC"));
				parcelaEntrada.put("VLRDESDOB", XMLUtils.getRequiredAttributeAsBigDecimal(item, "VLRDESDOB"));
				parcelasEntrada.add(parcelaEntrada);
			
			}
			
		}
		dadosGeracao.parcelasEntrada = parcelasEntrada;		
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			// The permission check runs inside the session but before gerar, so a denied user
			// reaches no generation code.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratovendalote", "gerparc")){
				throw SKError.registry(TSLevel.ERROR, "TIM_E01407", new MGEModelException("Este usuário não possui permissão para gerar parcelas")); 
			}
			
			GeradorParcelasHelper geradorParcHelper = new GeradorParcelasHelper();
			
			geradorParcHelper.gerar(dadosGeracao);
			
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies the filters and change options from params into DadosAlteracao; only LTVCODIGO uses a
	 * required accessor. After the "altrvparc" permission check, AlterarVariasParcelasHelper
	 * applies the changes, and its message text is returned in a child element.
	 */
	public void alterarParcelas(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		
		DadosAlteracao dados = new DadosAlteracao();
		dados.setNroContrato(XMLUtils.getRequiredAttributeAsBigDecimal(params, "LTVCODIGO"));
		
		dados.setTimOrigem(XMLUtils.getAttributeAsString(params, "timOrigem"));
		
		dados.setTimParcela(XMLUtils.getAttributeAsBigDecimal(params, "timParcela"));
		
		dados.setDataIni(XMLUtils.getAttributeAsTimestamp(params, "dtIniVenc"));
		dados.setDataFim(XMLUtils.getAttributeAsTimestamp(params, "dtFimVenc"));
		dados.setDtIniRenov(XMLUtils.getAttributeAsTimestamp(params, "dtIniRenov"));
		dados.setDtFimRenov(XMLUtils.getAttributeAsTimestamp(params, "dtFimRenov"));
		
		dados.setValorTarfifa(XMLUtils.getAttributeAsBigDecimal(params, "valorTarifa"));
		dados.setNewDtVenc(XMLUtils.getAttributeAsTimestamp(params, "dtVenc"));
		// Only the exact value "S" sets this flag; a missing attribute or any other text gives
		// false.
		dados.setAltDtVencInic("S".equals(XMLUtils.getAttributeAsString(params, "altVencInic")));
		
		dados.setBloqLibBoleto(XMLUtils.getAttributeAsString(params, "bloqLibBoleto"));
		dados.setQtdBoleto(XMLUtils.getAttributeAsBigDecimal(params, "qtdBoleto"));
		
		dados.setBloqDJur(XMLUtils.getAttributeAsString(params, "bloqDepJur"));
		dados.setQtdDJur(XMLUtils.getAttributeAsBigDecimal(params, "qtdDepJur"));
		dados.setDtDJur(XMLUtils.getAttributeAsTimestamp(params, "dtDepJur"));
		
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratovendalote", "altrvparc")){
				throw SKError.registry(TSLevel.ERROR, "TIM_E01408", new MGEModelException("Este usuário não possui permissão para alterar várias parcelas")); 
			}
		
			AlterarVariasParcelasHelper obj = new AlterarVariasParcelasHelper();
			
			// The helper both changes and persists the installments, and the StringBuilder it
			// returns carries the text for the response.
			StringBuilder mensagem = obj.alteraPersiteNovasParcelas(dados);
			
			// The child element is named "menssagem", spelled exactly as written here.
			XMLUtils.addContentElement(ctx.getBodyElement(), "menssagem", mensagem.toString());
		
		} catch (Exception e){
			e.printStackTrace();
			
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Runs the balance survey for the contract as of dtBase and returns its figures as attributes
	 * of one result element. Monetary totals are rounded to 2 decimal places and installment
	 * counts to 0.
	 */
	public void efetuarLevantamento(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		
		BigDecimal contrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
		Timestamp dtBaseReneg = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtBase");
		
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			LevantamentoSaldoHelper levantSaldo = new LevantamentoSaldoHelper(contrato, dtBaseReneg);
			
			levantSaldo.efetuarLevantamento();
			
			Element result = new Element("result");
			
			result.setAttribute("somaJurosMultas", BigDecimalUtil.getRounded(levantSaldo.getSomaJurosMultas(), 2).toString());
			result.setAttribute("totalValorPago", BigDecimalUtil.getRounded(levantSaldo.getTotalValorPago(), 2).toString());
			// Counts use scale 0, so a fractional value from the helper is sent rounded to a whole
			// number.
			result.setAttribute("qtdParcPagas", BigDecimalUtil.getRounded(levantSaldo.getQtdParcPagas(), 0).toString());
			result.setAttribute("qtdParcAtraso", BigDecimalUtil.getRounded(levantSaldo.getQtdParcAtraso(), 0).toString());
			result.setAttribute("qtdParcAberto", BigDecimalUtil.getRounded(levantSaldo.getQtdParcAberto(), 0).toString());
			result.setAttribute("totalValorAtraso", BigDecimalUtil.getRounded(levantSaldo.getTotalValorAtraso(), 2).toString());
			result.setAttribute("totalValorAberto", BigDecimalUtil.getRounded(levantSaldo.getTotalValorAberto(), 2).toString());
			result.setAttribute("limiteDesc", BigDecimalUtil.getRounded(levantSaldo.getLimiteDesc(), 2).toString());
			result.setAttribute("vlrTxReneg", BigDecimalUtil.getRounded(levantSaldo.getVlrTxReneg(), 2).toString());
			result.setAttribute("vlrTotalCorrecao", BigDecimalUtil.getRounded(levantSaldo.getTotalCorrecao(), 2).toString());

			result.setAttribute("totalCorrFinanc", BigDecimalUtil.getRounded(levantSaldo.getTotalCorrFinanc(), 2).toString());
			result.setAttribute("totalDescapFinanc", BigDecimalUtil.getRounded(levantSaldo.getTotalDescapFinanc(), 2).toString());
			result.setAttribute("totalFinancBanco", BigDecimalUtil.getRounded(levantSaldo.getTotalFinancBanco(), 2).toString());
			
			result.setAttribute("valorFruicao", BigDecimalUtil.getRounded(levantSaldo.getVlrFruicao(), 2).toString());
			result.setAttribute("valorAdmLeiDistrato", BigDecimalUtil.getRounded(levantSaldo.getVlrAdmLeiDistrato(), 2).toString());
			
			result.setAttribute("totalValorRestContratoAtualizado", BigDecimalUtil.getRounded(levantSaldo.getTotalValorRestContratoAtualizado(), 2).toString());

			// Passed through as returned by the helper, without the rounding applied to every
			// other attribute here.
			result.setAttribute("marcacaoRestVlrContrato", levantSaldo.getMarcacaoRestVlrContrato());
			
			ctx.getBodyElement().addContent(result);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Asks SimuladorParcsRenegHelper for PrevisaoParcelas previews and writes each one as a row.
	 * The result element also carries three summary values taken from the renegotiation record the
	 * helper loaded.
	 */
	public void simularParcelas(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		
		BigDecimal lvrCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "lvrCodigo");
		BigDecimal lvrContrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "lvrContrato");
		BigDecimal qtdParcela = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdParcela");
		BigDecimal txJuroRefinanciamento = XMLUtils.getRequiredAttributeAsBigDecimal(params, "txJuroRefinanciamento");
		BigDecimal txJuroReneg = XMLUtils.getRequiredAttributeAsBigDecimal(params, "txJuroReneg");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
		
			SimuladorParcsRenegHelper simHelper = new SimuladorParcsRenegHelper();
			
			Collection<PrevisaoParcelas> parcelas = simHelper.simularParcelas(lvrCodigo, lvrContrato, txJuroRefinanciamento, txJuroReneg, qtdParcela);
			
			Element result = new Element("result");
			Element row = null;
			for (PrevisaoParcelas par : parcelas){
				row = new Element("row");
				// Both interest fields are scaled to percent on the returned objects before
				// arredondarSaida runs, so rounding applies to the percent value. Example: 0.015
				// becomes 1.5 before rounding.
				par.lvrMaisJuros = par.lvrMaisJuros.multiply(BigDecimal.valueOf(100L));
				par.lvrJurosReneg = par.lvrJurosReneg.multiply(BigDecimal.valueOf(100L));
				SimuladorParcsRenegHelper.arredondarSaida(par);
				// Left-padded with '0' to 3 characters, so 12 is sent as "012" and 7 as "007".
				row.setAttribute("LVRQTDPARCELAS", StringUtils.padl(par.lvrQtdParcelas, 3, '0'));
				row.setAttribute("LVRVALORPARCELA", par.lvrValorParcela.toString());
				row.setAttribute("LVRVLAPARCELAR", par.lvrVlAParcelar.toString());
				row.setAttribute("LVRMAISJUROS", par.lvrMaisJuros.toString());
				row.setAttribute("LVRJUROS", par.lvrJurosReneg.toString());
				row.setAttribute("SALDOPARCELADO", par.saldoParcelado.toString());
				
				row.setAttribute("LVRVLRTOTALBALAO", String.valueOf(par.lvrVlrTotalBalao));
				
				result.addContent(row);
			}
			
			// These values come from the VO held by the helper after simularParcelas, so they must
			// be read after that call.
			result.setAttribute("LVRVLAPARCELAR", String.valueOf(simHelper.getRenegVO().asBigDecimalOrZero("LVRVLAPARCELAR")));
			result.setAttribute("LVRVLRBANCODIFER", String.valueOf(simHelper.getRenegVO().asBigDecimalOrZero("LVRVLRBANCODIFER")));
			result.setAttribute("LVRVLRTOTALINTERMED", String.valueOf(simHelper.getRenegVO().asBigDecimalOrZero("LVRVLRTOTALINTERMED")));
		
			ctx.getBodyElement().addContent(result);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Carries out the rescission identified by the contract and rescission codes through
	 * RescisaoHelper.efetivar.
	 */
	public void efetivarRescisao(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal rescisao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "rescisao");
		BigDecimal contrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			RescisaoHelper rescisaoHelper = new RescisaoHelper(contrato, rescisao);		
			rescisaoHelper.efetivar();
		} catch (Exception exc){
			
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Cancels the rescission. The required ltvestagio string from the request is passed unchanged
	 * to RescisaoHelper.cancelar.
	 */
	public void cancelarRescisao(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal rescisao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "rescisao");
		BigDecimal contrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
		String ltvEstagio = XMLUtils.getRequiredAttributeAsString(params, "ltvestagio");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			RescisaoHelper rescisaoHelper = new RescisaoHelper(contrato, rescisao);		
			rescisaoHelper.cancelar(ltvEstagio);
		} catch (Exception exc){
			
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Runs the refund step of the rescission and returns the helper's text as the "message"
	 * attribute.
	 */
	public void efetivarDevolucao(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal rescisao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "rescisao");
		BigDecimal contrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			RescisaoHelper rescisaoHelper = new RescisaoHelper(contrato, rescisao);		
			String message = rescisaoHelper.efetivarDevolucao();  
			ctx.getBodyElement().setAttribute("message", message);
		} catch (Exception exc){
			
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {
			JapeSession.close(hnd);
		}		
	}

	/* Operações com o acúmulo */
	public void vincularParcelasAcumulo(ServiceContext ctx) throws Exception {
		// The four accumulation operations below share one shape. Each builds an AcumuloHelper
		// from the contract and accumulation codes and calls one method on it.
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal ltvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "ltvCodigo");
		BigDecimal acmCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "acmCodigo");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			AcumuloHelper acmHelper = new AcumuloHelper(ltvCodigo, acmCodigo);
			acmHelper.vincularParcelas();
		} catch (Exception exc){
			
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	public void recalcularParcelasAcumulo(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal ltvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "ltvCodigo");
		BigDecimal acmCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "acmCodigo");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			AcumuloHelper acmHelper = new AcumuloHelper(ltvCodigo, acmCodigo);
			acmHelper.recalcularParcelas();
		} catch (Exception exc){
			
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * DiferencaRecalculoException is handled apart from other failures. The transaction is marked
	 * rollback-only and the exception text is returned as a normal "message" attribute, so the
	 * client sees the difference while nothing done by efetivar is committed.
	 */
	public void efetivarAcumulo(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal ltvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "ltvCodigo");
		BigDecimal acmCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "acmCodigo");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			AcumuloHelper acmHelper = new AcumuloHelper(ltvCodigo, acmCodigo);
			acmHelper.efetivar();
		} catch (AcumuloHelper.DiferencaRecalculoException exc){
			
			// This must come before the normal return. Otherwise, under container-managed
			// transactions, whatever efetivar wrote before throwing would commit when the method
			// returns without an exception.
			this.context.setRollbackOnly();
			ctx.getBodyElement().setAttribute("message", exc.getMessage());
			return;
			
		} catch (Exception exc){
			
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	public void cancelarAcumulo(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal ltvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "ltvCodigo");
		BigDecimal acmCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "acmCodigo");
		
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			AcumuloHelper acmHelper = new AcumuloHelper(ltvCodigo, acmCodigo);
			acmHelper.cancelar();
		} catch (Exception exc){
			
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {
			JapeSession.close(hnd);
		}		
	}	
	
	public void alterarVencimento(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		BigDecimal ltvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
		Timestamp dtVenc =  XMLUtils.getRequiredAttributeAsTimestamp(params, "dtvenc");
		// The regex splits on commas and absorbs the spaces around them, so "10, 11 ,12" becomes
		// 10, 11 and 12. This runs before the session opens.
		String[] nuFins = XMLUtils.getRequiredAttributeAsString(params, "nufins").split("\\s*\\,\\s*");
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// The current date, with its time part cleared by clearTime, is given to the helper
			// along with the new due date.
			Timestamp dtCurrent = TimeUtils.clearTime(TimeUtils.getNow());
			
			AlteraVencimentoVendaLoteHelper alteraVencHelper = new AlteraVencimentoVendaLoteHelper(ltvCodigo, dtCurrent, dtVenc);
			
			// One helper instance changes each financial entry in list order. A non-numeric entry
			// makes new BigDecimal throw, and the catch then passes the error to
			// throwExceptionRollingBack, including after earlier entries were already changed.
			for(int i=0; i < nuFins.length; i++){
				alteraVencHelper.alterar(new BigDecimal(nuFins[i]));
			}
			
		} catch (Exception exc){
			
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
			return;
			
		} finally {
			JapeSession.close(hnd);
		}
		
	}	
	
	/**
	 * Replaces the contract's balloon schedule. It deletes every TimBalao for the contract, then
	 * creates balloons every perbaloes months. It stops after qtdbaloes entries or when a date
	 * would fall after the last installment.
	 */
	public void gerarBaloes(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal ltvcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "ltvcodigo");
			BigDecimal qtdbaloes = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdbaloes");
			BigDecimal perbaloes = XMLUtils.getRequiredAttributeAsBigDecimal(params, "perbaloes");
			BigDecimal vlrbaloes = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrbaloes");
		
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			// Existing balloons are removed before the limits are checked, so a qtdbaloes of 0
			// leaves the contract with none.
			dwf.removeByCriteria("TimBalao", "BALCONTRATO=?", ltvcodigo);
			
			DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", ltvcodigo);

			Timestamp dtVencInicial = contratoVO.asTimestamp("LTVPRIMEIRAPARCELA");
			// The last installment falls LTVPARCELAS-1 months after the first. For example, 24
			// installments end 23 months after LTVPRIMEIRAPARCELA.
			Timestamp dtVencFinal = TimTimeUtils.addMonths(dtVencInicial, contratoVO.asInt("LTVPARCELAS")-1);
			
			Calendar cal = Calendar.getInstance();
			DynamicVO balaoVO = null;
			
			for (int i=1; ; i++){
				cal.setTimeInMillis(dtVencInicial.getTime());
				// Each date is recomputed from the first due date at an offset of i*perbaloes-1
				// months. Example: with perbaloes 12, qtdbaloes 3 and 24 installments, offsets 11
				// and 23 fit. Offset 35 passes the final date, so the loop stops after two
				// balloons.
				cal.add(Calendar.MONTH, (i*perbaloes.intValue())-1);
				
				// This is the loop's only exit; the count is tested before the date.
				if ((i > qtdbaloes.intValue()) || (cal.getTimeInMillis() > dtVencFinal.getTime())){
					break;
				}
				
				balaoVO = dwf.getDefaultVO("TimBalao");
				balaoVO.setProperty("BALCONTRATO", ltvcodigo);
				
				balaoVO.setProperty("BALDTVENC", new Timestamp(cal.getTimeInMillis()));
				
				// Every balloon gets the same rounded value; vlrbaloes is not divided among them.
				balaoVO.setProperty("BALVALOR", NumberUtil.round(vlrbaloes));
				
				dwf.createEntity("TimBalao", balaoVO);
			}
		} finally {
			JapeSession.close(hnd);
		}	
	}
	
	/**
	 * Same schedule logic as gerarBaloes, applied to TimIntermediaria. A system parameter decides
	 * whether the last installment date also limits the schedule.
	 */
	public void gerarIntermed(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal ltvcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "ltvcodigo");
			BigDecimal qtdintermed = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdintermed");
			BigDecimal perintermed = XMLUtils.getRequiredAttributeAsBigDecimal(params, "perintermed");
			BigDecimal vlrintermed = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrintermed");
		
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			dwf.removeByCriteria("TimIntermediaria", "INTCONTRATO=?", ltvcodigo);
			
			DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", ltvcodigo);

			Timestamp dtVencInicial = contratoVO.asTimestamp("LTVPRIMEIRAPARCELA");
			Timestamp dtVencFinal = TimTimeUtils.addMonths(dtVencInicial, contratoVO.asInt("LTVPARCELAS")-1);
			
			Calendar cal = Calendar.getInstance();
			
			boolean validaLimiteParcInterm = false;
			
			DynamicVO intermedVO = null;
			
			for (int i=1; ; i++){
				cal.setTimeInMillis(dtVencInicial.getTime());
				cal.add(Calendar.MONTH, (i*perintermed.intValue())-1);
				// When timqtdinterm is true, only qtdintermed limits the count and dates may run
				// past the last installment. When it is false, the end date also stops the loop,
				// as in gerarBaloes. The parameter is read again on every iteration.
				if (!MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timqtdinterm")) {
					validaLimiteParcInterm = (i > qtdintermed.intValue()) || (cal.getTimeInMillis() > dtVencFinal.getTime()); 
				}else {
					validaLimiteParcInterm = i > qtdintermed.intValue();
				}

				if (validaLimiteParcInterm) {
					break;
				}

				intermedVO = dwf.getDefaultVO("TimIntermediaria");
				intermedVO.setProperty("INTCONTRATO", ltvcodigo);
				
				intermedVO.setProperty("INTDTVENC", new Timestamp(cal.getTimeInMillis()));
				intermedVO.setProperty("INTVALOR", NumberUtil.round(vlrintermed));
				
				dwf.createEntity("TimIntermediaria", intermedVO);
			}
		} finally {
			JapeSession.close(hnd);
		}	
	}
	
	/**
	 * Same as gerarBaloes, but for a renegotiation. Its end date comes from LVRDTPRIPARCELA plus
	 * LVRQTDPARCELAS-1 months.
	 */
	public void gerarBaloesReneg(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal lvrcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "lvrcodigo");
			BigDecimal lvrcontrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "lvrcontrato");
			BigDecimal qtdbaloes = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdbaloes");
			BigDecimal perbaloes = XMLUtils.getRequiredAttributeAsBigDecimal(params, "perbaloes");
			BigDecimal vlrbaloes = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrbaloes");
		
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			// The criteria take (contract, reneg), while findByPK below takes (reneg, contract).
			// Keep each order as written.
			dwf.removeByCriteria("TimBalaoReneg", "BARCONTRATO=? AND BARRENEG=?", new Object[]{lvrcontrato, lvrcodigo});
			
			DynamicVO renegVO = dwf.findByPK("TimRenegociacao", new Object[]{lvrcodigo, lvrcontrato});

			Timestamp dtVencInicial = renegVO.asTimestamp("LVRDTPRIPARCELA");
			Timestamp dtVencFinal = TimTimeUtils.addMonths(dtVencInicial, renegVO.asInt("LVRQTDPARCELAS")-1);
			
			Calendar cal = Calendar.getInstance();
			DynamicVO balaoVO = null;
			
			for (int i=1; ; i++){
				cal.setTimeInMillis(dtVencInicial.getTime());
				cal.add(Calendar.MONTH, (i*perbaloes.intValue())-1);
				
				if ((i > qtdbaloes.intValue()) || (cal.getTimeInMillis() > dtVencFinal.getTime())){
					break;
				}
				
				balaoVO = dwf.getDefaultVO("TimBalaoReneg");
				balaoVO.setProperty("BARRENEG", lvrcodigo);
				balaoVO.setProperty("BARCONTRATO", lvrcontrato);
				
				balaoVO.setProperty("BARDTVENC", new Timestamp(cal.getTimeInMillis()));
				balaoVO.setProperty("BARVALOR", NumberUtil.round(vlrbaloes));
				
				dwf.createEntity("TimBalaoReneg", balaoVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds a DadosGeracao holding only the contract and the entry list. It asks
	 * verificaZeraParcelas whether the entry installments would be generated with zero value. If
	 * so, the confirmation text goes in "message"; otherwise "message" is empty. Unlike the other
	 * service operations, it opens no JapeSession itself.
	 */
	public void verificaSeRepassaRecebeComprador(ServiceContext ctx) throws Exception{
				
		Element params = ctx.getRequestBody().getChild("params");	          
	          	                     
	    DadosGeracao dadosGeracao = new DadosGeracao();
	    
	    dadosGeracao.codContrato =  XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");		  		
		
		List<Map<String, Object>> parcelasEntrada = new ArrayList<Map<String, Object>>();
			
			if(params.getChild("parcelasEntrada") != null){
				
				Map<String, Object> parcelaEntrada = null;

				for (Element item : (List<Element>) XMLUtils.getRequiredChild(params, "parcelasEntrada").getChildren("parcela")){
					parcelaEntrada = new HashMap<>();
					parcelaEntrada.put("DTVENC", XMLUtils.getRequiredAttributeAsTimestamp(item, "DTVENC"));
					parcelaEntrada.put("VLRDESDOB", XMLUtils.getRequiredAttributeAsBigDecimal(item, "VLRDESDOB"));
				parcelasEntrada.add(parcelaEntrada);
			
				}
			
			}
		dadosGeracao.parcelasEntrada = parcelasEntrada;	
		
		GeradorParcelasHelper geradorParcHelper = new GeradorParcelasHelper();
		boolean retornoVerificacao = geradorParcHelper.verificaZeraParcelas(dadosGeracao);
		
		String msg = "A(s) parcela(s) de entrada geradas terão valor de desdobramento '0', isso ocorre porque o parâmentro 'TIMHCBENTRAD' usa um tipo de detalhamento não recomendado ( é recomendado receber do Inquilino/Comprador). Deseja continuar e gerar as parcelas zeradas?";
		
		ctx.getBodyElement().setAttribute("message", (retornoVerificacao ? msg : ""));
		
	}
	
	/**
	 * Same as gerarIntermed, but for a renegotiation. The count test comes first and is widened
	 * with the end-date test only when timqtdinterm is false, which gives the same stop condition
	 * as the if/else in gerarIntermed.
	 */
	public void gerarIntermedReneg(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal lvrcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "lvrcodigo");
			BigDecimal lvrcontrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "lvrcontrato");
			BigDecimal qtdintermed = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdintermed");
			BigDecimal perintermed = XMLUtils.getRequiredAttributeAsBigDecimal(params, "perintermed");
			BigDecimal vlrintermed = XMLUtils.getRequiredAttributeAsBigDecimal(params, "vlrintermed");
		
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			dwf.removeByCriteria("TimIntermedReneg", "INRCONTRATO=? AND INRRENEG=?", new Object[]{lvrcontrato, lvrcodigo});
			
			DynamicVO renegVO = dwf.findByPK("TimRenegociacao", new Object[]{lvrcodigo, lvrcontrato});

			Timestamp dtVencInicial = renegVO.asTimestamp("LVRDTPRIPARCELA");
			Timestamp dtVencFinal = TimTimeUtils.addMonths(dtVencInicial, renegVO.asInt("LVRQTDPARCELAS")-1);
			
			Calendar cal = Calendar.getInstance();
			
			boolean validaLimiteParcInterm = false;
			
			DynamicVO intermedVO = null;
			
			for (int i=1; ; i++){
				cal.setTimeInMillis(dtVencInicial.getTime());
				cal.add(Calendar.MONTH, (i*perintermed.intValue())-1);

				validaLimiteParcInterm = i > qtdintermed.intValue(); 
				if (!MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timqtdinterm")) {
					validaLimiteParcInterm = validaLimiteParcInterm || (cal.getTimeInMillis() > dtVencFinal.getTime());
				}
				
				if (validaLimiteParcInterm) {
					break;
				}

				intermedVO = dwf.getDefaultVO("TimIntermedReneg");
				intermedVO.setProperty("INRRENEG", lvrcodigo);
				intermedVO.setProperty("INRCONTRATO", lvrcontrato);
				
				intermedVO.setProperty("INRDTVENC", new Timestamp(cal.getTimeInMillis()));
				intermedVO.setProperty("INRVALOR", NumberUtil.round(vlrintermed));
				
				dwf.createEntity("TimIntermedReneg", intermedVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Describes the LTVESTAGIO field of TimContratoVendaLote as params/entity/field. It includes
	 * the field number and name, its options, its properties, and the OECOPCAODEST values listed
	 * in TIMOEC for each OECOPCAOORIG.
	 */
	public void getRegrasEstagio(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			List<Element> entityRespChildren = new ArrayList<Element>(1);
			
			Element paramsResp = new Element("params");
			
			EntityMetadata entityMeta = new EntityMetadata("TimContratoVendaLote");
			EntityField field = entityMeta.getField("LTVESTAGIO");
			
			Element fieldRespEl = new Element("field");
			
			fieldRespEl.setAttribute("nuCampo", field.getNuCampo().toString());
			fieldRespEl.setAttribute("nomeCampo", field.getNomeCampo());
			
			for (EntityFieldOption option : field.getOptions()){
				Element optionEl = new Element("option");
				optionEl.setAttribute("valor", option.getValor());
				optionEl.setAttribute("opcao", option.getOpcao());
				fieldRespEl.addContent(optionEl);
			}
			
			for (EntityFieldProperty property : field.getProperties()){
				Element propertyEl = new Element("property");
				propertyEl.setAttribute("nome", property.getNome());
				propertyEl.setAttribute("valor", property.getValor());
				fieldRespEl.addContent(propertyEl);
			}
			
			
			// Rules come from getOptionsRules, whose values follow HashMap order, so regraOpcoes
			// elements do not keep the query's ORDER BY.
			for (EntityFieldOptionRule optionRule : getOptionsRules()){
			 
				Element optionRuleEl = new Element("regraOpcoes");
				optionRuleEl.setAttribute("opcaoOrig", optionRule.getOpcaoOrig());
				
				for (String opcaoDest : optionRule.getOpcoesDestino()){
					Element opcaoDestEl = new Element("opcaoDest");
					opcaoDestEl.setText(opcaoDest);
					optionRuleEl.addContent(opcaoDestEl);
				}
				
				fieldRespEl.addContent(optionRuleEl);
			}
			
			Element entityRespEl = new Element("entity");
			entityRespEl.addContent(fieldRespEl);
					
			entityRespChildren.add(entityRespEl);
			
				if (entityRespChildren.size() > 0){
					paramsResp.addContent(entityRespChildren);
				}
			
			ctx.getBodyElement().addContent(paramsResp);
		} catch (Exception exc) {
			exc.printStackTrace();
			
			throwExceptionRollingBack(exc);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	 /**
	  * Loads the Parcelas_Nao_Paga report from the web app resources and fills it for the contract
	  * over the facade's JDBC connection. It exports the result to PDF and stores it as a
	  * SessionFile in the parent HTTP session under a generated key. That key is returned in a
	  * chave element and also registered with the temporary file cleaner.
	  */
	 public void imprimirRelatorio(ServiceContext ctx) throws Exception {
		 SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;

	     try {
	    	 hnd = JapeSession.open();
	    	 Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	    	 BigDecimal ltvcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "ltvcodigo");
	    	 
	    	 EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	         jdbc = dwfEntityFacade.getJdbcWrapper();
	         // The JDBC session opened here supplies the report's connection. finally closes it
	         // with JdbcWrapper.closeSession before closing the JapeSession.
	         jdbc.openSession();
	         
	         JasperPrint jasperPrint = null;
	         String relatorioDIR = "";
	         SessionFile fileReport = null;
	         String chave = "";
	         
	         relatorioDIR = "WEB-INF/resources/reports/Parcelas_Nao_Paga.jrxml";
	         Collection<byte[]> colecaoArquivos = new ArrayList<byte[]>();
	         colecaoArquivos.add(IOUtils.toByteArray(ctx.getServletContext().getResourceAsStream(relatorioDIR)));
	         Report report = Report.load(colecaoArquivos);
	         
	         Map<String, Object> reportParams = new HashMap<String, Object>();
	         reportParams.put("PK_LTVCODIGO" , ltvcodigo);
	         
	         Element chaveElement = new Element("chave");
	         StringBuffer nomeArquivo = new StringBuffer();
	         nomeArquivo.append("Relatorio_");
	         nomeArquivo.append("BalanceteComparativo_");
	         // The file name ends with the current date in dd/MM/yyyy form.
	         nomeArquivo.append(TimeUtils.getNow("dd/MM/yyyy"));
	         
	         jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());
	         // A report with no pages becomes error TIM_E00068 instead of an empty PDF.
	         if (jasperPrint.getPages().size() == 0) {
	             throw SKError.registry(TSLevel.ERROR, "TIM_E00068", new Exception("Relatrio sem informao a ser exibida."));
	         }
	         byte[] printabelReport = JasperExportManager.exportReportToPdf(jasperPrint);
	         
	         fileReport = SessionFile.createSessionFile(nomeArquivo.toString(), "application/pdf", printabelReport);
	         // A fresh UIDGenerator id with the "relatorio_" prefix gives each request its own
	         // session attribute, so earlier PDFs are not overwritten.
	         chave =  "relatorio_" + UIDGenerator.getNextID();
	         
	         chaveElement.setAttribute("valor", chave);
	         HttpSession session = ctx.getHttpRequest().getSession();
	         // The file is stored on the session returned by MGESession.getSessaoPai, not directly
	         // on the request's session.
	         session = MGESession.getSessaoPai(session);
	         session.setAttribute(chave, fileReport);
	         fileReport.setCanSendViaEmail(true);
	         LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, fileReport);
	         ctx.getBodyElement().addContent(chaveElement);
	       
	         
	     } catch (Exception exc) {
	          exc.printStackTrace();
	          throwExceptionRollingBack(exc);
	          return;
	     } finally {
	    	 JdbcWrapper.closeSession(jdbc);
	    	 JapeSession.close(hnd);
	     }
	 }
	
	/**
	 * Groups TIMOEC rows into one EntityFieldOptionRule per OECOPCAOORIG and appends each
	 * OECOPCAODEST in row order. For example, rows (A,B), (A,C) and (B,A) give A with [B,C] and B
	 * with [A]. A duplicated row adds the same destination twice.
	 */
	private Collection<EntityFieldOptionRule> getOptionsRules() throws Exception {
		List<Map<String, Object>> optionsList = Query.findRows("SELECT OECOPCAOORIG, OECOPCAODEST FROM TIMOEC ORDER BY 1");

		Map<String, EntityFieldOptionRule> optionsRules = new HashMap<String, EntityFieldOptionRule>();
		
		EntityFieldOptionRule rule = null;
		
		for (Map<String, Object> option : optionsList){
			rule = optionsRules.get(option.get("OECOPCAOORIG"));
			
			if (rule == null){
				rule = new EntityFieldOptionRule((String) option.get("OECOPCAOORIG"), new ArrayList<String>());
				optionsRules.put((String) option.get("OECOPCAOORIG"), rule);
			}
			
			rule.getOpcoesDestino().add((String) option.get("OECOPCAODEST"));
		}
		
		return optionsRules.values();
	}
	
	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}
	
	/**
	 * Passes the bean's SessionContext to SPBeanUtils, so it relies on setSessionContext having
	 * been called first.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}
	
	
	/**
	 * Called by the EJB container. Stores the context later used by throwExceptionRollingBack and
	 * efetivarAcumulo.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	/**
	 * The bean holds no per-instance resource besides context, so these lifecycle callbacks have
	 * nothing to acquire or release.
	 */
	public void ejbActivate() throws EJBException, RemoteException {}
	public void ejbPassivate() throws EJBException, RemoteException {}
	public void ejbRemove() throws EJBException, RemoteException {}

}
