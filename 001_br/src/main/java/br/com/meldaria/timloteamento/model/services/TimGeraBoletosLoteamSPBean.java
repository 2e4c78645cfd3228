/*
 * Service bean that lists loteamentos for given filters and drives generation tasks kept in the
 * shared TaskGeracao.getTasks() collection. Each request reads a "params" element from the request
 * body. buscarLoteamentos and gerarArquivos turn its dates, juridico, atraso and tipoParcela into
 * a DadosGeracao. gerarArquivos starts a new TaskGeracao only while no task is EXECUTANDO.
 * getTasks, stopTask and baixarArquivo then find tasks by id, locking the shared collection while
 * iterating. For a CONCLUIDO task, baixarArquivo stores its file in the parent HTTP session and
 * returns the generated key.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.timimob.model.utils.FileUtils;
import br.com.meldaria.timloteamento.model.boletos.DadosGeracao;
import br.com.meldaria.timloteamento.model.boletos.GeraEDILoteamHelper;
import br.com.meldaria.timloteamento.model.boletos.TaskGeracao;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class TimGeraBoletosLoteamSPBean implements SessionBean
{
	private static final long serialVersionUID = 1L;
	/**
	 * Container-supplied context, kept so throwExceptionRollingBack can pass it to SPBeanUtils.
	 */
	protected SessionContext context;

	/** @docgen spintegration - TimGeraBoletosLoteamSP --- beanMethodCode */
	public void buscarLoteamentos(ServiceContext ctx) throws Exception
	{

		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

		// Only the filters are read here; unlike gerarArquivos, no lote elements are needed.
		DadosGeracao dados = buildDadosFrom(params);

		JapeSession.SessionHandle hnd = null;

		try
		{
			// The session is closed in finally, so it is released even when the query or the row
			// building throws.
			hnd = JapeSession.open();

			GeraEDILoteamHelper geraBolHelper = new GeraEDILoteamHelper(dados);

			Collection<DynamicVO> loteamentoVOColl = geraBolHelper.buscarLoteamentos();

			Element rows = buildRowsFrom(loteamentoVOColl);
			ctx.getBodyElement().addContent(rows);

		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void gerarArquivos(final ServiceContext ctx) throws Exception
	{

		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

		// Filters and at least one lote are read before running tasks are checked, so a malformed
		// request fails without touching the task collection.
		DadosGeracao dados = buildDadosFrom(params);
		buildLotesFrom(dados, params);

		// Locks the shared collection while scanning it; any single EXECUTANDO task rejects the
		// request with TIM_E01545, whatever parameters that task was started with.
		synchronized (TaskGeracao.getTasks())
		{
			for (TaskGeracao task : TaskGeracao.getTasks())
			{
				if (TaskGeracao.Status.EXECUTANDO.equals(task.getStatus()))
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01545", new MGEModelException("Já existe um pedido de geração em andamento."));
				}
			}
		}

		// Created and started after the lock is released; its status and file are read later
		// through getTasks and baixarArquivo by its id.
		TaskGeracao task = new TaskGeracao(dados);
		task.start();
	}

	public void getTasks(final ServiceContext ctx) throws Exception
	{

		Element tasks = new Element("tasks");

		// A new SimpleDateFormat per call, since that class is not thread-safe; each dataHora
		// comes out as day/month/year and 24-hour hour:minute.
		SimpleDateFormat frmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		synchronized (TaskGeracao.getTasks())
		{
			for (TaskGeracao task : TaskGeracao.getTasks())
			{
				Element taskEl = new Element("task");
				// Every task is listed regardless of status, with id as a decimal string that
				// stopTask and baixarArquivo take back as the "task" attribute.
				taskEl.setAttribute("status", task.getLabelStatus());
				taskEl.setAttribute("dataHora", frmt.format(task.getDataHora()));
				taskEl.setAttribute("id", String.valueOf(task.getId()));
				tasks.addContent(taskEl);
			}
		}

		ctx.getBodyElement().addContent(tasks);
	}

	public void stopTask(ServiceContext ctx) throws Exception
	{

		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		// longValue drops any fraction, so a task attribute of 12.7 selects task 12.
		long id = XMLUtils.getRequiredAttributeAsBigDecimal(params, "task").longValue();

		synchronized (TaskGeracao.getTasks())
		{
			for (TaskGeracao task : TaskGeracao.getTasks())
			{
				// An unknown id matches nothing and the call returns without error; only the first
				// task with that id is stopped.
				if (id == task.getId())
				{
					task.stop();
					break;
				}
			}
		}
	}

	public void baixarArquivo(ServiceContext ctx) throws Exception
	{

		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		long id = XMLUtils.getRequiredAttributeAsBigDecimal(params, "task").longValue();

		synchronized (TaskGeracao.getTasks())
		{
			for (TaskGeracao task : TaskGeracao.getTasks())
			{
				if (id != task.getId())
				{
					continue;
				}

				// The status is set for any matching task, so the caller learns it even when no
				// file is offered; only CONCLUIDO adds a chave.
				ctx.getBodyElement().setAttribute("status", task.getStatus().toString());

				if (TaskGeracao.Status.CONCLUIDO.equals(task.getStatus()))
				{
					// A fresh UIDGenerator id between the EDI- prefix and .zip suffix, so each
					// call stores a separate session entry.
					String chave = "EDI-" + UIDGenerator.getNextID() + ".zip";

					HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

					File file = task.getFile();

					// If the file was deleted after the task finished, the call fails with
					// TIM_E01546 and no chave is set, though status is already on the body.
					if (!file.exists())
					{
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01546", new MGEModelException("O arquivo foi removido e não pode mais ser baixado."));
					}

					// The whole file is read into memory at once and kept in the session under
					// chave, with the file's own name.
					session.setAttribute(chave, SessionFile.createSessionFile(file.getName(), "text/plain;charset=ISO-8859-1", FileUtils.readBytes(file)));

					ctx.getBodyElement().setAttribute("chave", chave);
				}

				break;
			}
		}
	}

	/**
	 * Returns defaultValue for null and toString() otherwise, so optional columns still yield an
	 * attribute.
	 */
	private String nullValue(Object obj, String defaultValue)
	{
		if (obj == null)
		{
			return defaultValue;
		}
		return obj.toString();
	}

	private DadosGeracao buildDadosFrom(Element params) throws Exception
	{
		Timestamp dtInicio = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtInicio");
		Timestamp dtFinal = XMLUtils.getRequiredAttributeAsTimestamp(params, "dtFinal");
		// juridico, atraso and tipoParcela pass through as raw strings; their values are not
		// checked here.
		String juridico = XMLUtils.getRequiredAttributeAsString(params, "juridico");
		String atraso = XMLUtils.getRequiredAttributeAsString(params, "atraso");
		String tipoParcela = XMLUtils.getRequiredAttributeAsString(params, "tipoParcela");

		DadosGeracao dados = new DadosGeracao();
		dados.setDtInicio(dtInicio);
		dados.setDtFinal(dtFinal);
		dados.setJuridico(juridico);
		dados.setTipoParcela(tipoParcela);
		dados.setAtraso(atraso);
		return dados;
	}

	private Element buildRowsFrom(Collection<DynamicVO> loteamentoVOColl) throws Exception
	{
		Element rows = new Element("rows");

		Element row = null;

		for (DynamicVO itemVO : loteamentoVOColl)
		{
			row = new Element("row");

			// LOTCODIGO is converted with toString() directly, so it must be present, while a null
			// LOTPROJETO becomes an empty string.
			row.setAttribute("LOTCODIGO", itemVO.asBigDecimal("LOTCODIGO").toString());
			row.setAttribute("LOTPROJETO", nullValue(itemVO.asBigDecimal("LOTPROJETO"), ""));

			DynamicVO projeto = itemVO.asDymamicVO("Projeto");

			// Without a related Projeto the row lacks Projeto_IDENTIFICACAO; with one but no
			// IDENTIFICACAO it reads <Não Informado>.
			if (projeto != null)
			{
				row.setAttribute("Projeto_IDENTIFICACAO", nullValue(projeto.asString("IDENTIFICACAO"), "<Não Informado>"));
			}

			row.setAttribute("LOTABREVIADO", nullValue(itemVO.asString("LOTABREVIADO"), "<Não Informado>"));

			rows.addContent(row);
		}

		return rows;
	}

	private void buildLotesFrom(DadosGeracao dados, Element params) throws Exception
	{
		List<Element> loteElList = params.getChildren("lote");

		// An empty lote list is rejected with TIM_E01547, so every started task covers at least
		// one lote.
		if (loteElList.size() == 0)
		{
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01547", new MGEModelException("É obrigatório informar no mínimo um lote."));
		}

		List<BigDecimal> lotes = new ArrayList<BigDecimal>();

		for (Element loteEl : loteElList)
		{
			// Only each lote's LOTCODIGO is kept, in request order; duplicates are not removed.
			lotes.add(XMLUtils.getRequiredAttributeAsBigDecimal(loteEl, "LOTCODIGO"));
		}

		dados.setLotes(lotes);
	}

	protected void setupContext(ServiceContext ctx) throws Exception
	{
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		// Depends on setSessionContext having stored the context first.
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(javax.ejb.SessionContext ctx) throws EJBException, RemoteException
	{
		// Stores the container's context for throwExceptionRollingBack; the lifecycle methods
		// below do nothing.
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}
}
