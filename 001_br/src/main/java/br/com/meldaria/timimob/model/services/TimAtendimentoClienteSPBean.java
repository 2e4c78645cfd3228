/*
 * Stateless EJB session bean that serves customer service ticket (SAC) operations. Each public
 * service method reads attributes from the request's "params" child and then either delegates to
 * SACHelper or works directly on entities through an EntityFacade. Some methods also write a
 * result onto the response body element. Every service method opens a JapeSession and closes it in
 * a finally block. Exceptions caught inside the try are printed and passed to
 * throwExceptionRollingBack, which hands them, along with the container-supplied context, to
 * SPBeanUtils.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.sac.SACHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * @EJBBean name="TimAtendimentoClienteSP"
 * jndiname="br/com/meldaria/timimob/model/services/TimAtendimentoClienteSP"
 * session-type="Stateless"
 * transaction-type="Container"
 */
public class TimAtendimentoClienteSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Set by the container through setSessionContext; throwExceptionRollingBack passes it to
	 * SPBeanUtils together with each caught failure.
	 */
	protected SessionContext context;

	/**
	 * Gravar o acompanhamento.
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void gravarAcompanhamento(ServiceContext ctx) throws Exception {
		// Declared outside the try so the finally block can close whatever handle open() returned,
		// even when a later step throws.
		SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			
			Element atendElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal sac = XMLUtils.getAttributeAsBigDecimal(atendElement, "sac");
			// When the "sac" attribute is absent the method does nothing: no record is created, no
			// error is raised and nothing is written to the response.
			if(sac != null) {
				String solicitacao = XMLUtils.getAttributeAsString(atendElement, "solicitacao");
				// The destination user defaults to the authenticated caller and is replaced only
				// when a raw "usuDestino" attribute exists; for example "42" gives 42. A
				// non-numeric value throws NumberFormatException, which the catch sends to
				// throwExceptionRollingBack.
				BigDecimal usuDestino = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
				String usuario = atendElement.getAttributeValue("usuDestino");
				if(usuario != null) {
					usuDestino = new BigDecimal(usuario);
				}
				Timestamp dataPrevista = XMLUtils.getAttributeAsTimestamp(atendElement, "dataPrevista");


				EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

				// A value object for TimAtendClienteAcompanhamento is obtained from the facade,
				// and only the four columns below are filled before createEntity persists it.
				DynamicVO TimAtendimentoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TimAtendClienteAcompanhamento");

				TimAtendimentoVO.setProperty("SCASAC", sac);
				TimAtendimentoVO.setProperty("SCASOLICITACAO", solicitacao);
				TimAtendimentoVO.setProperty("SCAUSUDEST", usuDestino);
				TimAtendimentoVO.setProperty("SCAPROMETIDO", dataPrevista);

				dwfFacade.createEntity("TimAtendClienteAcompanhamento",(EntityVO) TimAtendimentoVO);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Gravar o SAC fechado no acompanhamento.
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void gravarSACFechado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();

			// Uses getChild rather than getRequiredChild. The caller's user ID is stamped into
			// params as SACUSUARIO so that SACHelper receives it with the rest of the request.
			Element params = (Element) ctx.getRequestBody().getChild("params");
			XMLUtils.setAttibuteValue(params, "SACUSUARIO", ((AuthenticationInfo) ctx.getAutentication()).getUserID());

			SACHelper.gravarSACFechado(params);

			// The "sac" attribute is read after the helper call. For sac "57" the response gets a
			// message element whose text is "SAC de Nº 57 Incluído, Concluído, Fechado.".
			String sac = params.getAttributeValue("sac");
			sac = "SAC de Nº " + sac + " Incluído, Concluído, Fechado.";
			
			params = new Element("message");
			params.setText(sac);
			ctx.getBodyElement().addContent(params);
		} catch (Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Gravar o atendimento FECHADO no acompanhamento.
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void gravarAcompanhamentoFechado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			
			Element atendElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			// Unlike gravarAcompanhamento there is no presence check on "sac"; all values go to
			// SACHelper as read, with the same caller-or-usuDestino rule for the destination user.
			BigDecimal sac = XMLUtils.getAttributeAsBigDecimal(atendElement, "sac");
			String solicitacao = XMLUtils.getAttributeAsString(atendElement, "solicitacao");
			String resultado = XMLUtils.getAttributeAsString(atendElement, "resultado");
			BigDecimal usuDestino = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			String usuario = atendElement.getAttributeValue("usuDestino");
			if(usuario != null) {
				usuDestino = new BigDecimal(usuario);
			}
			
			SACHelper.gravarAcompanhamentoFechado(sac, solicitacao, resultado, usuDestino);
		} catch (Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Verificar se tem outro atendimento Aberto
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void temAtendimentoAberto(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();

			Element atendElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codSac = XMLUtils.getAttributeAsBigDecimal(atendElement, "sac");
			
			// This is the only helper call in the class made on an instance; the other operations
			// use static SACHelper methods.
			SACHelper timSacHelper = new SACHelper();
			boolean temAberto = timSacHelper.temAtendimentoAberto(codSac);

			Element aberto = new Element("aberto");
			// The response carries one element, aberto, whose value attribute is "S" when the
			// helper reports an open ticket and "N" otherwise.
			aberto.setAttribute("value", (temAberto ? "S" : "N") );
			
			ctx.getBodyElement().addContent(aberto);
			
		} catch (Exception exc){
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Buscar o Código do Tipo de Histórico (TimTipoSac)
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void buscaCodServico(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			
			// The system parameter is cast to BigDecimal, and its toString form becomes the
			// HISTORICO attribute on the response body.
			BigDecimal paramServ = (BigDecimal) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timsachistos");
			
			ctx.getBodyElement().setAttribute("HISTORICO", paramServ.toString());
			
		} catch (Exception exc){
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * pegar o Código do serviço dependendo do Tipo de histórico (TimTipoSac)
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void pegaCodServicoAtual(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

			Element atendElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codHistorico = XMLUtils.getAttributeAsBigDecimal(atendElement, "tipoHistorico");
			String origem = XMLUtils.getAttributeAsString(atendElement, "origem");
			
			// HISTORICO is "0" whenever "origem" or "tipoHistorico" is missing, and also when no
			// TimTipoSac row matches both values.
			if(origem != null) {
				if(codHistorico != null) {
					Collection<DynamicVO> topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TimTipoSac", " this.THICODIGO = ? AND this.THIORIGEM = ? ", new Object[] {codHistorico, origem}));
					// Only the first row the finder returns is used when several match.
					DynamicVO tipoHistoricoVO = topList.isEmpty() ? null : topList.iterator().next();
					
					BigDecimal codHist = tipoHistoricoVO == null ? BigDecimal.ZERO : tipoHistoricoVO.asBigDecimal("THICODHISTORICO");
					
					// The fractional part is dropped through toBigInteger, so a stored 12.00 is
					// sent as "12".
					ctx.getBodyElement().setAttribute("HISTORICO", codHist == null ? null : codHist.toBigInteger().toString());
				}else {
					ctx.getBodyElement().setAttribute("HISTORICO", "0");
				}
			}else {
				ctx.getBodyElement().setAttribute("HISTORICO", "0");
			}

		} catch (Exception exc){
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Concluir SAC.
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void concluirSac(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			SACHelper.concluirSAC(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"));

		} catch(Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Fechar SAC.
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void fecharSac(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			SACHelper.fecharSAC(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"));

		} catch(Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Preencher o estágio da O.S
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void estagioOS(ServiceContext ctx) throws Exception {
		// These reads happen before the session opens and outside the try, so a missing params
		// child propagates directly rather than through throwExceptionRollingBack.
		Element atendElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal codSac = XMLUtils.getAttributeAsBigDecimal(atendElement, "sac");
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

			String estagioOs = XMLUtils.getAttributeAsString(atendElement, "estagio");
			
			// The ticket is loaded by primary key codSac, and the change takes effect only when
			// the modified value object is handed back through setValueObject.
			PersistentLocalEntity ple = dwfFacade.findEntityByPrimaryKey("TimAtendimentoCliente", new Object[] {codSac});
			DynamicVO vo = (DynamicVO) ple.getValueObject();
			
			// No presence check here, so whatever getAttributeAsString returns for "estagio" is
			// written over SACESTAGIOOS; alterarDadosOS instead skips absent attributes.
			vo.setProperty("SACESTAGIOOS", estagioOs);
			ple.setValueObject((EntityVO) vo);
			
		} catch(Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Altera estagio da OS, Contestação, Quem Paga, Valor Serviço e Parceiro Prestador
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unused")
	public void alterarDadosOS(ServiceContext ctx) throws Exception {
		Element atendElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal codSac = XMLUtils.getAttributeAsBigDecimal(atendElement, "sac");
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			String contestacao = XMLUtils.getAttributeAsString(atendElement, "contestacao");
			String estagio = XMLUtils.getAttributeAsString(atendElement, "estagio");
			String quemPaga = XMLUtils.getAttributeAsString(atendElement, "quemPaga");
			BigDecimal valorOS = XMLUtils.getAttributeAsBigDecimal(atendElement, "valorOS");
			BigDecimal prestador = XMLUtils.getAttributeAsBigDecimal(atendElement, "prestador");
			
			EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
			
			PersistentLocalEntity ple = dwfFacade.findEntityByPrimaryKey("TimAtendimentoCliente", new Object[] {codSac});
			DynamicVO vo = (DynamicVO) ple.getValueObject();
			
			// Each column is overwritten only when its attribute is present, so a request carrying
			// just "quemPaga" leaves contestação, estágio, value and provider untouched.
			if(contestacao != null) {
				vo.setProperty("SACCONTESTACAO", contestacao);
			}
			if(estagio != null) {
				vo.setProperty("SACESTAGIOOS", estagio);
			}
			if(quemPaga != null) {
				vo.setProperty("SACQUEMPAGA", quemPaga);
			}
			if(valorOS != null) {
				vo.setProperty("SACVALORSERVICO", valorOS);
			}
			if(prestador != null) {
				vo.setProperty("SACCODPARCPREST", prestador);
			}
			ple.setValueObject((EntityVO) vo);
			
			
		} catch(Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Gerar o financeiro de um SAC que é solicitação de serviços.
	 * 
	 * @EJBMethod
	 */
	@SuppressWarnings("unchecked")
	public void gerarFinanceiro(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
			Element finanSacElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal sac = XMLUtils.getAttributeAsBigDecimal(finanSacElement, "sac");

			// Busca o SAC
			DynamicVO voSac = (DynamicVO) EntityFacadeFactoryW.newEntityFacade().findEntityByPrimaryKeyAsVO("TimAtendimentoCliente", sac);
			// Only tickets flagged SACEHOS = "S" may generate a payable; any other value,
			// including null, raises TIM_E01416.
			if(!"S".equals(voSac.asString("SACEHOS"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01416", new MGEModelException("Este SAC não é solicitação de serviços."));
			}
			
			// Valida se já tem geração
			Collection<DynamicVO> topListFin = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.TIMSAC = ? AND this.RECDESP = -1", new Object[] {sac}));
			if(!topListFin.isEmpty()) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01417", new MGEModelException("Já existe financeiro gerado para esta solicitação de serviços."));
			}


			BigDecimal parceiro = XMLUtils.getAttributeAsBigDecimal(finanSacElement, "parceiro");
			BigDecimal imovel = XMLUtils.getAttributeAsBigDecimal(finanSacElement, "imovel");
			BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(finanSacElement, "valor");
			// One timestamp serves DTNEG, DTVENC and DTVENCINIC, keeping the three dates
			// consistent within a record.
			Timestamp dataGeracao = new Timestamp(System.currentTimeMillis());

			// Four system parameters feed the record. The TOP and the bank account are checked for
			// existence below; the nature and title type are used unchecked.
			BigDecimal paramTop = (BigDecimal) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timsactoppagar");
			BigDecimal paramNat = (BigDecimal) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timsacnatpagar");
			BigDecimal paramConta = (BigDecimal) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timsaccta");
			BigDecimal paramTipTit = (BigDecimal) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timsactiptit");
			Collection<DynamicVO> topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] {paramTop}));
			if(topList.size() <= 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01418", new MGEModelException("A TOP (" + paramTop + ") vinculada ao parâmetro TIMSACTOPPAGAR não existe."));
			}
			DynamicVO topSacVO = topList.iterator().next();
			// The operation type's DHALTER is stored as DHTIPOPER on the record.
			Timestamp dataTop = topSacVO.asTimestamp("DHALTER");

			// The topList variable is reused here for the bank account lookup.
			topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", "this.CODCTABCOINT = ?", new Object[] {paramConta}));
			if(topList.size() <= 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01419", new MGEModelException("A conta (" + paramConta + ") vinculada ao parâmetro TIMSACCTA não existe."));
			}
			DynamicVO contaVO = topList.iterator().next();
			// The record's company (CODEMP) is taken from the bank account rather than from the
			// request.
			BigDecimal empresaConta = contaVO.asBigDecimal("CODEMP");


			DynamicVO financeiroVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
			financeiroVO.setProperty("CODPARC", parceiro);
			financeiroVO.setProperty("NUMNOTA", sac);
			financeiroVO.setProperty("CODNAT", paramNat);
			financeiroVO.setProperty("CODTIPOPER", paramTop);
			financeiroVO.setProperty("CODTIPTIT", paramTipTit);
			financeiroVO.setProperty("DHTIPOPER", dataTop);
			financeiroVO.setProperty("CODCTABCOINT", paramConta);
			// The request value is rounded to two decimal places before it is stored as VLRDESDOB.
			financeiroVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valor,2));
			// DTENTSAI and DTNEG are date-only values, with the time cleared, whereas both due
			// dates keep the full generation time.
			financeiroVO.setProperty("DTENTSAI", TimeUtils.clearTime(TimeUtils.getNow()));
			financeiroVO.setProperty("DTNEG",  TimeUtils.clearTime(dataGeracao));
			financeiroVO.setProperty("DTVENC", dataGeracao);
			financeiroVO.setProperty("DTVENCINIC", dataGeracao);
			// RECDESP -1 is the value the duplicate check above searches for.
			financeiroVO.setProperty("RECDESP", new BigDecimal(-1));
			financeiroVO.setProperty("CODEMP", empresaConta);
			// For sac 123 the history reads "Pagamento referente ao SAC de número 123", and
			// NUMNOTA and TIMSAC are both 123.
			financeiroVO.setProperty("HISTORICO", "Pagamento referente ao SAC de número " + sac.toString());
			// The record is always created as the single installment, number 1.
			financeiroVO.setProperty("TIMPARCELA", new BigDecimal(1));
			financeiroVO.setProperty("TIMSAC", sac);
			financeiroVO.setProperty("TIMIMOVEL", imovel);

			dwfFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
		} catch(Exception exc) {
			exc.printStackTrace();
			throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Delegates to SPBeanUtils; no method in this class calls it.
	 */
	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Every service method's catch block ends here, passing the failure and the stored context to
	 * SPBeanUtils.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	/**
	 * Called by the container; stores the context that throwExceptionRollingBack relies on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
		// nada por enquanto
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		// nada por enquanto
	}

	public void ejbRemove() throws EJBException, RemoteException {
		// nada por enquanto
	}
}
