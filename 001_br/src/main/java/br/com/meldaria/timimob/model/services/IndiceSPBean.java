/*
 * Session bean serving three index operations over XML: computing an accumulated index between two
 * dates for a currency code, importing indices from a file uploaded earlier into the HTTP session,
 * and persisting indices sent in the request. Each operation opens a JapeSession, reads the params
 * child of the request, delegates the work to a helper class and closes the session in finally.
 * Any Throwable is printed and handed to throwExceptionRollingBack, which uses the context saved
 * by setSessionContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.timimob.model.indices.ImportadorIndicesHelper;
import br.com.meldaria.timimob.model.indices.IndicePersistenciaHelper;
import br.com.meldaria.timimob.model.utils.IndiceQtdMes2Provider;
import br.com.meldaria.timimob.model.utils.indice.AcumuladorIndices2;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class IndiceSPBean implements SessionBean {

  private static final long serialVersionUID = 1L;

  protected SessionContext context;

  /*
   * (non-Javadoc)
   *
   * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
   */
  public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
    this.context = ctx;
  }

  /**
   * Reads dtbase, dtfinal and codmoeda as required children of params, fetches indices for an
   * approximate month count from an IndiceQtdMes2Provider built on codMoeda and dtFinal, and
   * answers with the compound total as a percentage in a totalindice element plus a qtdmeses
   * attribute on the body.
   */
  public void indiceAcumulado(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;

    try {
      hnd = JapeSession.open();

      final Element params = ctx.getRequestBody().getChild("params");
      final Timestamp dtInicial =
          XMLUtils.getRequiredContentAsTimestamp(XMLUtils.getRequiredChild(params, "dtbase"));
      final Timestamp dtFinal =
          XMLUtils.getRequiredContentAsTimestamp(XMLUtils.getRequiredChild(params, "dtfinal"));
      final BigDecimal codMoeda =
          XMLUtils.getRequiredContentAsBigDecimal(XMLUtils.getRequiredChild(params, "codmoeda"));
      // Integer division truncates before the conversion, so a difference of 95 gives 3 and
      // anything below 30 gives 0.
      final BigDecimal qtdMeses = BigDecimal.valueOf(TimeUtils.getDifference(dtFinal, dtInicial) / 30); // Aproximado

      final IndiceQtdMes2Provider indProv = new IndiceQtdMes2Provider(codMoeda, dtFinal);
      final Collection indices = indProv.buscarIndices(qtdMeses);
      final AcumuladorIndices2 acm = new AcumuladorIndices2(indices);

      Element response = new Element("totalindice");
      // The compound accumulation is scaled by 100 and formatted to two decimals; an accumulation
      // of 0.0523 becomes 5.2300 before formatting.
      response.setText(BigDecimalUtil.formatCurrency(acm.getAcumuladoComposto().multiply(BigDecimal.valueOf(100)), 2));

      ctx.getBodyElement().addContent(response);
      // The month count actually used is reported back, so the caller can see the approximation
      // that was applied.
      ctx.getBodyElement().setAttribute("qtdmeses", String.valueOf(qtdMeses.intValue()));
    } catch (final Throwable e) {
      e.printStackTrace();
      throwExceptionRollingBack(e);
    } finally {
      JapeSession.close(hnd);
    }

  }

  public void importaIndices(final ServiceContext cx) throws Exception {
    JapeSession.SessionHandle handler = null;
    try {
      handler = JapeSession.open();
      final Element params = cx.getRequestBody().getChild("params");

      final String chave = params.getChildTextTrim("chave");

      // The upload is looked up by the chave value among the attributes of the parent MGESession
      // of the HTTP session; the null check comes before the type check so each case gets its own
      // registered error, TIM_E01135 or TIM_E01134.
      final Object file = MGESession.getSessaoPai(cx.getHttpRequest().getSession()).getAttribute(chave);
      if (file == null) {
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01135",
            new MGEModelException("Arquivo não foi encontrado, tente novamente."));
      }
      if (!(file instanceof FileItem)) {
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01134",
            new MGEModelException("Instancia file não é do tipo FileItem."));
      }
      // The helper reads the uploaded stream together with the same params element; the imported
      // indices it returns are appended to the response after importar has run.
      final ImportadorIndicesHelper indiceHelper = new ImportadorIndicesHelper(((FileItem) file).getInputStream(), params);

      indiceHelper.importar();

      cx.getBodyElement().addContent(indiceHelper.getIndices());
    } catch (final Throwable e) {
      e.printStackTrace();
      throwExceptionRollingBack(e);
    } finally {
      JapeSession.close(handler);
    }
  }

  /**
   * Adds nothing to the response; success is signalled only by returning without an exception.
   */
  public void persisteIndices(final ServiceContext cx) throws Exception {
    JapeSession.SessionHandle handler = null;
    try {
      handler = JapeSession.open();
      final Element params = cx.getRequestBody().getChild("params");

      final IndicePersistenciaHelper indiceHelper = new IndicePersistenciaHelper(params);
      indiceHelper.processa();

    } catch (final Throwable e) {
      e.printStackTrace();
      throwExceptionRollingBack(e);
    } finally {
      JapeSession.close(handler);
    }
  }

	protected void setupContext(final ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(final Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, this.context);
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see javax.ejb.SessionBean#ejbActivate()
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.ejb.SessionBean#ejbRemove()
	 */
	public void ejbRemove() throws EJBException, RemoteException {
	}

}
