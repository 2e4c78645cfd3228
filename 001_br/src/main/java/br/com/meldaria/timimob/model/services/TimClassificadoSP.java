package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface remota do serviço de imóveis classificados.
 */
public interface TimClassificadoSP extends EJBObject
{

    /**
     * Importar Anuncios
     */
    public void importarAnuncios(ServiceContext ctx) throws Exception, RemoteException;


}
