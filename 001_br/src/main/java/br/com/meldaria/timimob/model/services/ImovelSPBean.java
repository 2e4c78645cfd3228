/*
 * Serves property operations called with a ServiceContext: each reads its parameters from an XML
 * or JSON request body, works inside a JapeSession, and appends its results to the response body.
 * Many of the methods print the stack trace on failure and pass the exception to
 * throwExceptionRollingBack, which hands it to SPBeanUtils together with the SessionContext the
 * container stored through setSessionContext. Photo listing scans a property folder and its
 * "thumb" subfolder. The stage operations check the "dispimv" permission and then rewrite
 * IMVESTAGIO. The lookup operations read entities and database functions. geocodificar does its
 * work on a thread of its own, with its own authentication and session.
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
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.chaves.ImovelChavesHelper;
import br.com.meldaria.timimob.model.fotos.AutorizacaoEnvioFotosHelper;
import br.com.meldaria.timimob.model.fotos.FotosImovelHelper;
import br.com.meldaria.timimob.model.fotos.PedidoPorEvento;
import br.com.meldaria.timimob.model.fotos.ThumbGeneratorProgress;
import br.com.meldaria.timimob.model.fotos.ThumbnailsManager;
import br.com.meldaria.timimob.model.imoveis.BuscarImoveisApresentacaoHelper;
import br.com.meldaria.timimob.model.imoveis.BuscarImoveisHelper;
import br.com.meldaria.timimob.model.imoveis.geocoderesolver.GeocoderResolverHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.JsonUtils;
import br.com.meldaria.timimob.model.utils.RepositoryUtils;
import br.com.meldaria.timimob.model.utils.TimXMLUtils;
import br.com.meldaria.timimob.model.utils.imoveis.ImovelEstagioHelper;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.imageio.ImageIO;

import org.jdom.Element;

/**
 * The only instance state is the container's SessionContext, so every operation builds what it
 * needs from the ServiceContext it receives.
 */
public class ImovelSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Set by the container in setSessionContext. It is read only by throwExceptionRollingBack, so
	 * it must be set before any failing call reaches that method.
	 */
	protected SessionContext context;

	/**
	 * JSON variant of the photo listing. It requires imvcodigo in the JSON body and turns each
	 * element from getListaFotos into a JSON object. It sorts them into "fotos" and "thumbs"
	 * arrays. Failures are registered as TIM_E00906 instead of going through
	 * throwExceptionRollingBack.
	 */
	public void getFotosImovel(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			BigDecimal imvcodigo = JsonUtils.getRequiredAsBigDecimal(ctx.getJsonRequestBody(), "imvcodigo");
			List<Element> listaFotos = getListaFotos(imvcodigo);
			JsonArray fotos = new JsonArray();
			JsonArray thumbs = new JsonArray();
			for (Element fotoEl : listaFotos) {
				JsonObject foto = new JsonObject();

				foto.add("name", new JsonPrimitive(fotoEl.getAttributeValue("name")));
				foto.add("url", new JsonPrimitive(fotoEl.getAttributeValue("url")));
				foto.add("type", new JsonPrimitive(fotoEl.getAttributeValue("type")));
				// getListaFotos stores the sizes as strings, so they are parsed back to numbers
				// here; for example, "800" becomes 800.0.
				foto.add("width", new JsonPrimitive(Double.parseDouble(fotoEl.getAttributeValue("width"))));
				foto.add("height", new JsonPrimitive(Double.parseDouble(fotoEl.getAttributeValue("height"))));

				// The split depends on the type attribute set by getListaFotos. Any element whose
				// type is not exactly "foto" goes into thumbs.
				if ("foto".equals(fotoEl.getAttributeValue("type"))) {
					fotos.add(foto);
				} else {
					thumbs.add(foto);
				}
			}

			JsonObject result = new JsonObject();
			result.add("fotos", fotos);
			result.add("thumbs", thumbs);

			ctx.setJsonResponse(result);
		} catch (Throwable e) {
			e.printStackTrace();
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00906", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * XML variant: expects <params imvcodigo="..."/> and appends the thumb and foto elements
	 * directly to the response body. It opens no JapeSession of its own.
	 */
	public void getListaFotos(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal imvcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "imvcodigo");

		ctx.getBodyElement().addContent(getListaFotos(imvcodigo));
	}

	/**
	 * Thumbnails from the "thumb" subfolder come first in the list, then full photos from the
	 * property folder itself. A missing folder adds nothing, so a property without photos yields
	 * an empty list.
	 */
	private List<Element> getListaFotos(BigDecimal imvcodigo) throws Exception {
		List<Element> listaFotos = new ArrayList<Element>();

		File pathImovelFotos = FotosImovelHelper.pathImovelFotos(imvcodigo);
		File pathImovelThumbnails = new File(pathImovelFotos, "thumb");

		if (pathImovelThumbnails.exists()) {
			// Names are lowercased and trimmed before the suffix test, so "FOTO.JPG " is accepted.
			// Only png, jpg and jpeg files pass.
			File[] thumbs = pathImovelThumbnails.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					name = name.toLowerCase().trim();
					return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
				}
			});

			if (thumbs != null && thumbs.length > 0) {
				for (File thumb : thumbs) {
					Element thumbEl = new Element("thumb");

					// The link is built by FotosImovelHelper.buildLink from the property code and
					// the bare file name, the same call used for the full photos below.
					thumbEl.setAttribute("url", FotosImovelHelper.buildLink(imvcodigo, thumb.getName()));
					thumbEl.setAttribute("type", "thumb");
					// The whole image is decoded just to read its width and height, so the cost
					// grows with the size and number of files.
					BufferedImage img = ImageIO.read(thumb);
					thumbEl.setAttribute("width", String.valueOf(img.getWidth()));
					thumbEl.setAttribute("height", String.valueOf(img.getHeight()));
					thumbEl.setAttribute("name", thumb.getName());
					listaFotos.add(thumbEl);
				}
			}
		}

		if (pathImovelFotos.exists()) {
			// The "thumb" subfolder is not picked up here, because its name carries no image
			// suffix and the filter rejects it.
			File[] fotos = pathImovelFotos.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					name = name.toLowerCase().trim();
					return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
				}
			});

			if (fotos != null && fotos.length > 0) {
				for (File foto : fotos) {
					Element fotoEl = new Element("foto");

					fotoEl.setAttribute("url", FotosImovelHelper.buildLink(imvcodigo, foto.getName()));
					fotoEl.setAttribute("type", "foto");
					BufferedImage img = ImageIO.read(foto);
					fotoEl.setAttribute("width", String.valueOf(img.getWidth()));
					fotoEl.setAttribute("height", String.valueOf(img.getHeight()));
					fotoEl.setAttribute("name", foto.getName());
					listaFotos.add(fotoEl);
				}
			}
		}

		return listaFotos;
	}

	/**
	 * Starts a background thread and returns at once. The caller gets no result and never sees a
	 * failure from the work, which is only printed. The request context is not used inside the
	 * thread.
	 */
	public void geocodificar(final ServiceContext ctx) throws Exception {

		Thread task = new Thread(new Runnable() {
			public void run() {
				JapeSession.SessionHandle hnd = null;
				// The request's authentication is not passed to the thread. It builds its own with
				// fixed values and registers it before doing any work.
				final AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
				final ServiceContext sctx = new ServiceContext(null);
				try {

					// Authentication and service context are made current on the new thread before
					// the session is opened and JapeContext is set up. The finally block
					// unregisters both so the thread leaves nothing bound.
					authInfo.makeCurrent();
					sctx.setAutentication(authInfo);
					sctx.makeCurrent();

					hnd = JapeSession.open();
					// Timeouts are turned off so a long run of coordinate resolution is not cut
					// short. Low priority is requested for the session.
					hnd.setCanTimeout(false);
					hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

					JapeContext.setup(authInfo);
					GeocoderResolverHelper geocoderHelper = new GeocoderResolverHelper();
					geocoderHelper.resolverCoordenadas();
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					JapeSession.close(hnd);
					AuthenticationInfo.unregistry();
					sctx.unregistry();
				}
			}
		});

		task.start();
	}

	/**
	 * Expects <pedidosPorEvento codimv recriarThumbnail> with children that each carry nupev. It
	 * fills a PedidoPorEvento, makes sure the thumb folder exists and runs ThumbnailsManager. An
	 * <info> element is always appended; it holds <avisos> only when messages came back.
	 */
	public void gerarThumbnails(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element pedidosPorEventoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidosPorEvento");
			List<Element> pedidosPorEventoList = pedidosPorEventoElem.getChildren();

			ThumbnailsManager thumbMgm = new ThumbnailsManager();
			PedidoPorEvento ped = new PedidoPorEvento();
			ped.setImvCodigo(XMLUtils.getRequiredAttributeAsBigDecimal(pedidosPorEventoElem, "codimv"));
			ped.setRecriarThumbnails(XMLUtils.getAttributeAsBoolean(pedidosPorEventoElem, "recriarThumbnail"));

			// The path is the property's pedido-de-evento folder plus "/thumb". mkdirs also
			// creates missing parents, and its false result when the folder already exists is
			// ignored.
			File pastaFotos = RepositoryUtils.getFile(FotosImovelHelper.getPastaPedidoEvento(ped.getImvCodigo(), true) + "/" + "thumb");
			pastaFotos.mkdirs();

			Collection<BigDecimal> nupevs = new LinkedList<BigDecimal>();
			BigDecimal nupev = null;
			// Every child is read whatever its tag name. A child without nupev throws before any
			// thumbnail is generated. The LinkedList keeps the request order.
			for (Element pedidoPorEventoEl : pedidosPorEventoList) {
				nupev = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoPorEventoEl, "nupev");
				nupevs.add(nupev);
			}

			ped.setPedidos(nupevs);

			Element info = new Element("info");
			Collection<String> msgs = thumbMgm.gerarThumbnails(ped);
			if (!msgs.isEmpty()) {
				info.addContent(this.buildAvisos(msgs));
			}
			ctx.getBodyElement().addContent(info);
		} catch (Exception e) {
			// Progress is cleared before the rollback so that getThumbGeneratorProgress stops
			// reporting a run that has failed.
			AutorizacaoEnvioFotosHelper.cleanThumbGeneratorProgress();
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Meant to be polled while thumbnails are generated. A <progress> element is appended only
	 * when progress exists and totalFotos is above zero; otherwise the body stays empty. No
	 * session is opened here.
	 */
	public void getThumbGeneratorProgress(ServiceContext ctx) throws Exception {

		try {

			ThumbGeneratorProgress thumbProgress = ThumbnailsManager.getProgress();
			if (thumbProgress != null && thumbProgress.getTotalFotos() > 0) {
				Element progressElem = new Element("progress");

				progressElem.setAttribute("totalFotos", String.valueOf(thumbProgress.getTotalFotos()));
				progressElem.setAttribute("qtdFotosGeradas", String.valueOf(thumbProgress.getQtdFotosGeradas()));
				progressElem.setAttribute("progress", String.valueOf(thumbProgress.getProgress()));

				ctx.getBodyElement().addContent(progressElem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Answers with the NUPEV of the property's pedido de evento as the text of an <ftp> element,
	 * for example <ftp>42</ftp>.
	 */
	public void vincularFtpImovel(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codImv = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codimv");
			DynamicVO ftpVO = FotosImovelHelper.getPedidoEventoImovel(codImv, true);
			BigDecimal nupev = ftpVO.asBigDecimal("NUPEV");
			Element caminhoFtpElem = new Element("ftp");

			caminhoFtpElem.setText(nupev.toString());
			ctx.getBodyElement().addContent(caminhoFtpElem);

		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets the property's stage to "DI" after checking the "dispimv" permission for the current
	 * user. On denial it registers TIM_E01382 with the user name, or an empty name if the name is
	 * null. Unlike the suspension methods, it neither records the previous stage nor sets the
	 * "modificando" session flag.
	 */
	public void disponibilizarImovel(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			MGEAuthorizationManager authorManager = new MGEAuthorizationManager();
			if (!authorManager.possuiAcesso("br.com.meldaria.tim.cad.imoveis", "dispimv", authInfo.getUserID())) {
				String userName = authInfo.getName();
				if (userName == null) {
					userName = "";
				}
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01382", new MGEModelException("Usuário " + userName + " logado no sistema não possui permissão para disponibilizar imóvel."));
			}

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codImv = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codimv");
			// The primary key is passed here as a bare BigDecimal; the suspension methods wrap it
			// in an Object[].
			PersistentLocalEntity persistentImovel = dwfEntityFacade.findEntityByPrimaryKey("TimImovel", codImv);
			DynamicVO imovelVO = (DynamicVO) persistentImovel.getValueObject();
			imovelVO.setProperty("IMVESTAGIO", "DI");
			persistentImovel.setValueObject((EntityVO) imovelVO);
			// The notification runs after the stage update in the same session. An exception from
			// either step goes through throwExceptionRollingBack.
			ImovelChavesHelper helperChaves = new ImovelChavesHelper();
			helperChaves.notificarAtualizarProximo(codImv);
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves the current stage through ImovelEstagioHelper.adicionarEstagio and then overwrites it
	 * with "ST", so removerSuspensao can restore it later. It uses the same permission check as
	 * disponibilizarImovel, with error code TIM_E01383.
	 */
	public void suspenderTemporariamente(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			MGEAuthorizationManager authorManager = new MGEAuthorizationManager();
			if (!authorManager.possuiAcesso("br.com.meldaria.tim.cad.imoveis", "dispimv", authInfo.getUserID())) {
				String userName = authInfo.getName();
				if (userName == null) {
					userName = "";
				}
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01383", new MGEModelException("Usuário " + userName + " logado no sistema não possui permissão para disponibilizar imóvel."));
			}

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codImv = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codimv");

			// The "modificando" flag is set before the entity is loaded and changed. The finally
			// block resets it to FALSE even when the change fails.
			JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.TRUE);

			PersistentLocalEntity persistentImovel = dwfEntityFacade.findEntityByPrimaryKey("TimImovel", new Object[] { codImv });
			DynamicVO imovelVO = (DynamicVO) persistentImovel.getValueObject();
			// The stage must be read and recorded before setProperty runs. In the other order,
			// "ST" itself would be recorded.
			ImovelEstagioHelper.adicionarEstagio(imovelVO.asBigDecimal("IMVCODIGO"), imovelVO.asString("IMVESTAGIO"));

			imovelVO.setProperty("IMVESTAGIO", "ST");
			persistentImovel.setValueObject((EntityVO) imovelVO);
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.FALSE);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reverses suspenderTemporariamente. removerEstagio is given "ST" and returns the stage to
	 * write back. For example, suspending a property at "DI" records "DI" and sets "ST"; removal
	 * then writes whatever removerEstagio returns for that property. The permission check is the
	 * same, with code TIM_E01384.
	 */
	public void removerSuspensao(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			MGEAuthorizationManager authorManager = new MGEAuthorizationManager();
			if (!authorManager.possuiAcesso("br.com.meldaria.tim.cad.imoveis", "dispimv", authInfo.getUserID())) {
				String userName = authInfo.getName();
				if (userName == null) {
					userName = "";
				}
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01384", new MGEModelException("Usuário " + userName + " logado no sistema não possui permissão para disponibilizar imóvel."));
			}

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codImv = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codimv");
			JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.TRUE);
			PersistentLocalEntity persistentImovel = dwfEntityFacade.findEntityByPrimaryKey("TimImovel", new Object[] { codImv });
			DynamicVO imovelVO = (DynamicVO) persistentImovel.getValueObject();
			imovelVO.setProperty("IMVESTAGIO", ImovelEstagioHelper.removerEstagio(imovelVO.asBigDecimal("IMVCODIGO"), "ST"));
			persistentImovel.setValueObject((EntityVO) imovelVO);
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			// Reset in finally, like in suspenderTemporariamente, so the flag never stays TRUE
			// after the call.
			JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.FALSE);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Passes the <entity> child of the request to BuscarImoveisHelper and appends its result. If
	 * the child is absent, getChild returns null and that null is passed on as it is.
	 */
	public void getGridData(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element params = ctx.getRequestBody().getChild("entity");

			BuscarImoveisHelper find = new BuscarImoveisHelper(params);
			find.find();
			ctx.getBodyElement().addContent(find.getResult());
		} catch (Exception exc) {
			exc.printStackTrace();
			this.throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Hands the <prompt-parameters> child, or null if it is absent, to the presentation search and
	 * appends what it returns.
	 */
	public void getListApresentacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element params = ctx.getRequestBody().getChild("prompt-parameters");

			BuscarImoveisApresentacaoHelper buscaHelper = new BuscarImoveisApresentacaoHelper();

			ctx.getBodyElement().addContent(buscaHelper.executarBusca(params));
		} catch (Exception exc) {
			exc.printStackTrace();
			this.throwExceptionRollingBack(exc);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the VIMFPI rows for the property. Each row becomes an element named by its FIELD
	 * column, with a DESCRICAO attribute and CDATA content taken from the column whose name equals
	 * FIELD. For example, FIELD="AREA" and AREA=120 give <AREA DESCRICAO="..."> with 120 inside.
	 * There is no catch block: errors propagate unchanged after the session is closed.
	 */
	@SuppressWarnings("unchecked")
	public void getMaisFields(ServiceContext ctx) throws Exception {
		BigDecimal imvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "imvcodigo");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			final ResultSetVisitor rsetv = new ResultSetVisitor();
			Query q = new Query("SELECT * FROM VIMFPI WHERE IMVCODIGO = ? ", imvCodigo, rsetv);
			q.execute();

			Element imv = new Element("imv");
			Element field = null;
			for (final Map<String, Object> row : rsetv.getRows()) {
				field = new Element((String) row.get("FIELD"));
				field.setAttribute("DESCRICAO", (String) row.get("DESCRICAO"));
				// The value is looked up through FIELD as an indirect column name. A null value
				// becomes an empty string instead of "null".
				TimXMLUtils.setCDataContent(field, String.valueOf((row.get((String) row.get("FIELD")) != null ? row.get((String) row.get("FIELD")) : "")));
				imv.addContent(field);
			}

			ctx.getBodyElement().addContent(imv);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Builds the extra property information: the distinct owners as <prop> elements, the
	 * captadores of the rental and sale contracts, and the label/value pairs from
	 * TIM_FIELDSMENURETROAPR. Like getMaisFields, it has no catch block.
	 */
	@SuppressWarnings("unchecked")
	public void getMaisInfos(ServiceContext ctx) throws Exception {
		BigDecimal imvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "imvCodigo");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
			FinderWrapper finderProp = new FinderWrapper("TimProprietario", " IMPIMOVEL = ? ", imvCodigo);
			Collection<DynamicVO> propList = dwf.findByDynamicFinderAsVO(finderProp);
			// The HashSet removes duplicate partner codes, so an owner listed in several
			// TimProprietario rows appears once. The order of the <prop> elements follows the set,
			// not the query.
			Set<BigDecimal> propSet = new HashSet<BigDecimal>();
			for (DynamicVO propVO : propList) {
				propSet.add(propVO.asBigDecimal("IMPPROPRIETARIO"));
			}
			List<Element> props = new ArrayList<Element>();
			Element propEl = null;
			DynamicVO parcVO;
			for (BigDecimal codparc : propSet) {
				propEl = new Element("prop");
				propEl.setAttribute("codParc", codparc.toString());
				parcVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Parceiro", codparc);
				// Null contact fields become empty strings, so every <prop> element carries all
				// seven attributes.
				propEl.setAttribute("descr", StringUtils.getNullAsEmpty(parcVO.asString("NOMEPARC")));
				propEl.setAttribute("telefone", StringUtils.getNullAsEmpty(parcVO.asString("TELEFONE")));
				propEl.setAttribute("email", StringUtils.getNullAsEmpty(parcVO.asString("EMAIL")));
				propEl.setAttribute("fax", StringUtils.getNullAsEmpty(parcVO.asString("FAX")));
				propEl.setAttribute("telefone01", StringUtils.getNullAsEmpty(parcVO.asString("TIMTELEFONE01")));
				propEl.setAttribute("telefone02", StringUtils.getNullAsEmpty(parcVO.asString("TIMTELEFONE02")));
				props.add(propEl);
			}

			ctx.getBodyElement().addContent(props);

			DynamicVO imovelVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimImovel", imvCodigo);

			// IMVULTADM and IMVULTADMVENDA hold contract numbers. capLoc and capVen are added only
			// when buscarCaptador finds a partner.
			parcVO = buscarCaptador(imovelVO.asBigDecimal("IMVULTADM"));
			if (parcVO != null) {
				Element cap = new Element("capLoc");
				cap.setAttribute("codParc", parcVO.asBigDecimal("CODPARC").toString());
				cap.setAttribute("descr", parcVO.asString("NOMEPARC"));
				ctx.getBodyElement().addContent(cap);
			}

			parcVO = buscarCaptador(imovelVO.asBigDecimal("IMVULTADMVENDA"));
			if (parcVO != null) {
				Element cap = new Element("capVen");
				cap.setAttribute("codParc", parcVO.asBigDecimal("CODPARC").toString());
				cap.setAttribute("descr", parcVO.asString("NOMEPARC"));
				ctx.getBodyElement().addContent(cap);
			}

			// The loop below reads the columns KEY and VALUE. The dialect-1 query aliases CHAVE
			// and VALOR to those same names, so one loop serves both SQL forms.
			String sql = " SELECT KEY,VALUE FROM  TABLE(TIM_FIELDSMENURETROAPR(?)) ";
			// dialect 1 calls the function qualified by schema, without TABLE()
			if (1 == dwf.getDSDescriptor().getDialect()) {
				sql = " SELECT CHAVE \"KEY\", VALOR VALUE FROM MELDARIA.TIM_FIELDSMENURETROAPR(?) ";
			}

			final ResultSetVisitor rsetv = new ResultSetVisitor();
			Query query = new Query(sql, imvCodigo, rsetv);
			query.execute();

			Element infosRetroAd = new Element("infosRetroAd");
			Element imvField = null;
			for (final Map<String, Object> row : rsetv.getRows()) {

				imvField = new Element("field");
				// Each row becomes <field><label/><value/></field> with CDATA content. A null key
				// or value becomes an empty string.
				XMLUtils.addCDATAContentElement(imvField, "label", StringUtils.getNullAsEmpty(row.get("KEY")));
				XMLUtils.addCDATAContentElement(imvField, "value", StringUtils.getNullAsEmpty(row.get("VALUE")));

				infosRetroAd.addContent(imvField);
			}

			ctx.getBodyElement().addContent(infosRetroAd);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Delegates entirely to ImovelChavesHelper and appends the element it returns. No session is
	 * opened here.
	 */
	public void getChavesInfo(ServiceContext ctx) throws Exception {
		BigDecimal imvcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "imvcodigo");
		ImovelChavesHelper chavesHelper = new ImovelChavesHelper();
		Element chaves = chavesHelper.getChavesInfo(imvcodigo);
		ctx.getBodyElement().addContent(chaves);
	}

	/**
	 * Computes the description with the database function TIM_GERADESCRICAO, stores it in
	 * IMVDESCRICAO and persists it. The response body is left unchanged. Dialect 1 calls the
	 * schema-qualified function name.
	 */
	public void gerarDescricao(ServiceContext ctx) throws Exception {
		BigDecimal imvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "imvCodigo");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			final ResultSetVisitor rsetv = new ResultSetVisitor();
			String sql = "SELECT TIM_GERADESCRICAO(?) DESCR FROM DUAL ";
			if (1 == EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect()) {
				sql = "SELECT MELDARIA.TIM_GERADESCRICAO(?) DESCR FROM DUAL ";
			}
			Query query = new Query(sql, imvCodigo, rsetv);
			query.execute();
			// Both SQL variants alias the result as DESCR, which is the name read here.
			String imvDescricao = (String) rsetv.getFirstValue("DESCR");
			WrapperVO imovelVO = EntityFacadeW.newDWF().findEntityByPrimaryKey("TimImovel", imvCodigo);
			imovelVO.setProperty("IMVDESCRICAO", imvDescricao);
			imovelVO.persist();
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Follows a chain of records: contract to ADMCAPTADOR (a TimCorretor), then CORPARCEIRO to the
	 * Parceiro. A null at any link returns null; for example, a null contract number returns null
	 * without running any query.
	 */
	private DynamicVO buscarCaptador(BigDecimal admNuContrato) throws Exception {

		DynamicVO corretorVO;
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
		if (admNuContrato != null) {
			DynamicVO contratoAdmVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoAdm", admNuContrato);
			BigDecimal codCorrCap = contratoAdmVO.asBigDecimal("ADMCAPTADOR");
			BigDecimal codParcCap = null;
			if (codCorrCap != null) {
				corretorVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimCorretor", codCorrCap);
				codParcCap = corretorVO.asBigDecimal("CORPARCEIRO");
				if (codParcCap != null)
					return (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Parceiro", codParcCap);
			}
		}
		return null;
	}

	/**
	 * Adds one <aviso> per message, in iteration order. An empty collection would give an empty
	 * <avisos>, but gerarThumbnails calls this only when there are messages.
	 */
	private Element buildAvisos(final Collection<String> mensagens) {
		Element avisosElem = new Element("avisos");
		Iterator ite = mensagens.iterator();
		while (ite.hasNext()) {
			Element msgElem = new Element("aviso");
			msgElem.addContent((String) ite.next());
			avisosElem.addContent(msgElem);
		}
		return avisosElem;
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Gives SPBeanUtils the stored SessionContext along with the exception, so the rollback is
	 * tied to this bean's context. Callers make this the last step of their catch blocks.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

}
