/*
 * Service bean for FAC records and the keys of each linked imovel. Each public method takes a
 * ServiceContext, reads the params element of the request body, opens a JapeSession, does its work
 * and closes the session in a finally block. The single-record methods update an entity through an
 * EntityFacade or run a native count query. The *Novo methods walk every iprImovel element under
 * params, delegate to a new ImovelChavesHelper, annotate or drop each element, and return the
 * detached params as the response. Any exception is printed and passed to
 * throwExceptionRollingBack, which uses the SessionContext stored by setSessionContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.chaves.ImovelChavesHelper;
import br.com.meldaria.timimob.model.chaves.InfoChave;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

public class TimFACSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Compared against the request's origem attribute with the constant on the left, so a missing
	 * origem matches neither constant and takes no origin-specific branch.
	 */
	private static final String ORIGEM_FAC = "FAC";
	private static final String ORIGEM_APRESENTACAO = "APRESENTACAO";

	/**
	 * Stored by setSessionContext and handed to SPBeanUtils on every failure; it stays null until
	 * that method has been called.
	 */
	protected SessionContext context;

	/**
	 * Loads the TimFichaAtendimentoCliente entity by its single key facCodigo and stamps
	 * FACDHENTCHAVE with the current time, then writes the value object back through
	 * setValueObject.
	 */
	public void gravarDHImpressaoTermo(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {

			hnd = JapeSession.open();

			dwfFacade = EntityFacadeFactoryW.newEntityFacade();

			final Element termoElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final BigDecimal facCodigo = XMLUtils.getAttributeAsBigDecimal(termoElement, "facCodigo");

			PersistentLocalEntity facEntity = dwfFacade.findEntityByPrimaryKey("TimFichaAtendimentoCliente",
					new Object[] { facCodigo });

			final DynamicVO facVO = (DynamicVO) facEntity.getValueObject();

			// The timestamp comes from the server clock, not from any value sent by the client.
			facVO.setProperty("FACDHENTCHAVE", new Timestamp(System.currentTimeMillis()));

			facEntity.setValueObject((EntityVO) facVO);

		} catch (final Exception e) {

			e.printStackTrace();

			this.throwExceptionRollingBack(e);

		} finally {

			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the helper's corretor code as element text, e.g. <corretor>12</corretor>; no request
	 * params are read, and a null code fails at toString and goes through the rollback path.
	 */
	public void getCorretorFAC(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			final Element corretor = new Element("corretor");

			corretor.setText(new ImovelChavesHelper().getCodCorretor().toString());

			ctx.getBodyElement().addContent(corretor);

		} catch (final Exception e) {

			e.printStackTrace();

			this.throwExceptionRollingBack(e);

		} finally {

			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies the proposal fields from params onto the TimImovelFAC entity whose key is built from
	 * iprFac and then iprImovel, in that array order.
	 */
	public void realizarProposta(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {

			hnd = JapeSession.open();

			dwfFacade = EntityFacadeFactoryW.newEntityFacade();

			final Element reservaChaveElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final BigDecimal iprFac = XMLUtils.getAttributeAsBigDecimal(reservaChaveElement, "iprFac");
			final BigDecimal iprImovel = XMLUtils.getAttributeAsBigDecimal(reservaChaveElement, "iprImovel");
			final String iprPropPara = XMLUtils.getAttributeAsString(reservaChaveElement, "iprPropPara");
			final String iprPropEstagio = XMLUtils.getAttributeAsString(reservaChaveElement, "iprPropEstagio");
			final BigDecimal iprVlrMin = XMLUtils.getAttributeAsBigDecimal(reservaChaveElement, "iprVlrMin");
			final BigDecimal iprVlrMax = XMLUtils.getAttributeAsBigDecimal(reservaChaveElement, "iprVlrMax");
			final Timestamp iprDtLimite = XMLUtils.getAttributeAsTimestamp(reservaChaveElement, "iprDtLimite");
			final BigDecimal motivoDesist = XMLUtils.getAttributeAsBigDecimal(reservaChaveElement, "iprMotivoDesist");
			// Unlike the other values, which are attributes, the observation is read from the
			// content of a child element.
			final String iprObsDevolucao = XMLUtils.getContentChildAsString(reservaChaveElement, "iprObsDevolucao");

			PersistentLocalEntity imovelFacEntity = dwfFacade.findEntityByPrimaryKey("TimImovelFAC",
					new Object[] { iprFac, iprImovel });

			final DynamicVO imovelFacVO = (DynamicVO) imovelFacEntity.getValueObject();

			imovelFacVO.setProperty("IPRPROPESTAGIO", iprPropEstagio);
			imovelFacVO.setProperty("IPRPROPPARA", iprPropPara);
			imovelFacVO.setProperty("IPRPROPVLRMIN", iprVlrMin);
			imovelFacVO.setProperty("IPRPROPVLRMAX", iprVlrMax);
			imovelFacVO.setProperty("IPRPROPDTLIM", iprDtLimite);
			imovelFacVO.setProperty("IPROBSDEVOLUCAO", iprObsDevolucao);
			imovelFacVO.setProperty("IPRMTVDESIST", motivoDesist);

			// Writes the modified value object back; all seven properties are set to exactly what
			// the request held.
			imovelFacEntity.setValueObject((EntityVO) imovelFacVO);

		} catch (final Exception e) {

			e.printStackTrace();

			this.throwExceptionRollingBack(e);

		} finally {

			JapeSession.close(hnd);
		}
	}

	/**
	 * Counts TIMIPR rows for one imovel whose IPRPROPESTAGIO is P or A, keeping them only while
	 * that imovel's IMVESTAGIO is CP, and returns the count as <propostas quantidade="n"/>.
	 */
	public void getQuantidadePropostas(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final BigDecimal imovel = XMLUtils.getAttributeAsBigDecimal(params, "imovel");

			final StringBuilder whereImovelsSB = new StringBuilder();

			// COUNT(*) without GROUP BY always yields one row, so an imovel with no matching rows
			// gives QTDE 0 rather than an empty result.
			whereImovelsSB.append(" SELECT COUNT(*) QTDE  ");
			whereImovelsSB.append(" FROM TIMIPR IPR INNER JOIN TIMIMV IMV ON IMV.IMVCODIGO = IPR.IPRIMOVEL ");
			whereImovelsSB.append(" WHERE IPR.IPRIMOVEL = ? AND ");
			whereImovelsSB.append("  IPR.IPRPROPESTAGIO IN ('P', 'A') AND ");
			whereImovelsSB.append("  IMV.IMVESTAGIO = 'CP' ");

			final ResultSetVisitor rsetImoveis = new ResultSetVisitor();

			// The imovel code is bound to the single ? placeholder instead of being concatenated
			// into the SQL text.
			final Query queryImoveis = new Query(EntityFacadeFactory.getDWFFacade(), whereImovelsSB.toString(),
					new Object[] { imovel }, rsetImoveis);

			queryImoveis.execute();

			final BigDecimal qtdePropostas = (BigDecimal) rsetImoveis.getFirstValue("QTDE");

			final Element propostas = new Element("propostas");
			propostas.setAttribute("quantidade", qtdePropostas.toString());

			ctx.getBodyElement().addContent(propostas);

		} catch (final Exception e) {

			e.printStackTrace();

			this.throwExceptionRollingBack(e);

		} finally {

			JapeSession.close(hnd);
		}
	}

	/**
	 * Cada elemento iprImovel representa um imóvel (atributo iprImovel) da FAC
	 * informada em iprFac
	 * 
	 * <br>
	 * <br>
	 * <b>params (obrigatório)</b>
	 * 
	 * <ul>
	 * <li>iprFac (obrigatório)
	 * <li>origem
	 * <li>iprImovel (obrigatório)
	 * </ul>
	 * 
	 * <br>
	 * <br>
	 * <b>Retorno</b>
	 * 
	 * <ul>
	 * <li>disponibilidadeChave (sempre)
	 * <li>seqFila (quando a disponibilidadeChave estiver em "NF-PF")
	 * <li>primeiraFacFila (quando a origem for FAC e a disponibilidadeChave for "ER")
	 * <li>motivoIndisponibilidade (quando a origem for FAC e a disponibilidadeChave
	 * for "IN")
	 * <li>isInteressado (quando a origem for APRESENTACAO)
	 * <li>controlaChaves, em params (quando a origem for APRESENTACAO)
	 * </ul>
	 */
	public void verificaStatusChavesNovo(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			// A new helper is built for each request; none is kept in a field.
			ImovelChavesHelper helper = new ImovelChavesHelper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final BigDecimal facCod = new BigDecimal(params.getAttributeValue("iprFac"));

			// Both flags are false when origem is absent or has any other value; each iprImovel
			// then gets only disponibilidadeChave and, depending on it, seqFila.
			final boolean origFac = ORIGEM_FAC.equals(params.getAttributeValue("origem"));

			final boolean origApr = ORIGEM_APRESENTACAO.equals(params.getAttributeValue("origem"));

			// getDescendants matches iprImovel elements at any depth under params, not only direct
			// children, and each one is annotated in place on the request tree.
			for (Iterator<Element> iprImovelIterator = params.getDescendants(new ElementFilter("iprImovel"))
					; iprImovelIterator.hasNext();) {

				final Element iprImovel = iprImovelIterator.next();
				final BigDecimal imvCod = new BigDecimal(iprImovel.getAttributeValue("iprImovel"));
				final String status = helper.verificarStatusChaveDoImovel(facCod, imvCod);

				iprImovel.setAttribute("disponibilidadeChave", status);

				// The seqFila lookup runs only when safeContains matches the status against
				// "NF-PF"; cancelaReservaChavesNovo uses the same test to decide which
				// reservations to cancel.
				if (StringUtilsImob.safeContains("NF-PF", status)) {
					iprImovel.setAttribute("seqFila", helper.getSequenciaFila(facCod, imvCod).toString());
				}

				if (origFac) {

					if ("ER".equals(status)) {
						iprImovel.setAttribute("primeiraFacFila", helper.getPrimeiraFacFila(imvCod).toString());
					}

					else if ("IN".equals(status)) {
						iprImovel.setAttribute("motivoIndisponibilidade", helper.motivoIndisponibilidade(imvCod));
					}

				} else if (origApr) {

					// se a origem for APRESENTAÇÃO
					iprImovel.setAttribute("isInteressado", (helper.isInteressado(facCod, imvCod) ? "S" : "N"));

				}

			}

			if (origApr) {
				params.setAttribute("controlaChaves", helper.controlaChaves() ? "S" : "N");
			}

			// detach takes params out of the request body; JDOM refuses to add an element that
			// still has a parent, so the detach must happen before addContent, as in the other
			// *Novo methods.
			ctx.getBodyElement().addContent(params.detach());

		} catch (final Exception exc) {

			exc.printStackTrace();

			this.throwExceptionRollingBack(exc);

		} finally {

			JapeSession.close(hnd);
		}

	}

	/**
	 * Solicita as chaves de todos os imóveis do contexto, desde que a
	 * disponibilidadeChave do imóvel esteja em "DI-PF"; os demais imóveis são
	 * retirados do retorno
	 */
	public void solicitaChavesNovo(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			ImovelChavesHelper helper = new ImovelChavesHelper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final BigDecimal facCod = new BigDecimal(params.getAttributeValue("iprFac"));

			for (Iterator<Element> iprImovelIterator = params.getDescendants(new ElementFilter("iprImovel"))
					; iprImovelIterator.hasNext();) {

				final Element iprImovel = iprImovelIterator.next();
				// The status is read from the request rather than recomputed, so the decision
				// rests on the disponibilidadeChave the client sends, such as the value
				// verificaStatusChavesNovo writes.
				final String disponibilidadeChave = iprImovel.getAttributeValue("disponibilidadeChave");

				if (StringUtilsImob.safeContains("DI-PF",
						disponibilidadeChave)) {
					final BigDecimal imvCod = new BigDecimal(iprImovel.getAttributeValue("iprImovel"));
					// localChave and numeroChave are taken from the InfoChave that the helper
					// returns for this FAC and imovel.
					final InfoChave infoChave = helper.solicitarChaveDoImovel(facCod, imvCod);
					iprImovel.setAttribute("localChave", infoChave.getLocal());
					iprImovel.setAttribute("numeroChave", infoChave.getDescricao());
				} else {
					// Iterator.remove deletes the element from params itself, so the response
					// lists only the imoveis whose keys were requested.
					iprImovelIterator.remove();
				}
			}

			ctx.getBodyElement().addContent(params.detach());

		} catch (final Exception exc) {

			exc.printStackTrace();

			this.throwExceptionRollingBack(exc);

		} finally {

			JapeSession.close(hnd);
		}

	}

	/**
	 * Returns keys for each imovel whose request status matches "EV", passing the same motivo,
	 * optional iprImob code and optional observation to every call, and marks each imovel with
	 * retornouVisita S or N.
	 */
	public void devolverChavesNovo(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			ImovelChavesHelper helper = new ImovelChavesHelper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final BigDecimal facCod = new BigDecimal(params.getAttributeValue("iprFac"));

			// iprMotivo is required: if the attribute is missing, new BigDecimal(null) throws and
			// the call goes through the rollback path.
			final BigDecimal iprMotivo = new BigDecimal(params.getAttributeValue("iprMotivo"));

			String iprObsDevolucao = null;
			try {
				// If the iprObsDevolucao child is missing, getChild returns null; the
				// NullPointerException is swallowed and the observation stays null.
				iprObsDevolucao = params.getChild("iprObsDevolucao").getText();
			} catch (NullPointerException ignored) {
			}

			// iprImob is optional and lenient: if it is absent or not numeric (e.g. "abc"), imbCod
			// stays null and the call does not fail.
			BigDecimal imbCod = null;
			try {
				final String iprImob = params.getAttributeValue("iprImob");
				if (iprImob != null) {
					imbCod = new BigDecimal(iprImob);
				}
			} catch (NumberFormatException ignored) {
			}

			for (Iterator<Element> iprImovelIterator = params.getDescendants(new ElementFilter("iprImovel"))
					; iprImovelIterator.hasNext();) {

				final Element iprImovel = iprImovelIterator.next();
				final String disponibilidadeChave = iprImovel.getAttributeValue("disponibilidadeChave");

				if (StringUtilsImob.safeContains("EV", disponibilidadeChave)) {
					final BigDecimal imvCod = new BigDecimal(iprImovel.getAttributeValue("iprImovel"));
					final boolean resultado = helper.devolverChaveDoImovel(facCod, imvCod, iprMotivo, imbCod, iprObsDevolucao);
					iprImovel.setAttribute("retornouVisita", resultado ? "S" : "N");
				} else {
					iprImovelIterator.remove();
				}
			}

			ctx.getBodyElement().addContent(params.detach());

		} catch (final Exception exc) {

			exc.printStackTrace();

			this.throwExceptionRollingBack(exc);

		} finally {

			JapeSession.close(hnd);
		}

	}

	/**
	 * Adds this FAC to the key queue of each imovel whose request status matches "DI-ER-IN" under
	 * safeContains and writes the helper's returned string into seqFila; every other imovel is
	 * removed from the response.
	 */
	public void reservaChavesNovo(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			ImovelChavesHelper helper = new ImovelChavesHelper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final BigDecimal facCod = new BigDecimal(params.getAttributeValue("iprFac"));

			for (Iterator<Element> iprImovelIterator = params.getDescendants(new ElementFilter("iprImovel"))
					; iprImovelIterator.hasNext();) {

				final Element iprImovel = iprImovelIterator.next();
				final String disponibilidadeChave = iprImovel.getAttributeValue("disponibilidadeChave");

				if (StringUtilsImob.safeContains("DI-ER-IN", disponibilidadeChave)) {

					final BigDecimal imvCod = new BigDecimal(iprImovel.getAttributeValue("iprImovel"));
					final String resultado = helper.reservarChaveDoImovel(facCod, imvCod);
					iprImovel.setAttribute("seqFila", resultado);

				} else {
					iprImovelIterator.remove();
				}
			}

			ctx.getBodyElement().addContent(params.detach());

		} catch (final Exception exc) {

			exc.printStackTrace();

			this.throwExceptionRollingBack(exc);

		} finally {

			JapeSession.close(hnd);
		}

	}

	/**
	 * For each imovel whose status is NF, moves this FAC to the front of the key queue and returns
	 * the new position as seqFila.
	 */
	public void priorizaReservaChavesNovo(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			ImovelChavesHelper helper = new ImovelChavesHelper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final BigDecimal facCod = new BigDecimal(params.getAttributeValue("iprFac"));

			for (Iterator<Element> iprImovelIterator = params.getDescendants(new ElementFilter("iprImovel"))
					; iprImovelIterator.hasNext();) {


				final Element iprImovel = iprImovelIterator.next();
				final String disponibilidadeChave = iprImovel.getAttributeValue("disponibilidadeChave");

				// This is exact equality, unlike the safeContains checks in the sibling methods,
				// so only the plain value NF qualifies.
				if ("NF".equals(disponibilidadeChave)) {

					final BigDecimal imvCod = new BigDecimal(iprImovel.getAttributeValue("iprImovel"));
					final BigDecimal resultado = helper.irParaInicioFila(facCod, imvCod);
					iprImovel.setAttribute("seqFila", resultado.toString());

				} else {
					iprImovelIterator.remove();
				}
			}

			ctx.getBodyElement().addContent(params.detach());

		} catch (final Exception exc) {

			exc.printStackTrace();

			this.throwExceptionRollingBack(exc);

		} finally {

			JapeSession.close(hnd);
		}

	}

	/**
	 * For each imovel whose request status matches "NF-PF", takes this FAC out of the key queue
	 * and reports the helper's result as cancelouReserva S or N; other imoveis are removed.
	 */
	public void cancelaReservaChavesNovo(final ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			ImovelChavesHelper helper = new ImovelChavesHelper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final BigDecimal facCod = new BigDecimal(params.getAttributeValue("iprFac"));

			for (Iterator<Element> iprImovelIterator = params.getDescendants(new ElementFilter("iprImovel"))
					; iprImovelIterator.hasNext();) {

				final Element iprImovel = iprImovelIterator.next();
				final String disponibilidadeChave = iprImovel.getAttributeValue("disponibilidadeChave");

				if (StringUtilsImob.safeContains("NF-PF", disponibilidadeChave)) {

					final BigDecimal imvCod = new BigDecimal(iprImovel.getAttributeValue("iprImovel"));
					final boolean resultado = helper.sairDaFila(facCod, imvCod);
					iprImovel.setAttribute("cancelouReserva", resultado ? "S" : "N");

				} else {
					iprImovelIterator.remove();
				}
			}

			ctx.getBodyElement().addContent(params.detach());

		} catch (final Exception exc) {

			exc.printStackTrace();

			this.throwExceptionRollingBack(exc);

		} finally {

			JapeSession.close(hnd);
		}

	}

	protected void setupContext(ServiceContext ctx) throws Exception {

		SPBeanUtils.setupContext(ctx);

	}

	/**
	 * Delegates to SPBeanUtils with the stored SessionContext; every catch block in this class
	 * calls it after printing the stack trace.
	 */
	protected void throwExceptionRollingBack(final Throwable e) throws MGEModelException {

		SPBeanUtils.throwExceptionRollingBack(e, this.context);

	}

	/**
	 * The container calls this before any business method, and the context it stores is the one
	 * throwExceptionRollingBack uses.
	 */
	@Override
	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {

		this.context = ctx;
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	} // IGNORAR

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	} // IGNORAR

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	} // IGNORAR
}
