/*
 * EJB home interface holding the bean's component and global JNDI names; create() returns the
 * remote TimAtendimentoClienteSP interface.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimAtendimentoClienteSPHome extends EJBHome {
	String COMP_NAME="java:comp/env/ejb/TimAtendimentoClienteSP";
	String JNDI_NAME="br/com/meldaria/timimob/model/services/TimAtendimentoClienteSP";

	TimAtendimentoClienteSP create() throws CreateException, RemoteException;
}
