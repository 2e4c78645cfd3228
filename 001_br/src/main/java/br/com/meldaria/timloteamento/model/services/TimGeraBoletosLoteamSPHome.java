/*
 * Home interface whose create() yields a TimGeraBoletosLoteamSP remote object; the constants hold
 * its environment and global JNDI names.
 */
package br.com.meldaria.timloteamento.model.services;

public interface TimGeraBoletosLoteamSPHome extends javax.ejb.EJBHome
{
	public final static String COMP_NAME="java:comp/env/ejb/TimGeraBoletosLoteamSP";
	public final static String JNDI_NAME="br/com/meldaria/timloteamento/model/services/TimGeraBoletosLoteamSP";
	public TimGeraBoletosLoteamSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
