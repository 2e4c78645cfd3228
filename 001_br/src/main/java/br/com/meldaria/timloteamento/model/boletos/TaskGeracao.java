/*
 * Runs the file generation on its own worker thread and tracks its progress. start records the
 * request time, marks the task as running, adds it to a shared list of tasks and launches the
 * thread. run then builds a fake HTTP request (a dynamic proxy that this same object answers), a
 * fixed authentication and a service context. Inside a session that cannot time out it asks
 * GeraEDILoteamHelper for the file, keeps the file and always ends by marking the task complete.
 * The expected order is constructor, then start, then optionally stop.
 */
package br.com.meldaria.timloteamento.model.boletos;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public class TaskGeracao implements Runnable, InvocationHandler {
	public enum Status {
		PENDENTE, EXECUTANDO, CONCLUIDO, CANCELADO
	}
	/**
	 * Filled in the first time run executes and then reused by every later task to build the
	 * request proxy.
	 */
	private static Constructor<?> constructorHttpServletReqProxyClass;
	/**
	 * Synchronized list shared by all tasks. start adds a task and stop removes it; run never
	 * removes one, so a finished task stays listed until stop is called.
	 */
	private final static Collection<TaskGeracao> tasks = Collections.synchronizedList(new ArrayList<TaskGeracao>());
	public static Collection<TaskGeracao> getTasks() {
		return tasks;
	}
	/**
	 * Set at the top of run on the worker thread, so getCurrent returns this task only from code
	 * running on that thread.
	 */
	private final static ThreadLocal<TaskGeracao> currentTask = new ThreadLocal<TaskGeracao>();
	public static TaskGeracao getCurrent() {
		return currentTask.get();
	}	
	private Timestamp dataHora;
	private DadosGeracao dados;
	private Thread thread;
	private File fileEDI;
	private Status status;
	public TaskGeracao(DadosGeracao dados) {
		this.dados = dados;
		this.status = Status.PENDENTE;
		this.thread = new Thread(this);
	}
	public Status getStatus() {
		return status;
	}
	/**
	 * The constructor sets status and it is only ever assigned enum constants, so the final null
	 * is not reached.
	 */
	public String getLabelStatus() {
		if (Status.PENDENTE.equals(status)) {
			return "Pendente";
		}else if(Status.EXECUTANDO.equals(status)) {
			return "Executando";
		}else if(Status.CONCLUIDO.equals(status)) {
			return "Concluído";	
		}else if(Status.CANCELADO.equals(status)) {
			return "Cancelado";
		}
		return null;
	}
	public File getFile() {
		return this.fileEDI;
	}
	public Timestamp getDataHora() {
		return dataHora;
	}
	/**
	 * Uses the id of the worker thread, which is created in the constructor. equals uses the same
	 * id, and the shared list's remove depends on it.
	 */
	public long getId() {
		return thread.getId();
	}
	public void start() {
    	this.dataHora = TimeUtils.getNow();
    	this.status = Status.EXECUTANDO;
    	tasks.add(this);
    	// The format arguments all refer to the current calendar, giving day, month, four-digit
    	// year, hour and minute run together with no separators.
    	thread.setName("EDI LOTAMENTO: "+String.format("%1$td%1$tm%1$tY%1$tH%1$tM",Calendar.getInstance()));
    	thread.start();
    	// Reads the caller's current authentication, so start must run on a thread that already
    	// has one. The worker thread later installs its own.
    	Logger.log("PEDIDO GERAÇÃO DE ARQUIVO, USUÁRIO: "+AuthenticationInfo.getCurrent().getUserID()+"-"+AuthenticationInfo.getCurrent().getName());     	
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if("getParameter".equals(method.getName()) && args!=null && args.length==1 &&
			"xmlRequestBody".equals(args[0])
		) {	
			return 	"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + 
					"<serviceRequest serviceName=\"TimGeraBoletosLoteamSP.gerarArquivos\">" +
				        "<requestBody>"+
						"<clientEventList/>" +
						"</requestBody>"+
					"</serviceRequest>";
		}
		return null;
	}
	@Override
	public void run() {
		currentTask.set(this);
		HttpServletRequest httpServletReq = null;
		try {
			if(constructorHttpServletReqProxyClass == null) {
				Class<?> httpServletReqProxyClass = Proxy.getProxyClass(this.getClass().getClassLoader(), 
						HttpServletRequest.class);
				constructorHttpServletReqProxyClass = httpServletReqProxyClass.getConstructor(new Class[] { InvocationHandler.class });
			}
			httpServletReq = (HttpServletRequest)constructorHttpServletReqProxyClass.newInstance(this);
		}catch(Exception e) {
        	throw (RuntimeException) SKError.registry(TSLevel.ERROR, "TIM_E00802", new RuntimeException(e));			
		}
		// The generation runs under this fixed "SUP" identity, not under the user who called
		// start.
		AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
		authInfo.makeCurrent();
		// Service code that reads the request body through this context gets the fixed XML from
		// invoke.
		ServiceContext ctx = new ServiceContext(httpServletReq);
		ctx.setAutentication(authInfo);
		ctx.makeCurrent();
		Logger.log("INICIADA A GERAÇÃO DE ARQUIVO PARA POLIPRINT");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Timeout is turned off so the session is not cut off while a long generation is still
			// running.
			hnd.setCanTimeout(false);
			JapeContext.setup(authInfo);
			GeraEDILoteamHelper geraBolHelper = new GeraEDILoteamHelper(this.dados);
			this.fileEDI = geraBolHelper.gerarArquivo(ctx);
		}catch(Throwable exc) {	
			Logger.log(exc.getLocalizedMessage(), "ER");
			exc.printStackTrace();
		}finally {
			JapeSession.close(hnd);
			this.status = Status.CONCLUIDO;
			Logger.log("TEMINADA A GERAÇÃO DE ARQUIVO PARA POLIPRINT");
		}		
	}
	/**
	 * Only changes the status and removes the task from the shared list; the worker thread keeps
	 * running.
	 */
	public void stop() {
		this.status = Status.CANCELADO;
		tasks.remove(this);
		Logger.log("CANCELAMENTO GERAÇÃO DE ARQUIVO, USUÁRIO: "+AuthenticationInfo.getCurrent().getUserID()+"-"+AuthenticationInfo.getCurrent().getName());     	
	}
	 /**
	  * Two tasks are equal when their worker threads have the same id.
	  */
	 public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(obj == null) {
			return false;
		} else if (obj instanceof TaskGeracao) {
			TaskGeracao task = (TaskGeracao)obj;
			return task.thread.getId() == thread.getId();
		} else {
			return false;
		}		
	 }

}
