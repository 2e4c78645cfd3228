/*
 * Serves two operations on property, administration-contract and partner data, each run inside a
 * JapeSession that is opened on entry and closed in finally. obterMetadados asks
 * RenovacaoVendaHelper for six field sets and writes each one as an XML list into the response
 * body. Three sets hold the full fields and three hold the primary-key fields of TimImovel,
 * TimContratoAdm and Parceiro. salvarCadastros hands the whole request body to the same helper.
 * The container-supplied SessionContext is kept so that a failure in salvarCadastros can be
 * rethrown through SPBeanUtils together with it.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.imoveis.RenovacaoVendaHelper;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimRenovacaoVendaSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by setSessionContext and used only in throwExceptionRollingBack; it stays null until the
	 * container calls setSessionContext.
	 */
	protected SessionContext context;

	public void obterMetadados(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			RenovacaoVendaHelper vendaHelper = new RenovacaoVendaHelper();
			// The fields are loaded here, before any of the six getters below are read.
			vendaHelper.loadFields();

			Set<RenovacaoVendaHelper.Field> fieldsImovelPKSet = vendaHelper.getFieldsImovelPKSet();
			Set<RenovacaoVendaHelper.Field> fieldsContratoPKSet = vendaHelper.getFieldsContratoPKSet();
			Set<RenovacaoVendaHelper.Field> fieldsParceiroPKSet = vendaHelper.getFieldsParceiroPKSet();

			Set<RenovacaoVendaHelper.Field> fieldsImovelSet = vendaHelper.getFieldsImovelSet();
			Set<RenovacaoVendaHelper.Field> fieldsContratoSet = vendaHelper.getFieldsContratoSet();
			Set<RenovacaoVendaHelper.Field> fieldsParceiroSet = vendaHelper.getFieldsParceiroSet();

			Element imovelList = new Element("TimImovel");
			Element contratoList = new Element("TimContratoAdm");
			Element parceiroList = new Element("Parceiro");

			// The _PK lists differ from the plain lists only in that each field carries an
			// isReadOnly attribute.
			Element imovelPkList = new Element("TimImovel_PK");
			Element contratoPkList = new Element("TimContratoAdm_PK");
			Element parceiroPkList = new Element("Parceiro_PK");

			for(RenovacaoVendaHelper.Field field : fieldsImovelSet){
				imovelList.addContent(new Element("field").setText(field.getName()));
			}

			for(RenovacaoVendaHelper.Field field : fieldsContratoSet){
				contratoList.addContent(new Element("field").setText(field.getName()));
			}

			for(RenovacaoVendaHelper.Field field : fieldsParceiroSet){
				parceiroList.addContent(new Element("field").setText(field.getName()));
			}



			// A field whose isReadOnly() returns true is written as a field element holding its
			// name, with isReadOnly="S"; any other field gets "N".
			for(RenovacaoVendaHelper.Field field : fieldsImovelPKSet){
				imovelPkList.addContent(new Element("field").setText(field.getName()).setAttribute("isReadOnly", field.isReadOnly() ? "S" : "N"));
			}

			for(RenovacaoVendaHelper.Field field : fieldsContratoPKSet){
				contratoPkList.addContent(new Element("field").setText(field.getName()).setAttribute("isReadOnly", field.isReadOnly() ? "S" : "N"));
			}

			for(RenovacaoVendaHelper.Field field : fieldsParceiroPKSet){
				parceiroPkList.addContent(new Element("field").setText(field.getName()).setAttribute("isReadOnly", field.isReadOnly() ? "S" : "N"));
			}

			// The lists are appended in a fixed order: the three full lists, then the three _PK
			// lists, so TimImovel comes first and Parceiro_PK last.
			ctx.getBodyElement().addContent(imovelList);
			ctx.getBodyElement().addContent(contratoList);
			ctx.getBodyElement().addContent(parceiroList);

			ctx.getBodyElement().addContent(imovelPkList);
			ctx.getBodyElement().addContent(contratoPkList);
			ctx.getBodyElement().addContent(parceiroPkList);



		} catch (Exception e) {
			e.printStackTrace();
			// Unlike salvarCadastros, this method rethrows failures through
			// MGEModelException.throwMe and does not use the context-based
			// throwExceptionRollingBack.
			MGEModelException.throwMe(e);
		} finally {
			// This runs on both success and failure, so the session opened at entry is closed
			// whenever the method leaves.
			JapeSession.close(hnd);
		}
	}

	public void salvarCadastros(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The bean does no parsing itself; the whole request body goes to a new helper
			// instance.
			new RenovacaoVendaHelper().salvarCadastros(ctx.getRequestBody());
		} catch (Exception e) {
			e.printStackTrace();
			// Passes the failure to SPBeanUtils together with the stored SessionContext.
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}



	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * The activation, passivation and removal callbacks do nothing; the only instance field is the
	 * SessionContext.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
}
