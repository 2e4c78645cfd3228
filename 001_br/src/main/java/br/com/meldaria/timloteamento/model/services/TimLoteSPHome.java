/*
 * Home interface creating TimLoteSP remote objects, with the environment and global JNDI names
 * used to look it up.
 */
package br.com.meldaria.timloteamento.model.services;

public interface TimLoteSPHome extends javax.ejb.EJBHome
{
	public final static String COMP_NAME="java:comp/env/ejb/TimLoteSP";
	public final static String JNDI_NAME="br/com/meldaria/timloteamento/model/services/TimLoteSP";
	public TimLoteSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
