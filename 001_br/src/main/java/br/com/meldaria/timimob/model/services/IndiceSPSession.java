/*
 * Deployable session bean class for IndiceSP: lifecycle callbacks forward to IndiceSPBean, which
 * holds the three index operations and the saved context, while ejbCreate and unsetSessionContext
 * do nothing.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/*
 * Session Bean implementation class IndiceSPSession
 */
public class IndiceSPSession extends IndiceSPBean implements SessionBean {


  /*
     * (non-Javadoc)
     *
     * @see javax.ejb.SessionBean#ejbActivate()
     */
  @Override
  public void ejbActivate() throws EJBException, RemoteException {
    super.ejbActivate();
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.ejb.SessionBean#ejbPassivate()
   */
  @Override
  public void ejbPassivate() throws EJBException, RemoteException {
    super.ejbPassivate();
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
   */
  @Override
  public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
    // Forwarding stores the context in IndiceSPBean, where the rollback path of each operation
    // reads it.
    super.setSessionContext(ctx);
  }

  public void unsetSessionContext() {
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.ejb.SessionBean#ejbRemove()
   */
  @Override
  public void ejbRemove() throws EJBException, RemoteException {
    super.ejbRemove();
  }

  /**
   * Matches the no-argument create of IndiceSPHome as the EJB contract requires; there is no state
   * to set up.
   */
  public void ejbCreate() throws CreateException {
  }
}
