/*
 * Local home for the transfer job; COMP_NAME is the component-environment path joined to
 * JNDI_NAME, and create returns the local view.
 */
package br.com.meldaria.timimob.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TimGerarRepassesJobLocalHome extends EJBLocalHome {

	public static final String JNDI_NAME = "TimGerarRepassesJobLocal";
	public static final String COMP_NAME = "java:comp/env/ejb/" + JNDI_NAME;

	public TimGerarRepassesJobLocal create() throws CreateException;

}
