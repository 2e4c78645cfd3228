/*
 * Home interface for the balance-use bean. It holds the JNDI name and component reference name
 * used for lookup, and its create method returns the remote interface.
 */
package br.com.meldaria.timloteamento.model.services;

public interface TimAprovSaldoSPHome extends javax.ejb.EJBHome 
{
	public static final String JNDI_NAME = "br/com/meldaria/timloteamento/model/services/TimAprovSaldoSP";
	public static final String COMP_NAME = "java:comp/env/ejb/TimAprovSaldoSP";

	public TimAprovSaldoSP create()
		throws javax.ejb.CreateException, java.rmi.RemoteException;
}
