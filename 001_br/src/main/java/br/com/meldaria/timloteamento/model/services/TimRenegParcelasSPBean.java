/*
 * Exposes renegotiation operations as EJB session-bean service methods that each read a required
 * params element from the request, open a JapeSession, hand the work to a fresh
 * RenegParcelasHelper and close the session in finally. Only incluirRenegParcelas takes a contract
 * code and a comma-separated nufins list, and it writes the new rencodigo back on the response
 * body; the other methods take a rencodigo. Any exception inside a try is printed and then passed,
 * with the container-set context, to SPBeanUtils.throwExceptionRollingBack.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacaonxn.RenegParcelasHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimRenegParcelasSPBean implements SessionBean {
   private static final long serialVersionUID = 1L;
   /**
    * Set by the container through setSessionContext and read by throwExceptionRollingBack, so the
    * rollback path depends on it being set.
    */
   protected SessionContext context;

   public void incluirRenegParcelas(ServiceContext ctx) throws Exception {
      // Attributes are read before the session opens and outside the try, so a missing params
      // element or attribute fails without the printStackTrace and rollback path.
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal ltvcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "contrato");
      // Splits on commas with any whitespace around them: "10, 11 ,12," gives 10, 11 and 12, since
      // split drops the trailing empty piece; blanks at the very start or end of the whole value
      // are kept.
      String[] nufins = XMLUtils.getRequiredAttributeAsString(params, "nufins").split("\\s*\\,\\s*");
      JapeSession.SessionHandle hnd = null;

      try {
         hnd = JapeSession.open();
         List<BigDecimal> nufinsList = new ArrayList<>();

         // Parsing happens inside the try, so a piece such as " 10" or an empty value makes new
         // BigDecimal throw and goes through the rollback path.
         for (String nufin : nufins) {
            nufinsList.add(new BigDecimal(nufin));
         }

         RenegParcelasHelper renegHelper = new RenegParcelasHelper();
         BigDecimal rencodigo = renegHelper.incluirRenegParcelas(ltvcodigo, nufinsList);
         // String.valueOf writes "null" if the helper returns null.
         ctx.getBodyElement().setAttribute("rencodigo", String.valueOf(rencodigo));
      } catch (Exception e) {
         e.printStackTrace();
         this.throwExceptionRollingBack(e);
      } finally {
         JapeSession.close(hnd);
      }

   }

   public void recalcularReneg(ServiceContext ctx) throws Exception {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal rencodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "rencodigo");
      JapeSession.SessionHandle hnd = null;

      try {
         hnd = JapeSession.open();
         EntityFacadeW dwf = EntityFacadeW.newDWF();
         // Loads the renegotiation by key; recalcularSaldoReneg works on this wrapper and persist
         // then writes its state back within the same session.
         WrapperVO renegVO = dwf.findByPK("TimRenegParcelas", rencodigo);
         RenegParcelasHelper renegHelper = new RenegParcelasHelper();
         renegHelper.recalcularSaldoReneg(renegVO);
         renegVO.persist();
      } catch (Exception e) {
         e.printStackTrace();
         this.throwExceptionRollingBack(e);
      } finally {
         JapeSession.close(hnd);
      }

   }

   public void efetivar(ServiceContext ctx) throws Exception {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal rencodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "rencodigo");
      JapeSession.SessionHandle hnd = null;

      try {
         hnd = JapeSession.open();
         WrapperVO renegVO = EntityFacadeW.newDWF().findByPK("TimRenegParcelas", rencodigo);
         RenegParcelasHelper renegHelper = new RenegParcelasHelper();
         // Unlike recalcularReneg, no persist call follows the helper here.
         renegHelper.efetivar(renegVO);
      } catch (Exception e) {
         e.printStackTrace();
         this.throwExceptionRollingBack(e);
      } finally {
         JapeSession.close(hnd);
      }

   }

   public void cancelar(ServiceContext ctx) throws Exception {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal rencodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "rencodigo");
      JapeSession.SessionHandle hnd = null;

      try {
         hnd = JapeSession.open();
         WrapperVO renegVO = EntityFacadeW.newDWF().findByPK("TimRenegParcelas", rencodigo);
         RenegParcelasHelper renegHelper = new RenegParcelasHelper();
         renegHelper.cancelar(renegVO);
      } catch (Exception e) {
         e.printStackTrace();
         this.throwExceptionRollingBack(e);
      } finally {
         JapeSession.close(hnd);
      }

   }

   public void gerarParcelas(ServiceContext ctx) throws Exception {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal rencodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "rencodigo");
      JapeSession.SessionHandle hnd = null;

      try {
         hnd = JapeSession.open();
         RenegParcelasHelper renegHelper = new RenegParcelasHelper();
         // Here and in recalcularParcelas the helper takes the key itself rather than a loaded
         // wrapper.
         renegHelper.gerarParcelas(rencodigo);
      } catch (Exception e) {
         e.printStackTrace();
         this.throwExceptionRollingBack(e);
      } finally {
         JapeSession.close(hnd);
      }

   }

   public void recalcularParcelas(ServiceContext ctx) throws Exception {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal rencodigo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "rencodigo");
      JapeSession.SessionHandle hnd = null;

      try {
         hnd = JapeSession.open();
         RenegParcelasHelper renegHelper = new RenegParcelasHelper();
         renegHelper.recalcularParcelas(rencodigo);
      } catch (Exception e) {
         e.printStackTrace();
         this.throwExceptionRollingBack(e);
      } finally {
         JapeSession.close(hnd);
      }

   }

   protected void setupContext(ServiceContext ctx) throws Exception {
      SPBeanUtils.setupContext(ctx);
   }

   /**
    * Declared to throw MGEModelException; every service catch block ends here, passing the stored
    * context along.
    */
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
