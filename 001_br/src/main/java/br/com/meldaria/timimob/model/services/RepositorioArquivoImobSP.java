/*
 * Remote EJB view of the file repository service. It covers photo metadata and download, event
 * info, a folder tree, file listing, opening, saving, updating, renaming and deletion, folder
 * creation, editing and deletion, sending files and folders, and reading and saving path access.
 * Every operation reads its request from, and writes its answer to, a ServiceContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RepositorioArquivoImobSP extends EJBObject {
	public void getMetadadosFotos(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getEventoInfo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void downloadFotos(ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * salvaArquivo, montaArvore and deletaArquivo declare plain Exception, while the other
	 * operations declare MGEModelException. Callers of these three must therefore handle the
	 * broader type.
	 */
	public void salvaArquivo(ServiceContext ctx) throws Exception, RemoteException;
	public void montaArvore(ServiceContext ctx) throws Exception, RemoteException;
	public void deletaArquivo(ServiceContext ctx) throws Exception, RemoteException;
	public void listarArquivos(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void abreArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void criaPasta(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void editaPasta(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void deletaPasta(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void atualizarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void enviarPasta(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void enviarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void renomearArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscaAcessosPath(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void salvaAcessos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
