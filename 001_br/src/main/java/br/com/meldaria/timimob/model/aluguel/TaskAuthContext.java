/*
 * Runs a Runnable on the calling thread with an authentication and service context in place, for
 * work done outside a web request. setup reuses the current AuthenticationInfo and ServiceContext
 * when they exist and otherwise creates them, recording ownership in ownAuth and ownSctx. close
 * then unregisters only what this instance created. A JapeSession is opened for every run and
 * closed afterwards, along with any JdbcWrapper obtained through getJdbc.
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
 * Classe que tem por objetivo criar um contexto de autorizao para ser utilizado fora do contexto Web.
 */
public class TaskAuthContext {
	
	private JapeSession.SessionHandle hnd;
	private JdbcWrapper jdbc;
	private AuthenticationInfo authInfo;
	private ServiceContext sctx;
	private boolean ownAuth;
	private boolean ownSctx;
	
	private void setup() throws Exception{
		authInfo = AuthenticationInfo.getCurrentOrNull();
		ownAuth = authInfo == null;
		
		if (authInfo == null) {
			authInfo = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(Integer.MAX_VALUE));
		}
		authInfo.makeCurrent();
		
		// A failure to read the current ServiceContext is treated like there being none, so a new
		// one is created.
		try {
			sctx = ServiceContext.getCurrent();
		} catch(Throwable e){ 
			// Ignora o erro
		}
		
		ownSctx = sctx == null;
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
		// Resources are released in reverse order of setup; any error is printed and swallowed, so
		// it does not replace the task's outcome.
		try {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			if (sctx != null && ownSctx) {
				sctx.unregistry();
			}
			if (authInfo != null && ownAuth) {
				AuthenticationInfo.unregistry();
			}
		} catch(Throwable e){ e.printStackTrace(); }
	}
	
	public void execute(Runnable runnable) throws Exception{
		// setup runs inside the try, so close still releases whatever was set up if setup fails
		// partway.
		try {
			this.setup();
			runnable.run();
		} finally {
			this.close();
		}
	}
	
	/**
	 * Obtains the wrapper on first call and returns the same one until close releases it.
	 */
	public JdbcWrapper getJdbc() throws Exception {
		if (jdbc == null) {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		}
		return jdbc;
	}
	
}
