/*
 * Session bean service that fills an empty check-list with the items of a check-list model.
 * importaModeloCheckList reads the target check-list number and model number from the required
 * "params" element. It refuses to run if the check-list already has items, then creates one
 * TimItensCheckList record per model item, each stamped with the current user's code. All work
 * runs in one Jape session, and any error is printed and passed to throwExceptionRollingBack with
 * the container-supplied SessionContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimCheckListSPBean implements SessionBean
{
	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	/**
	 * Importa os itens de um modelo de check-list para o check-list informado.
	 * 
	 * @param ctx
	 *            Contexto do serviço.
	 * @throws Exception
	 */
	public void importaModeloCheckList(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		
		try
		{
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactoryW.newEntityFacade();
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			TimAuthenticationInfo auth = new TimAuthenticationInfo();
			
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal nuChecklist = XMLUtils.getAttributeAsBigDecimal(element, "nuChecklist");
			BigDecimal modeloChecklist = XMLUtils.getAttributeAsBigDecimal(element, "modeloChecklist");
			
			//Verifica se já existem itens vinculados ao check-list.
			FinderWrapper finderItens = new FinderWrapper("TimItensCheckList", " CHICHKNUCHECK = ? ", nuChecklist);
			
			Collection<WrapperVO> itensCheck = dwf.findByFinder(finderItens);
			// A check-list that already holds any item raises TIM_E01669 before anything is
			// created, so importing twice into the same check-list fails.
			if (!itensCheck.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01669", new MGEModelException("Não é possível importar modelo! já existe itens vinculados a este check-list!"));
			}
			
			//Pegar os itens do modelo.
			FinderWrapper finder = new FinderWrapper("TimItensModeloCheckList", " this.IMKMODELOCHK = ? ");
			finder.setFinderArguments(new Object[] {modeloChecklist});
			
			// A separate EntityFacadeW runs the dynamic finder for the model items, while dwf
			// creates the new records.
			Collection<WrapperVO> itensModelo = EntityFacadeW.newDWF().findByDynamicFinder(finder);
			
			for (WrapperVO itemModelo : itensModelo)
			{
				// Each record starts from the entity's default values, and only the four fields
				// below are overridden. IMKITEM becomes CHINUITEM, and IMKOBRIGATORIO is copied as
				// text into CHIOBIGATORIO.
				DynamicVO itemVO = dwf.getDefaultValueObjectInstance("TimItensCheckList");
				
				itemVO.setProperty("CHICHKNUCHECK",nuChecklist);
				itemVO.setProperty("CHINUITEM", itemModelo.asBigDecimal("IMKITEM"));
				itemVO.setProperty("CHIOBIGATORIO", itemModelo.asString("IMKOBRIGATORIO"));
				// auth is built once before the loop, so every created item gets the same user
				// code.
				itemVO.setProperty("CHIUSUARIO", auth.getCodUsuario());
				
				WrapperVO item = dwf.createEntity("TimItensCheckList", itemVO);
				
				// Each item is persisted as soon as it is built. A model with no items leaves the
				// loop empty, and the call returns without creating anything or raising an error.
				item.persist();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every error, including the TIM_E01669 refusal, is printed and then handed to
			// throwExceptionRollingBack with this bean's context.
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Aplica o contexto do serviço.
	 * 
	 * @param ctx
	 *            Contexto do serviço.
	 * @throws Exception
	 */
	protected void setupContext(ServiceContext ctx) throws Exception
	{
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Aplica o rollback na sessão atual.
	 * 
	 * @param e
	 *            Exceção disparada pelo erro.
	 * @throws MGEModelException
	 *             Exceção personalizada do serviço.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		// The container sets this before business calls, and it is kept for
		// throwExceptionRollingBack.
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}
	
}
