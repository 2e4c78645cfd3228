/*
 * Home interface that clients look up under JNDI_NAME, or COMP_NAME in the component environment,
 * and call create on to get a TimRenegParcelasSP.
 */
package br.com.meldaria.timloteamento.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimRenegParcelasSPHome extends EJBHome {
   String COMP_NAME = "java:comp/env/ejb/TimRenegParcelasSP";
   String JNDI_NAME = "br/com/meldaria/timloteamento/model/services/TimRenegParcelasSP";

   TimRenegParcelasSP create() throws CreateException, RemoteException;
}
