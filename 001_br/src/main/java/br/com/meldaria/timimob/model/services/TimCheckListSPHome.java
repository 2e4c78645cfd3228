/*
 * Remote home for the check-list service: create() yields a TimCheckListSP, and COMP_NAME and
 * JNDI_NAME are the environment and global names used to look it up.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface TimCheckListSPHome extends EJBHome
{
	public final static String COMP_NAME = "java:comp/env/ejb/TimCheckListSP";
	public final static String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimCheckListSP";

	public abstract TimCheckListSP create() throws CreateException, RemoteException;
}
