/*
 * Writes the logged-in user's broker data into the response body as a corretor element.
 * getCorretorLogado opens a JapeSession and reads the current user through TimAuthenticationInfo.
 * It always sets codUsu and adds the broker attributes only when the user has a broker code. Any
 * Throwable is printed and rethrown through throwExceptionRollingBack with the container-supplied
 * SessionContext, and the session is closed in finally.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimCorretorSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	public void getCorretorLogado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			TimAuthenticationInfo auth = new TimAuthenticationInfo();

			Element corretor = new Element("corretor");
			XMLUtils.setAttibuteValue(corretor, "codUsu", auth.getCodUsuario());
			// A user with no corCodigo gets an element carrying only codUsu; venda and locacao are
			// written as the strings "true" or "false".
			if (auth.getCorCodigo() != null) {
				XMLUtils.setAttibuteValue(corretor, "corCodigo", auth.getCorCodigo());
				XMLUtils.setAttibuteValue(corretor, "venda", auth.ehVenda() ? "true" : "false");
				XMLUtils.setAttibuteValue(corretor, "locacao", auth.ehLocacao() ? "true" : "false");
				XMLUtils.setAttibuteValue(corretor, "imobiliaria", auth.getImobiliaria());
			}

			ctx.getBodyElement().addContent(corretor);
		} catch (Throwable e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, this.context);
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
