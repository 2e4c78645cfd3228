package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * This is the bean class for the TimAtendimentoClienteSPBean enterprise bean.
 * 
 */
public class TimAtendimentoClienteSPSession extends TimAtendimentoClienteSPBean implements SessionBean {
	/**
	 * @throws javax.ejb.EJBException
	 * @throws java.rmi.RemoteException
	 */
	public void ejbActivate() throws EJBException, RemoteException {
		// Each lifecycle callback only delegates to TimAtendimentoClienteSPBean, where these
		// bodies are empty.
		super.ejbActivate();
	}

	/**
	 * @throws javax.ejb.EJBException
	 * @throws java.rmi.RemoteException
	 */
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	/**
	 * @param ctx
	 * @throws javax.ejb.EJBException
	 * @throws java.rmi.RemoteException
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Delegating stores the context in the bean's field, which throwExceptionRollingBack
		// reads.
		super.setSessionContext(ctx);
	}

	/**
	 * This does nothing, so the context stored by setSessionContext stays in place.
	 */
	public void unsetSessionContext() {
	}

	/**
	 * @throws javax.ejb.EJBException
	 * @throws java.rmi.RemoteException
	 */
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * @throws javax.ejb.CreateException
	 */
	public void ejbCreate() throws CreateException {
		// nada
	}
}
