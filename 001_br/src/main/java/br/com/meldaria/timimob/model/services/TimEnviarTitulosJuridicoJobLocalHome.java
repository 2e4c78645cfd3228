/*
 * Local home that creates the job bean; COMP_NAME is the component environment lookup path and
 * JNDI_NAME the bare name.
 */
package br.com.meldaria.timimob.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TimEnviarTitulosJuridicoJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/TimEnviarTitulosJuridicoJobLocal";
	public static final String JNDI_NAME = "TimEnviarTitulosJuridicoJobLocal";
    
	public TimEnviarTitulosJuridicoJobLocal create() throws CreateException; 

}
