/*
 * Session class built on TimFACSPBean. It forwards each overridden lifecycle callback to the
 * parent, so the SessionContext is still stored there. ejbCreate and unsetSessionContext do
 * nothing.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TimFACSPSession extends TimFACSPBean implements SessionBean {

	@Override
	public void ejbActivate() throws EJBException, RemoteException {

		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {

		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	} //IGNORAR

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException {
	} //IGNORAR

}
