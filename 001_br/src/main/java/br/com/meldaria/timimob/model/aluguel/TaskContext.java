/*
 * Runs a Runnable on its own thread inside a newly set up authentication, service and Jape session
 * context. Unless setAuthContext supplies them before start, run creates an AuthenticationInfo for
 * user SUP and an empty ServiceContext. Either way, close unregisters both and closes the session
 * and any JdbcWrapper from getJdbc. Errors from setup or the task are printed and do not leave the
 * thread.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;

import org.jdom.Element;

/**
 * Classe que tem por objetivo criar um contexto de autorizao para ser utilizado para tarefas assncronas.
 */
public class TaskContext extends Thread {
	
	private JapeSession.SessionHandle hnd;
	private JdbcWrapper jdbc;
	private AuthenticationInfo authInfo;
	private ServiceContext sctx;
	private Runnable runnable;
	
	public TaskContext(Runnable runnable) {
		// Names the thread after this class and the creating thread, for example TaskContext:main
		// when created from the main thread.
		setName(getClass().getSimpleName() + ":" + Thread.currentThread().getName());
		this.runnable = runnable;
	}
	
	private void setup() throws Exception {
		if (authInfo == null) {
			authInfo = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(Integer.MAX_VALUE));
		}
		authInfo.makeCurrent();
		
		if (sctx == null) {
			sctx = new ServiceContext(null);
			sctx.setRequestBody(new Element("RequestBody"));
			sctx.setAutentication(authInfo);
		}
		sctx.makeCurrent();
		
		hnd = JapeSession.open();
		
		JapeContext.setup(authInfo);
	}
	
	
	private void close() {
		try {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			// Unlike TaskAuthContext, these are unregistered even when they were supplied through
			// setAuthContext.
			if (sctx != null) {
				sctx.unregistry();
			}
			if (authInfo != null) {
				AuthenticationInfo.unregistry();
			}
		} catch(Throwable e){ e.printStackTrace(); }
		
	}
	
	@Override
	public void run() {
		// Any Throwable from setup or the task is caught and printed here, so close always runs
		// and nothing propagates out of the thread.
		try {
			this.setup();
			runnable.run();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}
	
	public JdbcWrapper getJdbc() throws Exception {
		if (jdbc == null) {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		}
		return jdbc;
	}
	
	/**
	 * Must be called before start, since setup reads these fields only when run begins; either may
	 * be null, in which case setup creates it.
	 */
	public void setAuthContext(AuthenticationInfo authInfo, ServiceContext sctx) {
		this.authInfo = authInfo;
		this.sctx = sctx;
	}

}
