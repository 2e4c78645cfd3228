/*
 * Remote EJB interface with entity metadata queries; every method reads its request from a
 * ServiceContext, returns void and declares RemoteException as EJB 2.x requires.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface EntityMetadataSP extends EJBObject {
	public abstract void getMetadata(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void getMetadataEntity(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void getFieldsProperties(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void getFieldsMetadata(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void getFormFormatFields(ServiceContext paramServiceContext)
			throws Exception, RemoteException;
}
