/*
 * Remote home of the rent-adjustment service: create() returns a TimReajusteLocacaoSP, and the two
 * constants give its JNDI and component-environment lookup names.
 */
package br.com.meldaria.timimob.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TimReajusteLocacaoSPHome extends EJBHome {

  public static final String JNDI_NAME = "br/com/meldaria/timimob/model/services/TimReajusteLocacaoSP";
  public static final String COMP_NAME = "java:comp/env/ejb/TimReajusteLocacaoSP";

  public TimReajusteLocacaoSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;


}
