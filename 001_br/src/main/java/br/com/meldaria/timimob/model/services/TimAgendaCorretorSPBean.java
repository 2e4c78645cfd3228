/*
 * EJB service for a broker's agenda of client service records and for free-text property search.
 * The agenda operations read FACCODIGO from a JSON body and update one TimFichaAtendimentoCliente
 * row. buscarAgendaCorretor turns seven lists from MinhaAgendaHelper into one JSON response. The
 * two search operations build a fresh index of property descriptions on each call and then query
 * it. Each call opens a JapeSession and closes it in finally. Only the update operations catch
 * exceptions and roll back through the stored session context.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.fac.MinhaAgendaHelper;
import br.com.meldaria.timimob.model.imoveis.indexados.ISearchHelper;
import br.com.meldaria.timimob.model.imoveis.indexados.SearchHelperFactory;
import br.com.meldaria.timimob.model.utils.JsonUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimAgendaCorretorSPBean implements SessionBean
{

	private static final long	serialVersionUID	= 1L;
	/**
	 * Stored by setSessionContext and passed to SPBeanUtils when an update fails.
	 */
	protected SessionContext	context;

	/**
	 * Sets the scheduled return time FACRETORNAR of one record to the timestamp in the JSON body.
	 * A failure in parsing, lookup or persist rolls the transaction back.
	 */
	public void editarAgenda(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			BigDecimal faccodigo = JsonUtils.getRequiredAsBigDecimal(ctx.getJsonRequestBody(), "FACCODIGO");
			Timestamp facretornar = JsonUtils.getRequiredAsTimestamp(ctx.getJsonRequestBody(), "FACRETORNAR");
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO facVO = dwf.findByPK("TimFichaAtendimentoCliente", faccodigo);
			facVO.set("FACRETORNAR", facretornar);
			facVO.persist();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void cancelarAgenda(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			BigDecimal faccodigo = JsonUtils.getRequiredAsBigDecimal(ctx.getJsonRequestBody(), "FACCODIGO");
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO facVO = dwf.findByPK("TimFichaAtendimentoCliente", faccodigo);
			// Clearing FACRETORNAR to null removes the scheduled return without touching anything
			// else on the record.
			facVO.set("FACRETORNAR", null);
			facVO.persist();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void cancelarAtendimento(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			BigDecimal faccodigo = JsonUtils.getRequiredAsBigDecimal(ctx.getJsonRequestBody(), "FACCODIGO");
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO facVO = dwf.findByPK("TimFichaAtendimentoCliente", faccodigo);
			// Sets FACESTAGIO to "D" on the record identified by FACCODIGO.
			facVO.set("FACESTAGIO", "D");
			facVO.persist();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * There is no catch block here, so exceptions propagate without throwExceptionRollingBack;
	 * only the session is closed.
	 */
	public void buscarAgendaCorretor(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			MinhaAgendaHelper agendaHelper = new MinhaAgendaHelper();
			// The agenda is loaded first, and the seven lists are then read from the same helper.
			agendaHelper.carregarAgenda();
			List<Map<String, Object>> facsRecentes = agendaHelper.getFacsRecentes();
			List<Map<String, Object>> facsAntigos = agendaHelper.getFacsAntigos();
			List<Map<String, Object>> facsDoDia = agendaHelper.getFacsDoDia();
			List<Map<String, Object>> facsAguardandoChave = agendaHelper.getFacsAguardandoChave();
			List<Map<String, Object>> facsAguardandoProposta = agendaHelper.getFacsAguardandoProposta();
			List<Map<String, Object>> facsChavesEntregues = agendaHelper.getFacsChavesEntregues();
			List<Map<String, Object>> facsPropostaEmAndamento = agendaHelper.getFacsPropostaEmAndamento();

			JsonArray facsRecentesJson = createJsonArray(facsRecentes);
			JsonArray facsAntigosJson = createJsonArray(facsAntigos);
			JsonArray facsDoDiaJson = createJsonArray(facsDoDia);
			JsonArray facsAguardandoChaveJson = createJsonArray(facsAguardandoChave);
			JsonArray facsAguardandoPropostaJson = createJsonArray(facsAguardandoProposta);
			JsonArray facsChavesEntreguesJson = createJsonArray(facsChavesEntregues);
			JsonArray facsPropostaEmAndamentoJson = createJsonArray(facsPropostaEmAndamento);

			// The response is one JSON object with seven arrays, keyed by the same names as the
			// helper lists.
			JsonObject responseBody = new JsonObject();
			responseBody.add("facsRecentes", facsRecentesJson);
			responseBody.add("facsAntigos", facsAntigosJson);
			responseBody.add("facsDoDia", facsDoDiaJson);
			responseBody.add("facsAguardandoChave", facsAguardandoChaveJson);
			responseBody.add("facsAguardandoProposta", facsAguardandoPropostaJson);
			responseBody.add("facsChavesEntregues", facsChavesEntreguesJson);
			responseBody.add("facsPropostaEmAndamento", facsPropostaEmAndamentoJson);

			ctx.setJsonResponse(responseBody);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Converts each map in order. An empty list gives an empty array, and a null list would throw
	 * NullPointerException.
	 */
	private JsonArray createJsonArray(List<Map<String, Object>> facsList) throws Exception
	{
		JsonArray jsonArray = new JsonArray();
		for (Map<String, Object> facMap : facsList)
		{
			JsonObject facJson = convertFacMapToJson(facMap);
			jsonArray.add(facJson);
		}
		return jsonArray;
	}

	/**
	 * Only String, Number and Timestamp values are copied. Null values and any other type are left
	 * out. The telefone entry is skipped in the loop and is always added afterwards as an array.
	 */
	private JsonObject convertFacMapToJson(Map<String, Object> facVO) throws Exception
	{
		// A new formatter is created on each call, since SimpleDateFormat is not thread-safe.
		// Timestamps are rendered as day/month/year hour:minute in the JVM's default time zone.
		SimpleDateFormat dhFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		JsonObject fac = new JsonObject();
		for (Map.Entry<String, Object> entry : facVO.entrySet())
		{
			if ("telefone".equals(entry.getKey()) || entry.getValue() == null)
				continue;
			if (entry.getValue() instanceof String)
				fac.add(entry.getKey(), new JsonPrimitive((String) entry.getValue()));
			else if (entry.getValue() instanceof Number)
				fac.add(entry.getKey(), new JsonPrimitive((Number) entry.getValue()));
			else if (entry.getValue() instanceof Timestamp)
				fac.add(entry.getKey(), new JsonPrimitive(dhFormat.format((Timestamp) entry.getValue())));
		}
		JsonArray telefones = new JsonArray();
		// Unchecked cast. A non-Set value under telefone throws ClassCastException, while a
		// missing one gives an empty array.
		Set<String> telefoneColl = (Set<String>) facVO.get("telefone");
		if (telefoneColl != null)
		{
			for (String telefone : telefoneColl)
			{
				telefones.add(new JsonPrimitive(telefone));
			}
		}
		fac.add("telefone", telefones);
		return fac;
	}

	/**
	 * Answers with <sugestoes> holding one <sugestao> element per text that helper.sugerir returns
	 * for the search attribute.
	 */
	public void obterSugestoes(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String search = XMLUtils.getRequiredAttributeAsString(params, "search");
			ISearchHelper helper = new SearchHelperFactory().newInstance();
			// Each request creates a new helper, so the index has to be built before it is
			// queried. The property table is scanned on every call.
			indexarImoveis(helper);
			Element sugestoes = new Element("sugestoes");
			for (String sugestao : helper.sugerir(search))
				sugestoes.addContent(new Element("sugestao").setText(sugestao));
			ctx.getBodyElement().addContent(sugestoes);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void realizarPesquisa(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String search = XMLUtils.getRequiredAttributeAsString(params, "search");
			ISearchHelper helper = new SearchHelperFactory().newInstance();
			indexarImoveis(helper);
			Element imoveis = new Element("imoveis");
			// Each result map becomes an <imovel> element with one attribute per entry, appended
			// in iteration order under <imoveis>.
			for (Map<String, String> resultado : helper.pesquisar(search))
			{
				Element imovel = new Element("imovel");
				for (Map.Entry<String, String> campo : resultado.entrySet())
					imovel.setAttribute(campo.getKey(), campo.getValue());
				imoveis.addContent(imovel);
			}
			ctx.getBodyElement().addContent(imoveis);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/** Indexa a descrição dos imóveis (o índice que a pesquisa e as sugestões consultam). */
	private void indexarImoveis(ISearchHelper helper) throws Exception
	{
		// Only properties with a non-null IMVDESCRICAO are indexed. Each document carries the code
		// as a string plus the description.
		List<Map<String, String>> documentos = new ArrayList<Map<String, String>>();
		for (WrapperVO imovelVO : EntityFacadeW.newDWF().findByFinder(new FinderWrapper("TimImovel", "IMVDESCRICAO IS NOT NULL")))
		{
			Map<String, String> documento = new HashMap<String, String>();
			documento.put("IMVCODIGO", imovelVO.asBigDecimal("IMVCODIGO").toString());
			documento.put("IMVDESCRICAO", imovelVO.asString("IMVDESCRICAO"));
			documentos.add(documento);
		}
		helper.indexar(documentos);
	}

	protected void setupContext(ServiceContext ctx) throws Exception
	{
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Delegates to SPBeanUtils with the stored context, which is null until setSessionContext
	 * runs.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException
	{}

	public void ejbPassivate() throws EJBException, RemoteException
	{}

	public void ejbRemove() throws EJBException, RemoteException
	{}

}
