/*
 * Rethrows any Throwable as MGEModelException, wrapping it only when it is not one already. The
 * second variant also marks the EJB transaction for rollback first.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.SessionContext;

public class BeanUtils {

	public static void throwMGEModelException(Throwable exc) throws MGEModelException {
		if (!(exc instanceof MGEModelException)) {
			exc = new MGEModelException(exc);
		}
		throw (MGEModelException) exc;
	}

	public static void throwRollingBack(Throwable exc, SessionContext context) throws MGEModelException {
		if (!(exc instanceof MGEModelException)) {
			exc = new MGEModelException(exc);
		}
		// Rollback has to be flagged before the throw.
		context.setRollbackOnly();
		throw (MGEModelException) exc;
	}
}
