package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * @EJBBean name="TimBoletoSP"
 * jndiname=
 * "br/com/meldaria/timimob/model/services/TimBoletoSP"
 * session-type="Stateless"
 * transaction-type="Container"
 */
public interface TimBoletoSP extends EJBObject {

	/**
	 * Envia o boleto por email.
	 *     
	 * @EJBMethod
	 */
	public void enviarPorEmail(ServiceContext ctx) throws Exception, RemoteException;
	
	
	/**
	 * Visualiza o boleto.
	 *
	 * @EJBMethod
	 */
	public void visualizar(ServiceContext ctx) throws Exception, RemoteException;

}
