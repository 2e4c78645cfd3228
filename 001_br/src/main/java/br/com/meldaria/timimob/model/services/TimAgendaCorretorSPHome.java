/*
 * Home interface that locates the broker agenda service, either by COMP_NAME in the component
 * environment or by JNDI_NAME, and creates a TimAgendaCorretorSP remote reference for clients.
 */
package br.com.meldaria.timimob.model.services;

/**
 * Home interface for Enterprise Bean: TimAgendaCorretorSP
 */
public interface TimAgendaCorretorSPHome extends javax.ejb.EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/TimAgendaCorretorSP";
	public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimAgendaCorretorSP";

	public br.com.meldaria.timimob.model.services.TimAgendaCorretorSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;

}
