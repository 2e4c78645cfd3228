/*
 * Local home for the geocoding job; COMP_NAME joins the component-environment path to JNDI_NAME,
 * and create returns the local view.
 */
package br.com.meldaria.timimob.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TimGeocodeJobLocalHome extends EJBLocalHome {

	public static final String JNDI_NAME = "TimGeocodeJobLocal";
    public static final String COMP_NAME = "java:comp/env/ejb/" + JNDI_NAME;

	TimGeocodeJobLocal create() throws CreateException;

}
