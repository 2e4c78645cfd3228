/*
 * Home interface clients find under JNDI_NAME or, in the component environment, COMP_NAME; create
 * returns a TimVendaLoteSP.
 */
package br.com.meldaria.timloteamento.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimVendaLoteSPHome extends EJBHome {
   String COMP_NAME = "java:comp/env/ejb/TimVendaLoteSP";
   String JNDI_NAME = "br/com/meldaria/timloteamento/model/services/TimVendaLoteSP";

   TimVendaLoteSP create() throws CreateException, RemoteException;
}
