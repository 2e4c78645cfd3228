/*
 * Session bean behind the integration service calls, which reads parameters from the request and
 * delegates to integration helpers. processarIntegracao reads a nupin from JSON and starts a
 * background thread. Holding a per-nupin lock, that thread runs ProcessadorIntegracao in a
 * transaction and sends the requesting user a system notice with the file location. processar runs
 * IntegracaoHelper for an inpcodigo from the XML params element, criarIntegracaoPadrao creates a
 * default integration and returns its NUPIN, and getListaPortais lists portals. Each call opens a
 * Jape session and closes it in finally.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.integracao.CriadorIntegracaoPadrao;
import br.com.meldaria.timimob.model.integracao.IntegracaoHelper;
import br.com.meldaria.timimob.model.integracao.ProcessadorIntegracao;
import br.com.meldaria.timimob.model.utils.AvisoSistemaHelper;
import br.com.meldaria.timimob.model.utils.JsonUtils;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimIntegracaoSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	/**
	 * Returns as soon as the worker thread starts; the caller does not wait for the integration or
	 * learn of failures inside it, which are only printed.
	 */
	public void processarIntegracao(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();
			
			final TimIntegracaoSPBean self = this;
			JsonObject json = ctx.getJsonRequestBody();
			final BigDecimal nupin = JsonUtils.getBigDecimal(json, "nupin");
			
			// The user is captured on the request thread and made current again inside the worker
			// before that thread opens its own session.
			final AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			final BigDecimal userID = authInfo.getUserID();
						
			Thread task = new Thread(new Runnable() {
				
				public void run() {
					
					ResourceLock.LockHandle lhnd = null;
                    JapeSession.SessionHandle hnd = null;
					
					try {
						// The lock name is the class name followed by the nupin, so requests for
						// the same integration contend while different nupins can run at once;
						// when getLock returns null the run is skipped with a message rather than
						// queued.
						String lockName = self.getClass().getName() + nupin.toString();
						lhnd = ResourceLock.getLock(lockName, false);
						
	        			if(lhnd != null) {
		    				authInfo.makeCurrent();
		                    hnd = JapeSession.open();
		                    JapeContext.setup(authInfo);
							
		                    final ProcessadorIntegracao helper = new ProcessadorIntegracao(nupin);
		                    
		                    hnd.execWithTX(new JapeSession.TXBlock() {
								
								@Override
								public void doWithTx() throws Exception {
																		
									// The result map supplies DESCRICAO as the notice title,
									// REPOSITORIO as the directory and URL as the external link,
									// and the notice goes only to the user who started the
									// request.
									Map<String, String> resultadoProcesso = helper.processar();
									
									ArrayList<AvisoSistemaHelper.Destinatario> destinatarios = new ArrayList<>();									
									AvisoSistemaHelper.Destinatario destinatario = new AvisoSistemaHelper.Destinatario(userID, AvisoSistemaHelper.Tipo.USUARIO);
									destinatarios.add(destinatario);
									
									String titulo = resultadoProcesso.get("DESCRICAO");
									String diretorio = resultadoProcesso.get("REPOSITORIO");
									String link = resultadoProcesso.get("URL");
									
				                    StringBuilder mensagem = new StringBuilder();
				                    mensagem.append("A integração '" + titulo + "' foi concluída. ");
				                    mensagem.append("O arquivo foi salvo no diretório " + diretorio + " ");
				                    mensagem.append("e também está disponível externamente pelo link " + link);
				                    
				                    StringBuilder dica = new StringBuilder();
				                    dica.append("Copie o arquivo no local informado e envie ao portal ou, se o portal permitir, informe o link acima para que ele faça a carga automaticamente.");
				                    
				                    AvisoSistemaHelper.enviarAviso(new BigDecimal(3), destinatarios, titulo, mensagem.toString(), dica.toString());
								}
							});
		                    
		    			}
						else 
		    			{
		    				System.out.println(String.format("Processo da integração %s já está em andamento.", nupin));
		    			}
                        
					} catch(Throwable e) {
						
						e.printStackTrace();
					} finally {
						// Cleanup runs on both paths, including the one where no lock was taken
						// and no session was opened.
						ResourceLock.release(lhnd);
						JapeSession.close(hnd);
					}
				}
			});
			
			// Naming the thread with the nupin lets a given run be picked out in thread dumps.
			task.setName("Processo de Integração #" + nupin);
			task.start();
			
		}catch(Exception exc){
			
			exc.printStackTrace();
			MGEModelException.throwMe(exc);
			
		} finally {
			
			// This closes only the request's session; the worker opened its own and may still be
			// running.
			JapeSession.close(hnd);
			
		}
	}
	
	public void processar(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			// Reads inpcodigo from the params child of the XML request body; both are required.
			BigDecimal inpcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "params"), "inpcodigo");

			IntegracaoHelper helper = new IntegracaoHelper(inpcodigo);
			helper.processar();
			
		}catch(Exception exc){
			
			exc.printStackTrace();
			MGEModelException.throwMe(exc);
			
		} finally {
			
			JapeSession.close(hnd);
			
		}

	}
	
	public void criarIntegracaoPadrao(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			JsonObject json = ctx.getJsonRequestBody();
			String portal = JsonUtils.getString(json, "portal");
			String nome = JsonUtils.getString(json, "nome");

			BigDecimal nupin = CriadorIntegracaoPadrao.criarPadrao(portal, nome);
						
			// The new integration's key goes back to the client as the NUPIN attribute of the
			// response body.
			ctx.getBodyElement().setAttribute("NUPIN", nupin.toString());


		}catch(Throwable e){
			// Unlike the other operations, failures here go through throwExceptionRollingBack,
			// which prints the error and passes the session context to SPBeanUtils.
			throwExceptionRollingBack(e);
		} finally {
			
			JapeSession.close(hnd);
			
		}
	}
	
	public void getListaPortais(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();			
			List<CriadorIntegracaoPadrao.Portal> portais = CriadorIntegracaoPadrao.getListaPortais();
			
			// Adds one portal element per entry, with its label and portal code as attributes; an
			// empty list leaves the body unchanged.
			for (CriadorIntegracaoPadrao.Portal portal: portais) {
				ctx.getBodyElement().addContent(new Element("portal").setAttribute("label", portal.label).setAttribute("portal", portal.portal));
			}	
			
		}catch(Exception exc){
			
			exc.printStackTrace();
			MGEModelException.throwMe(exc);
			
		} finally {
			
			JapeSession.close(hnd);
			
		}
	}



	protected void setupContext(ServiceContext ctx) throws Exception {

		SPBeanUtils.setupContext(ctx);

	}

	/**
	 * Prints the error, then delegates to SPBeanUtils with the context stored by
	 * setSessionContext.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {		
		e.printStackTrace();
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;

	}

	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

}
