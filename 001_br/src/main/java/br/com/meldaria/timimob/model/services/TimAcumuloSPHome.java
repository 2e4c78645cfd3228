/*
 * Home interface through which clients locate the accumulation service, either by COMP_NAME in the
 * component environment or by JNDI_NAME, and create a TimAcumuloSP remote reference.
 */
package br.com.meldaria.timimob.model.services;

/**
 * Home interface for Enterprise Bean: TimAcumuloSP
 */
public interface TimAcumuloSPHome extends javax.ejb.EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/TimAcumuloSP";
	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimAcumuloSP";

	public br.com.meldaria.timimob.model.services.TimAcumuloSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;

}
