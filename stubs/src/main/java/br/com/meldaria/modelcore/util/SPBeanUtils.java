// Stand-in for the ERP host's service-bean utilities (not the real product).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.SessionContext;

public class SPBeanUtils {

	/** Makes the service context and its user the current ones of this thread. */
	public static void setupContext(ServiceContext ctx) {
		ctx.makeCurrent();
		if (ctx.getAutentication() != null)
			((AuthenticationInfo) ctx.getAutentication()).makeCurrent();
	}

	/** Marks the transaction for rollback and rethrows the error as the business exception the caller sees. */
	public static void throwExceptionRollingBack(Throwable e, SessionContext context) throws MGEModelException {
		if (context != null)
			context.setRollbackOnly();
		JapeSession.markRollbackOnly();
		if (e instanceof MGEModelException)
			throw (MGEModelException) e;
		String message = null;
		for (Throwable t = e; t != null && message == null; t = t.getCause())
			if (t.getMessage() != null && !t.getMessage().isEmpty())
				message = t.getMessage();
		throw new MGEModelException(message == null ? e.toString() : message, e);
	}
}
