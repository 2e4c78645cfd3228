/*
 * Session bean that sends parcel generation, cancellation and removal requests to helper classes.
 * Each public method reads the params child of the request body, takes one BigDecimal key from it,
 * builds a new helper with that key and calls a single method on it; nothing is written to the
 * response. Unlike TimFACSPBean, it opens no JapeSession itself. Any exception is printed and
 * passed to throwExceptionRollingBack.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.condominio.ParcelasCDUHelper;
import br.com.meldaria.timimob.model.condominio.TimFechamentoAluguelHelper2;
import br.com.meldaria.timimob.model.condominio.TimFechamentoHelper2;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimFechamentoSPBean implements SessionBean {
	
	protected SessionContext context;
	
	public void gerarParcelas(final ServiceContext ctx) throws Exception{
		
		try{
			
			// Unlike the getRequiredChild calls in TimFACSPBean, getChild returns null when there
			// is no params element.
			Element params = ctx.getRequestBody().getChild("params");
			
			BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(params, "fechamento");
			
			TimFechamentoHelper2 fechamentoHelper = new TimFechamentoHelper2(codFechamento); 
			
			fechamentoHelper.gerarParcelas();
			
		}catch(Exception e){
			
			e.printStackTrace();
			
			this.throwExceptionRollingBack(e);
			
		}
	}
	
	/**
	 * Builds ParcelasCDUHelper from the codContratoLoc attribute; cancelarParcelasCDU builds the
	 * same helper from the same attribute but calls cancelar instead of gerar.
	 */
	public void gerarParcelasCDU(final ServiceContext ctx) throws Exception{
		
		try{
			
			Element params = ctx.getRequestBody().getChild("params");
			
			BigDecimal codContratoLoc = XMLUtils.getAttributeAsBigDecimal(params, "codContratoLoc");

			ParcelasCDUHelper parcCDUHelper = new ParcelasCDUHelper(codContratoLoc);
			
			parcCDUHelper.gerar();
			
		}catch(Exception e){
			
			e.printStackTrace();
			
			this.throwExceptionRollingBack(e);
			
		}
	}
	
	/**
	 * Reads the same fechamento attribute as gerarParcelas but hands it to
	 * TimFechamentoAluguelHelper2, so the caller chooses the helper by choosing the method.
	 */
	public void gerarParcelasAluguelPercentual(final ServiceContext ctx) throws Exception{
		
		try{
			
			Element params = ctx.getRequestBody().getChild("params");
			
			BigDecimal codFechamentoAlu = XMLUtils.getAttributeAsBigDecimal(params, "fechamento");
			
			TimFechamentoAluguelHelper2 fechamentoAluHelper = new TimFechamentoAluguelHelper2(codFechamentoAlu); 
			
			fechamentoAluHelper.gerarParcelas();
			
		}catch(Exception e){
			
			e.printStackTrace();
			
			this.throwExceptionRollingBack(e);
			
		}
	}
	
	public void cancelarParcelasCDU(final ServiceContext ctx) throws Exception{
		
		try{
			
			Element params = ctx.getRequestBody().getChild("params");
			
			BigDecimal codContratoLoc = XMLUtils.getAttributeAsBigDecimal(params, "codContratoLoc");

			ParcelasCDUHelper parcCDUHelper = new ParcelasCDUHelper(codContratoLoc);
			
			parcCDUHelper.cancelar();
			
		}catch(Exception e){
			
			e.printStackTrace();
			
			this.throwExceptionRollingBack(e);
			
		}
	}
	
	/**
	 * Counterpart of gerarParcelas: it uses the same attribute and helper class but calls
	 * removerParcelas.
	 */
	public void removerParcelasCond(final ServiceContext ctx) throws Exception{
		
		try{
			
			Element params = ctx.getRequestBody().getChild("params");
			
			BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(params, "fechamento");

			TimFechamentoHelper2 fechamentoHelper = new TimFechamentoHelper2(codFechamento);
			
			fechamentoHelper.removerParcelas();
			
		}catch(Exception e){
			
			e.printStackTrace();
			
			this.throwExceptionRollingBack(e);
			
		}
	}
	
	/**
	 * Counterpart of gerarParcelasAluguelPercentual: it uses the same attribute and helper class
	 * but calls removerParcelas.
	 */
	public void removerParcelasAluguelPerc(final ServiceContext ctx) throws Exception{
		
		try{
			
			Element params = ctx.getRequestBody().getChild("params");
			
			BigDecimal codFechamento = XMLUtils.getAttributeAsBigDecimal(params, "fechamento");

			TimFechamentoAluguelHelper2 fechamentoAluHelper = new TimFechamentoAluguelHelper2(codFechamento);
			
			fechamentoAluHelper.removerParcelas();
			
		}catch(Exception e){
			
			e.printStackTrace();
			
			this.throwExceptionRollingBack(e);
			
		}
	}
	
	protected void setupContext(ServiceContext ctx) throws Exception {
	    SPBeanUtils.setupContext(ctx);
	  }
	
	/**
	 * Passes the SessionContext stored by setSessionContext to SPBeanUtils; that context stays
	 * null until the container has made that call.
	 */
	protected void throwExceptionRollingBack(final Throwable e) throws MGEModelException{
		
		SPBeanUtils.throwExceptionRollingBack(e, context);
		
	}
	
	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
		
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException{} //IGNORAR

	public void ejbPassivate() throws EJBException, RemoteException{} //IGNORAR

	public void ejbRemove() throws EJBException, RemoteException{} //IGNORAR
}
