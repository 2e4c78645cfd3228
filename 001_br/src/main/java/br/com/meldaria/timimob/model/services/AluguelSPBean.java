/*
 * Exposes the rental and transfer operations of the lease module as session bean service methods
 * that read their input from the request XML in a ServiceContext. Most methods follow the same
 * sequence: open a JapeSession, check the user's permission for a resource and action, parse the
 * parameters, delegate to a helper from the aluguel or edi packages, and write any result back
 * into the response body. Any failure is routed through throwExceptionRollingBack, which uses the
 * SessionContext stored by setSessionContext, so the container context must be set before a
 * failure can roll back. Every path closes the session handle in a finally block.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.timimob.model.aluguel.AlterarVariosAlugueis;
import br.com.meldaria.timimob.model.aluguel.AlugueisNegociacaoHelper;
import br.com.meldaria.timimob.model.aluguel.CalculoJurosMultaHelper;
import br.com.meldaria.timimob.model.aluguel.CancelaImpressoesNegociacaoHelper;
import br.com.meldaria.timimob.model.aluguel.IncluirDtlsAluguel;
import br.com.meldaria.timimob.model.aluguel.IncluirDtlsNegociacaoHelper;
import br.com.meldaria.timimob.model.aluguel.Negociacao;
import br.com.meldaria.timimob.model.aluguel.RepassesAluguelHelper;
import br.com.meldaria.timimob.model.utils.BeanUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FileUtils;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthorizationHelper;
import br.com.meldaria.timimob.model.utils.edi.GeraEDIHelper;
import br.com.meldaria.timimob.model.utils.edi.TipoEDI;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Stateless in practice: the only instance state is the container-supplied SessionContext, and
 * each service method builds its own helpers per call.
 */
public class AluguelSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the container through setSessionContext and read only by throwExceptionRollingBack,
	 * which needs it to mark the transaction for rollback.
	 */
	protected SessionContext context;

	/**
	 * Generates the rents of one lease negotiation from its already generated instalments; the
	 * contract and negotiation codes come from the params element.
	 */
	public void gerarAlugueisNegociacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// The session is opened before the permission check so the check and the helper run in
			// the same session, which the finally block closes on every path.
			hnd = JapeSession.open();
			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			// A denied permission is registered with SKError under its own code and thrown inside
			// the try, so it reaches the same rollback path as any other failure.
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratolocacao", "geraralu")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01208",
						new MGEModelException("Usuário logado não possui permissão para gerar aluguéis."));
			}

			// new BigDecimal fails with an exception on a missing or non-numeric attribute, and
			// that exception is rolled back like any other.
			BigDecimal codContratoLocacao = new BigDecimal(ctx.getRequestBody().getChild("params")
					.getAttributeValue("contratoLocacao"));
			BigDecimal codNegociacao = new BigDecimal(ctx.getRequestBody().getChild("params")
					.getAttributeValue("contador"));

			// Gera os Aluguéis para a negociação baseado nas parcelas geradas.
			AlugueisNegociacaoHelper alugueisNegociacaoHelper = new AlugueisNegociacaoHelper();
			alugueisNegociacaoHelper.gerar(codContratoLocacao, codNegociacao);
		} catch (Exception e) {
			// If throwExceptionRollingBack ever returns without throwing, the return ends the
			// method quietly; the finally block still closes the session.
			throwExceptionRollingBack(e);
			return;
		} finally {
			// Runs on success and on failure; the handle may still be null if open itself threw.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Changes several rents of a negotiation at once and returns the helper's message to the
	 * caller in a response element named menssagem.
	 */
	public void alterarAlugueisNegociacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratolocacao", "alteraralu")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01209",
						new MGEModelException("Usuário logado não possui permissão para alterar aluguéis."));
			}

			// The whole XML parsing is kept in buildHelperAltVariosFromXML, so this method only
			// checks the permission, runs the change and writes the result.
			AlterarVariosAlugueis alterarVariosAlugueis = buildHelperAltVariosFromXML(ctx);

			String mensagem = alterarVariosAlugueis.alterar();

			// The element name is spelled menssagem, and clients reading the response must use
			// that exact spelling.
			XMLUtils.addContentElement(ctx.getBodyElement(), "menssagem", mensagem);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the multi-rent change helper from the params element; contract and negotiation are
	 * required attributes, while the other values are read from child element content.
	 */
	private AlterarVariosAlugueis buildHelperAltVariosFromXML(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		// The getRequired variants raise an error when the attribute is absent, so a request
		// without contract or negotiation fails before the helper is built.
		BigDecimal loccodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contratoLocacao");
		BigDecimal lcrcontador = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contador");
		// Starting instalment, rent value, due day and fee are taken from child element text, not
		// from attributes, unlike the two codes above.
		BigDecimal parcelaIni = XMLUtils.getContentChildAsBigDecimal(params, "parcelaIni");
		BigDecimal vlrAluguel = XMLUtils.getContentChildAsBigDecimal(params, "vlrAluguel");
		BigDecimal diaVencIni = XMLUtils.getContentChildAsBigDecimal(params, "diaVenc");
		BigDecimal vlrTarifa = XMLUtils.getContentChildAsBigDecimal(params, "vlrTarifa");
		// The child element name is atulizarInqResp; a request using any other spelling does not
		// reach this flag.
		boolean atualizarInqResp = XMLUtils.getContentChildAsBoolean(params, "atulizarInqResp");

		AlterarVariosAlugueis helper = new AlterarVariosAlugueis(loccodigo, lcrcontador, parcelaIni, vlrAluguel,
				diaVencIni, vlrTarifa, atualizarInqResp);

		return helper;
	}

	/**
	 * Adds the same breakdown entry to several rents of a negotiation, selected by instalment
	 * range and first due date, and reports how many entries were created.
	 */
	public void incluirVariosDetalhamentosNegociacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratolocacao", "dtlVarAlt")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01210", new MGEModelException(
						"Usuário logado não possui permissão para incluir detalhamentos em vários aluguéis."));
			}

			// The contract and negotiation codes are converted directly with new BigDecimal, while
			// the range, date and partner values go through XMLUtils attribute readers.
			Element xmlParams = ctx.getRequestBody().getChild("params");
			IncluirDtlsAluguel params = new IncluirDtlsAluguel();
			params.setContratoLocacao(new BigDecimal(xmlParams.getAttributeValue("contratoLocacao")));
			params.setCodNegociacao(new BigDecimal(xmlParams.getAttributeValue("contador")));
			params.setParcelaIni(XMLUtils.getAttributeAsBigDecimal(xmlParams, "parcelaIni"));
			params.setParcelaFim(XMLUtils.getAttributeAsBigDecimal(xmlParams, "parcelaFim"));
			params.setDtVencInicial(XMLUtils.getAttributeAsTimestamp(xmlParams, "dtVencIni"));
			params.setParceiroDespesa(XMLUtils.getAttributeAsBigDecimal(xmlParams, "parceiroDesp"));
			params.setDtlHistorico(XMLUtils.getContentChildAsBigDecimal(xmlParams, "DTLHISTORICO"));

			// Flags and text fields such as complement, receive-from, transfer-to, interest, admin
			// fee, IRRF and guaranteed are passed on as raw child text, exactly as received.
			params.setDtlComplemento(xmlParams.getChildText("DTLCOMPLEMENTO"));
			params.setRecebeDe(xmlParams.getChildText("DTLRECEBEDE"));
			params.setRepassapara(xmlParams.getChildText("DTLREPASSAPARA"));
			params.setJurosMulta(xmlParams.getChildText("DTLJUROSMULTA"));
			params.setTaxaAdm(xmlParams.getChildText("DTLTAXAADM"));
			params.setIncideIRRF(xmlParams.getChildText("DTLIRRF"));
			params.setValor(XMLUtils.getContentChildAsBigDecimal(xmlParams, "DTLVALOR"));
			params.setDtlGarantido(xmlParams.getChildText("DTLGARANTIDO"));

			IncluirDtlsNegociacaoHelper incluirDtlsNegociacaoHelper = new IncluirDtlsNegociacaoHelper(params);

			// The returned count is the number of breakdown entries the helper inserted; it is
			// placed in the message attribute, so zero yields "Foram gerados 0 detalhamento(s).".
			int dtls = incluirDtlsNegociacaoHelper.incluir();

			ctx.getBodyElement().setAttribute("message", String.format("Foram gerados %s detalhamento(s).", dtls));
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Delegates the cancellation of the negotiation's printouts entirely to
	 * CancelaImpressoesNegociacaoHelper, which receives the whole request context; this method
	 * neither opens a JapeSession nor checks a permission itself.
	 */
	public void cancelaImpressoesNegociacao(ServiceContext ctx) throws Exception {
		try {
			CancelaImpressoesNegociacaoHelper cancelaImpressoesNegociacaoHelper = new CancelaImpressoesNegociacaoHelper(
					ctx);
			cancelaImpressoesNegociacaoHelper.cancelar();
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Generates rent transfers through RepassesAluguelHelper, which reads its own parameters from
	 * the context.
	 */
	public void gerarRepasses(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "gerepasses")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01211",
						new MGEModelException("Usuário logado não possui permissão para gerar repasses."));
			}

			RepassesAluguelHelper repassesAluguelHelper = new RepassesAluguelHelper();
			repassesAluguelHelper.gerar(ctx);
		} catch (Throwable e) {
			// This method catches Throwable rather than Exception, so errors as well as exceptions
			// go through the rollback.
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Runs the helper's smart transfer generation under its own permission action, separate from
	 * the plain transfer generation.
	 */
	public void gerarRepasseInteligente(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "gerepintel")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01212",
						new MGEModelException("Usuário logado não possui permissão para gerar repasse inteligente."));
			}

			RepassesAluguelHelper repassesAluguelHelper = new RepassesAluguelHelper();
			repassesAluguelHelper.gerarRepasseInteligente(ctx);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels transfers through the static RepassesAluguelHelper.cancelar; like gerarRepasses it
	 * rolls back on any Throwable.
	 */
	public void cancelarRepasses(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "cancearrep")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01213",
						new MGEModelException("Usuário logado não possui permissão para cancelar repasses."));
			}

			// The helper reads which transfers to cancel directly from the request context.
			RepassesAluguelHelper.cancelar(ctx);
		} catch (Throwable e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Closes a lease contract at a given stage and end date, optionally as a withdrawal, while a
	 * session property marks that a contract closing is in progress.
	 */
	public void extinguirContratoLocacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// The flag is set first, before the permission check, and is reset to FALSE in the
			// finally block, so code called during finalizarContrato can see TRUE and the flag
			// never stays set after this call, even on failure.
			JapeSession.putProperty("br.com.meldaria.timimob.model.services.finalizarContrato", Boolean.TRUE);

			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratolocacao", "finalizar")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01214",
						new MGEModelException("Usuário logado não possui permissão para finalizar o contrato."));
			}

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal loccodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contratoLocacao");
			String locestagio = XMLUtils.getRequiredAttributeAsString(params, "estagio");
			Timestamp dtEncerramento = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtEncer");
			// desistencia is optional, unlike the three attributes above, which must be present.
			boolean ehDesistencia = XMLUtils.getAttributeAsBoolean(params, "desistencia");

			// Static call: the contract closing needs no helper instance, only the four values
			// parsed above.
			AlugueisNegociacaoHelper.finalizarContrato(loccodigo, locestagio, dtEncerramento, ehDesistencia);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			// The flag is reset before the session is closed, because the property belongs to the
			// session that is still open at this point.
			JapeSession.putProperty("br.com.meldaria.timimob.model.services.finalizarContrato", Boolean.FALSE);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Calculates interest and penalties for the instalments described in the request and returns
	 * the calculated data without saving it.
	 */
	public void calcularJurosMulta(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "wjuromulta")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01215",
						new MGEModelException("Usuário logado não possui permissão para cálcular juros e multas."));
			}

			// The grace days are a required module parameter; a missing parameter fails here,
			// before any calculation starts.
			int diasCarencia = MGEParameters.requiredAsBigDecimal("mge.tim",
					"br.com.meldaria.timimob.parametro.timdiascaralu").intValue();
			// The grace days must be in the session before newInstanceFromXML and
			// calcularJurosMulta run, because the helper reads them from this property.
			JapeSession.putProperty(CalculoJurosMultaHelper.JAPE_PROPERTY_DIAS_CARENCIA, diasCarencia);

			// The helper is built from the request XML, and its result is appended to the response
			// body as XML.
			CalculoJurosMultaHelper jurosMultaHelper = CalculoJurosMultaHelper.newInstanceFromXML(ctx);
			jurosMultaHelper.calcularJurosMulta();
			ctx.getBodyElement().addContent(jurosMultaHelper.getXMLJurosMulta());
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same steps as calcularJurosMulta, but the helper saves the results with gravarJurosMulta
	 * before returning them.
	 */
	public void gravaJurosMulta(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			// Saving needs two permissions, cjuromulta and then wjuromulta; each denial has its
			// own error code, and the first one that fails stops the method.
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "cjuromulta")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01217",
						new MGEModelException(
								"Usuário logado não possui permissão para cálcular e então os dados não podem ser gravados."));
			}
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "wjuromulta")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01216",
						new MGEModelException("Usuário logado não possui permissão para gravar."));
			}

			// Read and stored in the session before the helper is created, for the same reason as
			// in calcularJurosMulta.
			int diasCarencia = MGEParameters.requiredAsBigDecimal("mge.tim",
					"br.com.meldaria.timimob.parametro.timdiascaralu").intValue();
			JapeSession.putProperty(CalculoJurosMultaHelper.JAPE_PROPERTY_DIAS_CARENCIA, diasCarencia);

			CalculoJurosMultaHelper calculoJurosMultaHelper = CalculoJurosMultaHelper.newInstanceFromXML(ctx);

			calculoJurosMultaHelper.gravarJurosMulta();

			ctx.getBodyElement().addContent(calculoJurosMultaHelper.getXMLJurosMulta());

		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Corrects a savings-type deposit up to today by compounding the monthly quotations of the
	 * savings currency taken from the module parameter, and returns the corrected value and
	 * today's date.
	 */
	public void corrigirValorDeposito(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			dwfFacade = EntityFacadeFactoryW.newEntityFacade();

			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal vlrDeposito = XMLUtils.getAttributeAsBigDecimal(params, "vlrDeposito");
			Timestamp dtDeposito = XMLUtils.getAttributeAsTimestamp(params, "dtDeposito");
			BigDecimal codContratoLocacao = XMLUtils.getAttributeAsBigDecimal(params, "contratoLocacao");

			Timestamp dtAtual = new Timestamp(System.currentTimeMillis());

			// The currency comes from the savings currency parameter; if no Moeda row matches it,
			// the error names the parameter so it can be fixed in setup.
			BigDecimal codMoeda = (BigDecimal) MGECoreParameter.getParameter("mge.tim",
					"br.com.meldaria.timimob.parametro.timcodmoepoupa");
			DynamicVO moedaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Moeda", codMoeda);
			if (moedaVO == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01218", new MGEModelException(
						"A Moeda (" + codMoeda + ") vinculada ao parâmetro TIMCODMOEPOUPA não existe."));
			}

			DynamicVO contratoLocacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TimLocacao",
					codContratoLocacao);

			// Only contracts whose LOCGARANTIA is PO may be corrected; any other guarantee type is
			// rejected before any quotation is read.
			if (!"PO".equals(contratoLocacaoVO.asString("LOCGARANTIA"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01219",
						new MGEModelException(
								"Somente em contratos de locação com tipo de Garantia 'Poupança' é possivel corrigir o valor do depósito."));
			}

			// The anniversary is the day of month of the deposit, compared with today's day to
			// decide whether the current month already counts.
			int diaAniversario = TimeUtils.getDayOfMonth(dtDeposito);
			int diaAtual = TimeUtils.getDayOfMonth(dtAtual);
			// Days 29 to 31 are capped at 28 so that every month has a matching day; a deposit on
			// the 31st uses quotations of the 28th.
			diaAniversario = diaAniversario < 29 ? diaAniversario : 28;

			// The expected number of quotations is this month difference, minus one when today's
			// day is before the anniversary. Example: with 3 months of difference and the
			// anniversary on the 10th, on the 5th 2 quotations are expected and on the 10th 3.
			int diferencaMeses = (int) TimeUtils.getDifferenceInMonths(dtAtual, dtDeposito);

			// Somente quando já engordou um mes e foi depois do dia do aniversário.
			int qtdIteracoes = (diaAtual >= diaAniversario) ? diferencaMeses : diferencaMeses - 1;

			// Selects quotations of the savings currency dated strictly after the deposit and up
			// to today, only on the anniversary day, ordered by date so the compounding below
			// follows time order.
			FinderWrapper finderIndices = new FinderWrapper("CotacaoMoeda",
					"this.CODMOEDA = ? AND onlyDate(this.DTMOV) > onlyDate(?) AND onlyDate(this.DTMOV) <= onlyDate(?) AND TimDay(dtmov) = ? ",
					new Object[] { codMoeda, dtDeposito, dtAtual, diaAniversario });
			finderIndices.setOrderBy("this.DTMOV");

			@SuppressWarnings("unchecked")
			Collection<DynamicVO> indiceColl = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderIndices);

			/*
			 * Considerando que os indices estao corretamente dispostos no intervalo de
			 * datas, se a qtd de índices retornados for menor que a quantidade de
			 * iterações, quer dizer que nem todos os juros estão lançados para fazer o
			 * cálculo.
			 */

			if (indiceColl.size() < qtdIteracoes) {
				// Because the collection is ordered by DTMOV, the last element visited is the most
				// recent quotation found, which is added to the error message when one exists.
				DynamicVO utimaCotacaoVO = null;
				for (DynamicVO indiceVO : indiceColl) {
					utimaCotacaoVO = indiceVO;
				}

				StringBuilder sbErro = new StringBuilder();
				sbErro.append("Cotações da moeda (");
				sbErro.append(moedaVO.asString("NOMEMOEDA"));
				sbErro.append(") estão desatualizadas para o período de ");
				sbErro.append(TimeUtils.formataDDMMYYYY(dtDeposito));
				sbErro.append(" até ");
				sbErro.append(TimeUtils.formataDDMMYYYY(dtAtual));
				sbErro.append(".");

				// When no quotation exists in the period, the message stops after the period and
				// gives no last date.
				if (utimaCotacaoVO != null) {
					sbErro.append("A moeda utilizada ");
					sbErro.append(utimaCotacaoVO.asBigDecimal("CODMOEDA"));
					sbErro.append(" com a última cotação para esta poupança foi realizada em ");
					sbErro.append(TimeUtils.formataDDMMYYYY(utimaCotacaoVO.asTimestamp("DTMOV")));
					sbErro.append(".");
				}

				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00661",
						new MGEModelException(sbErro.toString()));
			}

			// The running value starts at the deposit; each quotation, multiplied by the current
			// running value and divided by BigDecimalUtil.CEM_VALUE, is added, so each month's
			// gain is computed on the value already corrected by earlier months.
			BigDecimal vlrCorrigido = vlrDeposito;
			for (DynamicVO indiceVO : indiceColl) {
				vlrCorrigido = vlrCorrigido.add(BigDecimalUtil
						.divide(indiceVO.asBigDecimal("COTACAO").multiply(vlrCorrigido), BigDecimalUtil.CEM_VALUE, 64));
			}

			// The response reuses the element name params and holds today's date and the corrected
			// value formatted as currency with 2 decimal places; the value is rounded only here,
			// not during the compounding.
			Element vlrAplicadoElem = new Element("params");
			vlrAplicadoElem.setAttribute("dtAtual", TimeUtils.formataDDMMYYYY(dtAtual));
			vlrAplicadoElem.setAttribute("vlrCorrigido", BigDecimalUtil.formatCurrency(vlrCorrigido, 2));

			ctx.getBodyElement().addContent(vlrAplicadoElem);

		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Generates a lease EDI file and stores it in the parent HTTP session under a key given by the
	 * caller, where a later request can read it.
	 */
	public void gerarArquivo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Valida permissão de acesso ao serviço.
			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "gertxt")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01220",
						new MGEModelException("Usuário atual não possui permissão para executar está operação."));
			}

			GeraEDIHelper geraEDIHelper = new GeraEDIHelper(TipoEDI.LOCACAO);
			File file = geraEDIHelper.gerarEDI(ctx);

			byte[] data = FileUtils.readBytes(file);
			// The key is read from a child named param, singular, not from params as in the other
			// methods.
			String chaveSessaoArquivo = ctx.getRequestBody().getChild("param").getAttributeValue("chaveSessaoArquivo");

			// The file bytes are wrapped in a SessionFile under the generated file's name, and
			// replacePontoDoArquivo returns the instance that is actually stored.
			SessionFile sessionFile = SessionFile.createSessionFile(file.getName(), null, data);
			sessionFile = GeraEDIHelper.replacePontoDoArquivo(sessionFile);

			// The file is stored in the parent session returned by MGESession.getSessaoPai, not in
			// the session of this request.
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			session.setAttribute(chaveSessaoArquivo, sessionFile);
		} catch (Exception e) {
			// Unlike the other methods, failures here are printed and rethrown through
			// MGEModelException.throwMe instead of throwExceptionRollingBack.
			e.printStackTrace();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes the rents of a negotiation identified by contract and negotiation code; no
	 * permission check runs before the helper is called.
	 */
	public void removerAlugueisNegociacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal codContratoLocacao = new BigDecimal(params.getAttributeValue("contratoLocacao"));
			BigDecimal negociacao = new BigDecimal(params.getAttributeValue("contador"));

			AlugueisNegociacaoHelper helper = new AlugueisNegociacaoHelper();
			helper.removerAlugueis(codContratoLocacao, negociacao);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Extends the rents of a negotiation by the number of months given; all three attributes are
	 * required.
	 */
	public void prorrogarAlugueis(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal contrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
			BigDecimal negociacao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "negociacao");
			BigDecimal qtdMeses = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdMeses");

			Negociacao negHelper = new Negociacao(contrato, negociacao);
			// qtdMeses is converted with intValue, so any fractional part of the request value is
			// dropped before the extension.
			negHelper.prorrogarAlugueis(qtdMeses.intValue());
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Answers, for each requested param element, the value of the module parameter it names, and
	 * sends the same elements back in the response.
	 */
	public void getAlugueisRepassesParameters(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = ctx.getRequestBody().getChild("params");

			// getDescendants finds param elements at any depth below params, not only direct
			// children.
			@SuppressWarnings("unchecked")
			Iterator<Element> paramIterator = (Iterator<Element>) params.getDescendants(new ElementFilter("param"));

			while (paramIterator.hasNext()) {
				Element param = paramIterator.next();
				// Both name and group must come from the request; the check below runs before any
				// parameter is read.
				String paramName = param.getAttributeValue("name");
				String groupName = param.getAttributeValue("group");
				// a tela lê somente os parâmetros de locação do próprio módulo
				if (!"mge.tim".equals(groupName) || paramName == null || !paramName.startsWith("br.com.meldaria.timimob.parametro.")) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01722",
							new MGEModelException("Parâmetro não permitido: " + paramName));
				}
				// The value is returned as text through toString, whatever type the parameter
				// holds.
				String value = MGECoreParameter.getParameter(groupName, paramName).toString();
				// The group attribute is removed, so the answer carries only name, value and,
				// where it applies, exists.
				param.removeAttribute("group");
				param.setAttribute("value", value);

				// For the two operation type parameters, exists is S or N depending on whether the
				// value is present as CODTIPOPER in TGFTOP.
				if (paramName.endsWith(".timtopgeralug") || paramName.endsWith(".timtopmfd")) {
					param.setAttribute("exists",
							RepassesAluguelHelper.cadastroExiste("TGFTOP", "CODTIPOPER", value) ? "S" : "N");
				}
			}

			// detach removes params from the request so it can be attached to the response body,
			// since a JDOM element can have only one parent.
			ctx.getBodyElement().addContent(params.detach());
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove parcela de uma alguel negociado via parâmetros passados pela chave.
	 * 
	 * @param ctx Contexto da requisição
	 * @throws Exception
	 */
	public void removerAlugDaParcela(ServiceContext ctx) throws Exception {
		// Only the contract and negotiation codes come from attributes; the starting instalment is
		// read from the content of a child element.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal codContratoLocacao = new BigDecimal(params.getAttributeValue("contratoLocacao"));
			BigDecimal lcrcontador = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contador");
			BigDecimal parcelaIni = XMLUtils.getContentChildAsBigDecimal(params, "parcelaIni");

			AlugueisNegociacaoHelper helper = new AlugueisNegociacaoHelper();
			helper.removerAlugDaParcela(codContratoLocacao, lcrcontador, parcelaIni);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Helper de apoio
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	protected void setupContext(ServiceContext ctx) throws Exception {
		// Forwards to SPBeanUtils.setupContext; none of the service methods in this class call it.
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Single exit point for failures: the exception is passed together with the stored
	 * SessionContext so that BeanUtils can roll back and rethrow.
	 */
	protected void throwExceptionRollingBack(Throwable exc) throws MGEModelException {
		BeanUtils.throwRollingBack(exc, context);
	}

	// METODOS ANULADOS
	public void ejbActivate() throws EJBException, RemoteException {
	}

	/**
	 * Empty, like ejbActivate and ejbRemove: the bean holds no resources to release or restore
	 * between container lifecycle events.
	 */
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 * context se torna atributo da classe apra o controle de rollback
	 * 
	 * 
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Stored so that throwExceptionRollingBack can roll back the container transaction when a
		// service method fails.
		this.context = ctx;
	}

	/**
	 * Nothing to release: sessions are opened and closed inside each service method.
	 */
	public void ejbRemove() throws EJBException, RemoteException {
	}

}
