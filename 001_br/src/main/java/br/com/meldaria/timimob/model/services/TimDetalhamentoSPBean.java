/*
 * Exposes service operations that act on one detail row of an installment, keyed by the dtlParcela
 * and dtlCodigo attributes of the request's params element. Each operation opens a JapeSession,
 * reads those two keys, hands the work to DespesaVinculadaHelper, and closes the session in
 * finally whatever the outcome. Any exception is printed and passed to throwExceptionRollingBack,
 * which uses the SessionContext stored by setSessionContext, so the container must set that
 * context before an operation runs. Only the unlink operation writes a result back, as a nuFin
 * element in the response body.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.aluguel.DespesaVinculadaHelper;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthorizationHelper;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimDetalhamentoSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Set by the container through setSessionContext and handed to SPBeanUtils together with any
	 * failure.
	 */
	protected javax.ejb.SessionContext context;

	/**
	 * Unlinks a detail row from its installment, but only for a logged user holding the "desvdtl"
	 * permission on the installments resource; the number the helper returns is echoed to the
	 * caller as nuFin.
	 */
	public void desvincularDetalhamentos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			// The permission check runs before the request is parsed, so a user without access
			// gets error TIM_E01249 before any data is read or changed.
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "desvdtl"))
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01249",
						new MGEModelException("Usu\u00e1rio logado n\u00e3o possui permiss\u00e3o para Desvincular Detalhamentos."));

			// The two attributes, read as BigDecimal, form the detail key; for example
			// dtlParcela=1500 and dtlCodigo=2 select detail 2 of installment 1500.
			Element detalhamentosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal dtlParcela = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlParcela");
			BigDecimal dtlCodigo = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlCodigo");

			BigDecimal nuFinGerado = DespesaVinculadaHelper.desvincularParcelas(dtlParcela, dtlCodigo);

			// The helper's result is added as the text of a nuFin element appended to the response
			// body, for example a nuFin element holding 8731.
			Element nuFinElement = new Element("nuFin");
			nuFinElement.setText(nuFinGerado.toString());
			ctx.getBodyElement().addContent(nuFinElement);
		} catch (Exception e) {
			// The trace is printed and the error then goes through throwExceptionRollingBack, so
			// the caller still receives a failure; finally closes the session in both paths.
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			// If open itself threw, hnd is still null here and close is called with null.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reverses the unlink for the same detail key; it checks the same "desvdtl" permission,
	 * raising TIM_E01250 when it is missing, and adds nothing to the response body.
	 */
	public void revincularDetalhamentos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
			if (!authHelper.possuiAcesso("br.com.meldaria.tim.mov.parcelas", "desvdtl"))
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01250",
						new MGEModelException("Usu\u00e1rio logado n\u00e3o possui permiss\u00e3o para Desvincular Detalhamentos."));

			Element detalhamentosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal dtlParcela = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlParcela");
			BigDecimal dtlCodigo = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlCodigo");

			DespesaVinculadaHelper.revincularParcelas(dtlParcela, dtlCodigo);
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Creates the expense record for one detail row by loading the installment and the detail and
	 * passing both to incluirFinDespesaAluguel.
	 */
	public void gerarDespesa(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Element detalhamentosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal dtlParcela = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlParcela");
			BigDecimal dtlCodigo = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlCodigo");
			
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			
			// The Financeiro key is dtlParcela alone, while the TimDetalhamento key is the array
			// {dtlParcela, dtlCodigo} in that order.
			WrapperVO aluguelVO = dwf.findByPK("Financeiro", dtlParcela);
			WrapperVO dtlOrigemDespVO = dwf.findByPK("TimDetalhamento", new Object[] { dtlParcela, dtlCodigo });
			
			DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();
			despHelper.incluirFinDespesaAluguel(aluguelVO, dtlOrigemDespVO);
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Cancels the expense raised from one detail row; only the detail record is loaded and passed
	 * to cancelarFinDespesaAluguel.
	 */
	public void cancelarDespesa(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Element detalhamentosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal dtlParcela = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlParcela");
			BigDecimal dtlCodigo = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlCodigo");
			
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			
			WrapperVO dtlOrigemDespVO = dwf.findByPK("TimDetalhamento", new Object[] { dtlParcela, dtlCodigo });
			
			DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();
			despHelper.cancelarFinDespesaAluguel(dtlOrigemDespVO);
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Cancels the compensation recorded on one detail row, loaded by the same two-part key and
	 * passed to the helper's cancelarCompensacao.
	 */
	public void cancelarCompensacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Element detalhamentosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal dtlParcela = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlParcela");
			BigDecimal dtlCodigo = XMLUtils.getAttributeAsBigDecimal(detalhamentosElement, "dtlCodigo");
			
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			
			WrapperVO dtlCompensacaoVO = dwf.findByPK("TimDetalhamento", new Object[] { dtlParcela, dtlCodigo });
			
			DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();
			despHelper.cancelarCompensacao(dtlCompensacaoVO);
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Passes the failure and the stored SessionContext to SPBeanUtils; this is why
	 * setSessionContext must have run before any operation fails.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	/**
	 * Stores the container's context for later rollback calls; the other lifecycle callbacks are
	 * empty because the bean holds no further state.
	 */
	@Override
	public void setSessionContext(javax.ejb.SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

}
