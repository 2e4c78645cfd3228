/*
 * Links the next ad of each matching property to a classified ad and reports what happened.
 * importarAnuncios reads its filters from the request's params element and builds a dynamic
 * TimImovel query. For each property found, proximoAnuncio picks the ad after the property's last
 * used one, wrapping back to the property's lowest ad code. Each pick becomes a
 * TimClassificadoAnuncio row and is stored on the property as IMVULTANU. The counts of created
 * links, rejected links and properties with no ads make up a message in the response body. All
 * work runs inside a JapeSession the method opens and closes, and failures roll back through the
 * container-supplied SessionContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimClassificadoSPBean implements SessionBean {
	/**
	 * Set by setSessionContext and passed to SPBeanUtils by throwExceptionRollingBack, so a
	 * service method can only roll back once the container has supplied it.
	 */
	protected SessionContext context;

	public void importarAnuncios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactoryW.newEntityFacade();
			Element classificadoElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal clfCodigo = XMLUtils.getAttributeAsBigDecimal(classificadoElement, "clfCodigo");
			String clfParaQue = XMLUtils.getAttributeAsString(classificadoElement, "clfParaQue");
			BigDecimal tipoImovel = XMLUtils.getAttributeAsBigDecimal(classificadoElement, "tipoImovel");
			BigDecimal empreendimento = XMLUtils.getAttributeAsBigDecimal(classificadoElement, "empreendimento");
			BigDecimal imobiliaria = XMLUtils.getAttributeAsBigDecimal(classificadoElement, "imobiliaria");

			StringBuilder sbAnuncios = new StringBuilder();
			// clfParaQue picks the base condition. 'V' accepts stages DI or LV with a TIMADM row
			// in stage V, or in stage A with ADMVENDA = 'S'. 'L' accepts only DI with TIMADM in
			// stage L, or in stage A with ADMLOCACAO = 'S'. Any other value, null included, raises
			// TIM_E00148 before any query runs.
			if ("V".equals(clfParaQue)) {
				sbAnuncios.append(" this.IMVESTAGIO IN ('DI','LV') ");
				sbAnuncios.append(" AND EXISTS (SELECT 1 FROM TIMADM WHERE ADMIMOVEL = this.IMVCODIGO AND (ADMESTAGIO = 'V' OR (ADMESTAGIO = 'A' AND ADMVENDA = 'S' ))) ");
			} else if ("L".equals(clfParaQue)) {
				sbAnuncios.append(" this.IMVESTAGIO ='DI' ");
				sbAnuncios.append(" AND EXISTS (SELECT 1 FROM TIMADM WHERE ADMIMOVEL = this.IMVCODIGO AND (ADMESTAGIO = 'L' OR (ADMESTAGIO = 'A' AND ADMLOCACAO = 'S' ))) ");
			} else {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00148", new MGEModelException("Defina o campo 'Utilizado para:'"));
			}

			// Each optional filter appends one placeholder and adds its value in the same order,
			// keeping the two aligned. With only tipoImovel and imobiliaria given, the clause gets
			// two ? and the args are [tipoImovel, imobiliaria].
			ArrayList<Object> argsAnuncios = new ArrayList<Object>();
			if (tipoImovel != null) {
				sbAnuncios.append(" AND this.IMVTIPODOIMOVEL = ? ");
				argsAnuncios.add(tipoImovel);
			}

			if (empreendimento != null) {
				sbAnuncios.append(" AND this.IMVEMPREENDIMENTO = ? ");
				argsAnuncios.add(empreendimento);
			}

			if (imobiliaria != null) {
				sbAnuncios.append(" AND EXISTS (SELECT 1 FROM TIMADM WHERE ADMIMOVEL = this.IMVCODIGO AND ADMIMOBILIARIA = ?) ");
				argsAnuncios.add(imobiliaria);
			}

			FinderWrapper finder = new FinderWrapper("TimImovel", sbAnuncios.toString(), argsAnuncios.toArray());

			// The three buckets only feed the summary counts below.
			Collection<DynamicVO> anuPreviamenteImportados = new ArrayList<DynamicVO>();
			Collection<DynamicVO> anuImportadosSucesso = new ArrayList<DynamicVO>();
			Collection<DynamicVO> imovelSemAnucios = new ArrayList<DynamicVO>();

			Collection<PersistentLocalEntity> imoveisList = dwfFacade.findByDynamicFinder(finder);
			for (PersistentLocalEntity imovelEntity : imoveisList) {
				DynamicVO imovelVO = (DynamicVO) imovelEntity.getValueObject();
				BigDecimal imvCodigo = imovelVO.asBigDecimal("IMVCODIGO");
				// A property with no IMVULTANU starts from zero, so it gets its lowest ad code
				// above zero.
				DynamicVO anuncioImovelVO = proximoAnuncio(imovelVO.asBigDecimal("IMVCODIGO"), imovelVO.asBigDecimalOrZero("IMVULTANU"));

				if (anuncioImovelVO != null) {
					DynamicVO anucioClassificadoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TimClassificadoAnuncio");
					anucioClassificadoVO.setProperty("CFICLASSIFICADO", clfCodigo);
					anucioClassificadoVO.setProperty("CFIIMOVEL", imvCodigo);
					anucioClassificadoVO.setProperty("CFIANUNCIO", anuncioImovelVO.asBigDecimal("ANUCODIGO"));
					anucioClassificadoVO.setProperty("CFIESTAGIO", "S");
					// A CreateException is counted as an already imported link and the loop goes
					// on; any other exception leaves the loop and rolls the whole import back.
					try {
						dwfFacade.createEntity("TimClassificadoAnuncio", (EntityVO) anucioClassificadoVO);
						anuImportadosSucesso.add(anucioClassificadoVO);

						// The used ad code is stored on the property only after the link is
						// created, so the next import moves on to the following ad, and a rejected
						// link leaves the rotation where it was.
						imovelVO.setProperty("IMVULTANU", anuncioImovelVO.asBigDecimal("ANUCODIGO"));
						imovelEntity.setValueObject((EntityVO) imovelVO);
					} catch (CreateException ignored) {
						anuPreviamenteImportados.add(anucioClassificadoVO);
					}
				} else {
					imovelSemAnucios.add(imovelVO);
				}
			}

			// With 3 created, 1 rejected and 2 properties without ads, the message reads "Foram
			// importado(s) 3 anúncio(s) com sucesso." and then "Sendo que 1 já havia(m) sido
			// importado(s)  e 2 imóvel(is)…". The second sentence appears only when one of the
			// last two counts is nonzero.
			StringBuffer resumoImp = new StringBuffer();
			resumoImp.append("Foram importado(s) ");
			resumoImp.append(anuImportadosSucesso.size());
			resumoImp.append(" anúncio(s) com sucesso.\n");

			if (!anuPreviamenteImportados.isEmpty() || !imovelSemAnucios.isEmpty()) {
				resumoImp.append("Sendo que ");
				if (!anuPreviamenteImportados.isEmpty()) {
					resumoImp.append(anuPreviamenteImportados.size());
					resumoImp.append(" já havia(m) sido importado(s) ");
				}
				if (!imovelSemAnucios.isEmpty()) {
					if (!anuPreviamenteImportados.isEmpty()) {
						resumoImp.append(" e ");
					}
					resumoImp.append(imovelSemAnucios.size());
					resumoImp.append(" imóvel(is) não posuia(m) anúncio ");
				}
			}

			ctx.getBodyElement().addContent(XMLUtils.buildCDATAElement("mensagem", resumoImp.toString()));
		} catch (Exception e) {
			// The stack trace is printed before throwExceptionRollingBack rethrows, and the
			// finally block closes the session handle on every path.
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the property's ad with the smallest ANUCODIGO greater than ultimoAnuncio; if there
	 * is none, it returns the property's smallest ANUCODIGO. With ads 5, 8 and 12, a last ad of 8
	 * gives 12, 12 gives 5 and 0 gives 5. It returns null only when the property has no ads at
	 * all.
	 */
	private DynamicVO proximoAnuncio(BigDecimal imvCodigo, BigDecimal ultimoAnuncio) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

		String whereProxMaior = " this.ANUIMOVEL = ? " +
				" AND this.ANUCODIGO = ( SELECT MIN(ANU2.ANUCODIGO) " +
				"\t\t\t\t\t\t FROM TIMANU ANU2 " +
				"\t\t\t\t\t\t WHERE ANU2.ANUIMOVEL = this.ANUIMOVEL " +
				"\t\t\t\t\t\t AND ANU2.ANUCODIGO > ? )";

		FinderWrapper finderAnuncioMaior = new FinderWrapper("TimAnuncio", whereProxMaior, new Object[]{imvCodigo, ultimoAnuncio});
		Collection<DynamicVO> anuncioMaiorList = dwfFacade.findByDynamicFinderAsVO(finderAnuncioMaior);

		if (!anuncioMaiorList.isEmpty()) {
			return anuncioMaiorList.iterator().next();
		}

		String whereMinimo = " this.ANUIMOVEL = ? " +
				" AND this.ANUCODIGO = ( SELECT MIN(ANU2.ANUCODIGO) " +
				"\t\t\t\t\t\t  FROM TIMANU ANU2 " +
				"\t\t\t\t\t\t  WHERE ANU2.ANUIMOVEL = this.ANUIMOVEL )";

		FinderWrapper finderMinimo = new FinderWrapper("TimAnuncio", whereMinimo, new Object[]{imvCodigo});
		Collection<DynamicVO> anuncioMinimoList = dwfFacade.findByDynamicFinderAsVO(finderMinimo);

		if (!anuncioMinimoList.isEmpty()) {
			return anuncioMinimoList.iterator().next();
		}

		return null;
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Hands the stored SessionContext to SPBeanUtils so the current transaction is rolled back
	 * while the exception is thrown.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * The lifecycle callbacks do nothing because the bean keeps no state besides the context.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
