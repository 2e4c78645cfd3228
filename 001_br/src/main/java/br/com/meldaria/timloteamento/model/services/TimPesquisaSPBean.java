/*
 * Serves a search-suggestion request. getSuggestion opens a JapeSession and a JdbcWrapper with
 * macro translation on, and turns the request's criteria element into a
 * CartaoVisitaHelper.Criteria. It runs PesquisaHelper.getSuggestion with that criteria and writes
 * the result as JSON inside a CDATA json element. Building the criteria also applies txProperties:
 * ordinary entries become JapeSession properties before the search, while ConfigToSaveAt entries
 * save a user configuration on a separate thread. External parameters arrive as text with a type
 * code and are converted, with empty values becoming NullParameter; both sessions are closed in
 * finally.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.timloteamento.model.mgecopy.CartaoVisitaHelper;
import br.com.meldaria.timloteamento.model.mgecopy.PesquisaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimPesquisaSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	protected SessionContext context;

	public void getSuggestion(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactoryW.newEntityFacade().getJdbcWrapper();
			jdbc.setTranslateMacros(true);

			Element criteriaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criteria");
			CartaoVisitaHelper.Criteria criteria = buildCriteria(criteriaElem);

			PesquisaHelper pesquisaHelper = new PesquisaHelper(jdbc);
			PesquisaHelper.ResultSearch result = pesquisaHelper.getSuggestion(criteria);

			GsonBuilder gSonBuilder = new GsonBuilder();
			gSonBuilder.setDateFormat("dd/MM/yyyy HH:mm:ss");
			Gson gson = gSonBuilder.create();

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		} catch (Exception e) {
			// Any exception from the block is rethrown through throwMe, and the finally block
			// still closes the JDBC session and then the JapeSession.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private CartaoVisitaHelper.Criteria buildCriteria(Element criteriaElem) throws Exception {
		String entityName = XMLUtils.getRequiredAttributeAsString(criteriaElem, "entityName");
		String queryValue = XMLUtils.getContentChildAsString(criteriaElem, "query");
		String pkValue = XMLUtils.getContentChildAsString(criteriaElem, "pk");

		CartaoVisitaHelper.Criteria criteria = null;
		// A pk child switches to lookup by key: the query text, limit and currentPage are ignored,
		// and the limit is forced to 1.
		if (pkValue != null) {
			criteria = new CartaoVisitaHelper.Criteria(entityName);
			criteria.setPkValue(pkValue);
			criteria.setLimit(1);
		} else {
			criteria = new CartaoVisitaHelper.Criteria(entityName, queryValue);
			BigDecimal limit = XMLUtils.getAttributeAsBigDecimal(criteriaElem, "limit");
			if (limit != null) {
				// intValue truncates, e.g. a limit of 10.7 becomes 10; a missing attribute leaves
				// the Criteria default.
				criteria.setLimit(limit.intValue());
			}

			BigDecimal currentPage = XMLUtils.getAttributeAsBigDecimal(criteriaElem, "currentPage");
			if (currentPage != null) {
				criteria.setCurrentPage(currentPage.intValue());
			}
		}

		Element options = XMLUtils.getChild(criteriaElem, "options");
		if (options != null) {
			String pkFieldName = XMLUtils.getAttributeAsString(options, "pkFieldName");
			String descriptionFieldName = XMLUtils.getAttributeAsString(options, "descriptionFieldName");
			String listenerName = XMLUtils.getAttributeAsString(options, "listener");
			String showFinderError = XMLUtils.getAttributeAsString(options, "showFinderError");

			criteria.setPkFieldName(pkFieldName);
			criteria.setDescriptionFieldName(descriptionFieldName);

			// A listener is created only when a class name is given; showFinderError goes through
			// parseBoolean, so any text other than true, ignoring case, gives false.
			if (StringUtils.isNotEmpty(listenerName)) {
				criteria.setPesquisaListener(getPesquisaListener(listenerName));
			}

			if (StringUtils.isNotEmpty(showFinderError)) {
				criteria.setShowFinderError(Boolean.parseBoolean(showFinderError));
			}
		}

		criteria.setLocalEntityName(XMLUtils.getAttributeAsString(criteriaElem, "localEntityName"));
		criteria.setIgnoreEntityCriteria(XMLUtils.getAttributeAsBoolean(criteriaElem, "ignoreEntityCriteria"));
		criteria.setCompacted(XMLUtils.getAttributeAsBoolean(criteriaElem, "compacted"));

		CartaoVisitaHelper.ExternalCriteria externalCriteria = buildExternalCriteria(criteriaElem);
		if (externalCriteria != null) {
			criteria.setExternalCriteria(externalCriteria);
		}

		// Runs while the session opened in getSuggestion is open and before the search, so
		// properties put here are already set when PesquisaHelper runs.
		setupTxProperties(criteriaElem.getChild("txProperties"));

		return criteria;
	}

	/**
	 * Applies each child of txProperties in document order, with its name attribute as key and its
	 * text as value; each child must have a name, and an absent element does nothing.
	 */
	public static void setupTxProperties(Element txPropertiesElem) throws Exception {
		if (txPropertiesElem != null) {
			@SuppressWarnings("unchecked")
			List<Element> prop = txPropertiesElem.getChildren();
			if (prop != null) {
				Iterator<Element> ite = prop.iterator();
				while (ite.hasNext()) {
					Element propElem = ite.next();
					String name = XMLUtils.getRequiredAttributeAsString(propElem, "name");
					String value = XMLUtils.getContentAsString(propElem);

					doSetupTxProperties(name, value);
				}
			}
		}
	}

	/**
	 * Keys starting with ConfigToSaveAt: carry a Base64 JSON configuration saved under the rest of
	 * the key, e.g. ConfigToSaveAt:grid saves under grid. Decoding and parsing happen on the
	 * calling thread, so bad input fails the request, but the save runs on a new thread that is
	 * not awaited. Any other key goes to JapeSession.putProperty.
	 */
	private static void doSetupTxProperties(String key, String value) throws Exception {
		if (key.startsWith("ConfigToSaveAt:")) {
			String resourceID = key.replace("ConfigToSaveAt:", "");
			// User and authentication are captured here because the new thread has neither; run()
			// makes the captured AuthenticationInfo current and sets up JapeContext before
			// starting its transaction.
			BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
			JsonParser parser = new JsonParser();
			final JsonElement jsonConfig = parser.parse(new String(Base64Impl.decode(value.toString())));
			final AuthenticationInfo auth = AuthenticationInfo.getCurrent();

			Thread task = new Thread(new Runnable() {
				@Override
				public void run() {
					JapeSession.SessionHandle hnd = null;
					try {
						hnd = JapeSession.open();
						auth.makeCurrent();
						JapeContext.setup(auth);

						hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								String strElemToSave = null;

								// A JSON value that is not an object leaves strElemToSave null,
								// and salvarConfig receives that null.
								if (jsonConfig instanceof JsonObject) {
									Element elemToSave = (jsonConfig instanceof JsonNull) ? null
											: Json2XMLParser.jsonToElement("params", (JsonObject) jsonConfig);
									strElemToSave = XMLUtils.getXMLString(elemToSave, "ISO-8859-1");
								}

								ConfigUtils.salvarConfig(userID, resourceID, strElemToSave);
							}
						});
					} catch (Throwable e) {
						// Failures of the background save are only printed and never reach the
						// caller of getSuggestion.
						e.printStackTrace();
					} finally {
						JapeSession.close(hnd);
						AuthenticationInfo.unregistry();
					}
				}
			});
			task.start();
		} else {
			JapeSession.putProperty(key, value);
		}
	}

	private PesquisaHelper.PesquisaListener getPesquisaListener(String listenerClassName) throws Exception {
		PesquisaHelper.PesquisaListener listener = null;

		if (listenerClassName != null) {
			Class<?> listenerClass = ClasspathUtils.getClassFromContextClassLoader(listenerClassName);
			// Rejects any class that does not implement PesquisaListener; newInstance then needs
			// an accessible no-argument constructor.
			if (!PesquisaHelper.PesquisaListener.class.isAssignableFrom(listenerClass)) {
				throw new IllegalArgumentException("Listener inválido: " + listenerClassName);
			}
			listener = (PesquisaHelper.PesquisaListener) listenerClass.newInstance();
		}

		return listener;
	}

	/**
	 * Returns null when there is no externalCriteria child. Otherwise a query child is required,
	 * params children become typed values in document order, and otherPks children add name and
	 * value pairs.
	 */
	private CartaoVisitaHelper.ExternalCriteria buildExternalCriteria(Element criteriaElem) throws Exception {
		Element externalCriteriaElem = criteriaElem.getChild("externalCriteria");
		if (externalCriteriaElem != null) {
			CartaoVisitaHelper.ExternalCriteria externalCriteria = new CartaoVisitaHelper.ExternalCriteria();
			externalCriteria.setQuery(XMLUtils.getRequiredContentChildAsString(externalCriteriaElem, "query"));

			Element paramsElem = externalCriteriaElem.getChild("params");
			if (paramsElem != null) {
				@SuppressWarnings("unchecked")
				List<Element> paramsList = paramsElem.getChildren();
				for (Element paramElem : paramsList) {
					externalCriteria.addParam(convertParameterToType(paramElem));
				}
			}

			Element otherPksElem = externalCriteriaElem.getChild("otherPks");
			if (otherPksElem != null) {
				@SuppressWarnings("unchecked")
				List<Element> pksList = otherPksElem.getChildren();
				for (Element pkElem : pksList) {
					String pkName = XMLUtils.getAttributeAsString(pkElem, "name");
					String pkValue = XMLUtils.getContentAsString(pkElem);

					externalCriteria.addOtherPk(pkName, pkValue);
				}
			}
			return externalCriteria;
		}
		return null;
	}

	private Object convertParameterToType(Element paramElem) throws Exception {
		String type = XMLUtils.getRequiredAttributeAsString(paramElem, "type");
		String valueAsString = XMLUtils.getRequiredContentAsString(paramElem);

		return convertStringToType(type, valueAsString);
	}

	private Object convertStringToType(String type, String valueAsString) throws Exception {
		Object value = null;

		// For every type but S an empty string is treated as null, so only an empty S value stays
		// an empty string.
		if (!"S".equals(type) && (valueAsString != null) && (valueAsString.length() == 0)) {
			valueAsString = null;
		}

		if (valueAsString != null) {
			// Codes are matched with indexOf, so F, I, N and T give a BigDecimal, and D and H give
			// a Timestamp; the server placeholders resolve to the current instant or to
			// TimeUtils.getToday().
			if ("F-I-N-T".indexOf(type) > -1) {
				value = new BigDecimal(valueAsString);
			} else if ("D-H".indexOf(type) > -1) {
				if ("${server.dateTime}".equals(valueAsString)) {
					value = new Timestamp(System.currentTimeMillis());
				} else if ("${server.date}".equals(valueAsString)) {
					value = new Timestamp(TimeUtils.getToday());
				} else {
					value = TimeUtils.buildTimestamp(valueAsString);
				}
			} else if ("S".equals(type)) {
				value = valueAsString;
			} else {
				// Any other type code is registered as internal error TIM_E01104.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "TIM_E01104", new IllegalStateException(
						"Erro interno: Tipo não suportado: " + type));
			}
		} else {
			// A null value still carries a type code: I, N and T use 2, D and H use 91, and all
			// others, F included, keep 12.
			int sqlType = 12;
			if ("I-N-T".indexOf(type) > -1) {
				sqlType = 2;
			} else if ("D-H".indexOf(type) > -1) {
				sqlType = 91;
			}
			value = new NullParameter(sqlType);
		}

		return value;
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
