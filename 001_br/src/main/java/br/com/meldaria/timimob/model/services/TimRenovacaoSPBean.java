/*
 * Renewal service bean whose methods each read the "rctcodigo" attribute from the request's params
 * element, open a session, and call a new RenovadorHelper built for that code. Each closes the
 * session in a finally block. vincularContratos also writes the helper's count of linked contracts
 * into the response. Unlike the adjustment bean, these methods leave the session's timeout setting
 * unchanged.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.aluguel.renovacao.RenovadorHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimRenovacaoSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	protected SessionContext context;
	
	public void vincularContratos(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		// Read before the session opens, so a failure here leaves no handle to close.
		BigDecimal rctcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params , "rctcodigo");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			RenovadorHelper renHelper = new RenovadorHelper(rctcodigo);
			int qtsContratosVinculados = renHelper.vincularContratos();
			// The count is written as a decimal string; a run that links nothing gives "0".
			ctx.getBodyElement().setAttribute("qtsContratosVinculados" , new Integer( qtsContratosVinculados ).toString() );
		} finally {
			JapeSession.close(hnd);
		} 
	}
	 
	public void efetivar(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal rctcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params , "rctcodigo");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			RenovadorHelper renHelper = new RenovadorHelper(rctcodigo);
			renHelper.efetivar();		
		} finally {
			JapeSession.close(hnd);
		} 
	}
	
	public void cancelar(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal rctcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params , "rctcodigo");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			RenovadorHelper renHelper = new RenovadorHelper(rctcodigo);
			renHelper.cancelar();		
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Passes the failure and the container context to SPBeanUtils, which throws an
	 * MGEModelException.
	 */
	protected void throwExceptionRollingBack(Throwable e)throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	public void ejbActivate() throws EJBException, RemoteException {}
	public void ejbPassivate() throws EJBException, RemoteException {}
	public void ejbRemove() throws EJBException, RemoteException {}
	

}
