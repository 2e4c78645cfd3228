/*
 * Exposes map services for property records ("TimImovel") and company records ("Empresa"), driven
 * by XML request parameters and answering in the response body. One path stores a property's GPS
 * latitude and longitude. Another path reads the property's stored coordinates and a distance
 * parameter, runs a native nearby-property query, and appends one result element per row. A third
 * path returns, for the requested properties and companies, elements with formatted addresses and
 * stored coordinates, plus a LAT/LNG pair on the body. Every public method opens a JapeSession and
 * closes it in finally; address text is built by formataEndereco from three helper parts.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.timimob.model.imoveis.BuscaResultBuilder;
import br.com.meldaria.timimob.model.imoveis.EmpresaByImovelResolver;
import br.com.meldaria.timimob.model.imoveis.ImoveisProximosQueryBuilder;
import br.com.meldaria.timimob.model.imoveis.InfosChavesForViewBuilder;
import br.com.meldaria.timimob.model.imoveis.LatLng;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class MapaImovelSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	// ("< > / \")
	private Pattern clearPattern = Pattern.compile("[\"<>/\\\\]+");

	/**
	 * Reads the required imvcodigo, lat and lon attributes, passes the pair through LatLng.resize,
	 * and writes the results to the property's two GPS fields. Any exception is printed and handed
	 * to throwExceptionRollingBack.
	 */
	public void salvarCoordenadas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"params");
			BigDecimal imvcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(
					params, "imvcodigo");
			String lat = XMLUtils.getRequiredAttributeAsString(params, "lat");
			// The request attribute is named "lon", not "lng".
			String lng = XMLUtils.getRequiredAttributeAsString(params, "lon");

			LatLng latLng = new LatLng(lat, lng);
			latLng.resize();

			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO imovelVO = dwf.findByPK("TimImovel", imvcodigo);
			imovelVO.set("IMVLATITUDEGPS",latLng.getLat());
			imovelVO.set("IMVLONGITUDEGPS",latLng.getLng());
			// Both coordinate fields are written by this single persist call.
			imovelVO.persist();

		} catch (Exception e) {
			e.printStackTrace();
			this.throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Unlike salvarCoordenadas there is no catch here, so exceptions propagate unchanged after the
	 * session is closed.
	 */
	public void getImoveisProximos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"params");
			BigDecimal imvcodigo = XMLUtils.getRequiredAttributeAsBigDecimal(
					params, "imvcodigo");
			BigDecimal facContext = XMLUtils.getAttributeAsBigDecimal(params,
					"faccontext");
			// A flag is true only for the exact value "S"; a missing attribute or "s" gives false.
			boolean paraVenda = "S".equals(XMLUtils.getAttributeAsString(
					params, "paraVenda"));
			boolean paraLocacao = "S".equals(XMLUtils.getAttributeAsString(
					params, "paraLocacao"));

			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO imovelVO = dwf.findByPK("TimImovel", imvcodigo);

			LatLng latLng = LatLng.createFromImovel(imovelVO);

			// The search radius in kilometres comes from a system parameter, not from the request.
			BigDecimal distanciaKM = MGEParameters.requiredAsBigDecimal(
					"mge.tim", "br.com.meldaria.timimob.parametro.timdistbusca");
			// The search runs only if the property's stored coordinates are valid and the radius
			// is above zero. Otherwise the response body is left untouched and no error is raised.
			if (latLng.isValid()
					&& (distanciaKM.doubleValue() > 0.0)) {

				// The inner finally releases the query's resources even when build or execution
				// throws.
				NativeQuery nativeQuery = new NativeQuery();
				try {

					ImoveisProximosQueryBuilder queryBuilder = new ImoveisProximosQueryBuilder();
					queryBuilder.setFacContext(facContext);
					queryBuilder.setImvcodigo(imvcodigo);
					queryBuilder.setLat(latLng.getLat());
					queryBuilder.setLng(latLng.getLng());
					queryBuilder.setDistanciaKM(distanciaKM);
					queryBuilder.setParaVenda(paraVenda);
					queryBuilder.setParaLocacao(paraLocacao);
					queryBuilder.build(nativeQuery);

					// Both builders receive the same optional faccontext value that filtered the
					// query.
					InfosChavesForViewBuilder infosChavesBuilder = new InfosChavesForViewBuilder(
							facContext);
					BuscaResultBuilder resultBuilder = new BuscaResultBuilder(
							facContext, infosChavesBuilder);

					ResultSetVisitor rset = nativeQuery.executeByColName();
					// Each row produces one call that writes into the same response body element.
					for (Map<String, Object> row : rset.getRows()) {
						resultBuilder.build(row, ctx.getBodyElement());
					}

				} finally {
					nativeQuery.releaseResources();
				}
			}

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void buscarCoordenadasGeograficas(ServiceContext ctx)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			String ENDERECO_TIPO_EMPR_PADRAO = "E_1";
			String ENDERECO_TIPO_IMOVEL_PADRAO = "I_1";

			EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();

			// This method reads "param", while the other methods read "params".
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"param");
			Element imoveisElem = paramElem.getChild("imoveis");
			Element empresasElem = paramElem.getChild("empresas");

			// A single results/result pair wraps every property and company element written below.
			Element resultsElem = new Element("results");
			Element resultElem = new Element("result");

			// These are declared outside the loops, so after the loops each holds the last record
			// looked up. That record decides LAT/LNG further down.
			DynamicVO imovelVO = null;
			DynamicVO empresaVO = null;

			for (Element imovelElem : (List<Element>) imoveisElem.getChildren()) {
				BigDecimal codImv = XMLUtils.getRequiredAttributeAsBigDecimal(
						imovelElem, "IMVCODIGO");
				// preencher dados com o imovel
				Element imovel = new Element("imovel");

				imovelVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TimImovel", codImv);
				
				buildImovelElement(dwfEntityFacade, imovel, imovelVO);
				resultElem.addContent(imovel);
			}

			if (empresasElem != null) {
				for (Element empresaElem : (List<Element>) empresasElem
						.getChildren()) {

					BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(
							empresaElem, "CODEMP");
					// Company elements use XMLUtils.addAttributeElement directly, so their values
					// skip the clearPattern cleaning done by setAttribute.
					empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);

					Element empresa = new Element("empresa");
					// enviar tipo endereço
					XMLUtils.addAttributeElement(empresa, "TIPOENDERECO",
							ENDERECO_TIPO_EMPR_PADRAO);
					XMLUtils.addAttributeElement(
							empresa,
							"CODEMP",
							empresaVO.asBigDecimal("CODEMP"));
					XMLUtils.addAttributeElement(empresa, "RAZAOSOCIAL", empresaVO
							.asString("RAZAOSOCIAL"));
					// The *OrZero codes turn a missing code into zero, and a zero code drops that
					// address part.
					String enderecoFormatado = formataEndereco(empresaVO
							.asString("Endereco.TIPO"), empresaVO
							.asString("Endereco.NOMEEND"), empresaVO
							.asString("NUMEND"), empresaVO
							.asString("Bairro.NOMEBAI"), empresaVO
							.asString("Cidade.NOMECID"), empresaVO
							.asString("Cidade.UnidadeFederativa.UF"), empresaVO
							.asString("CEP"), empresaVO
							.asBigDecimalOrZero("CODEND"), empresaVO
							.asBigDecimalOrZero("CODBAI"), empresaVO
							.asBigDecimalOrZero("CODCID"), empresaVO
							.asBigDecimalOrZero("Cidade.UnidadeFederativa.CODUF"));

					// Empty coordinate strings are left out instead of being sent as blank
					// attributes.
					if (!StringUtils.isEmpty(empresaVO.asString("LATITUDE"))) {
						XMLUtils.addAttributeElement(empresa, "LATITUDE", empresaVO
								.asString("LATITUDE"));
					}
					if (!StringUtils.isEmpty(empresaVO.asString("LONGITUDE"))) {
						XMLUtils.addAttributeElement(empresa, "LONGITUDE", empresaVO
								.asString("LONGITUDE"));
					}
					XMLUtils.addAttributeElement(empresa, "ENDERECOFORMATADO",
							enderecoFormatado);
					resultElem.addContent(empresa);
				}
			}

			resultsElem.addContent(resultElem);

			// The property is checked after the company, so a valid property position replaces the
			// company's. For example, if both are valid the property's values are sent. If only
			// the company is valid, its values stay.
			String lat = null;
			String lng = null;
			if (empresaVO != null) {
				LatLng latLng = LatLng.createFromEmpresa(empresaVO);
				if (latLng.isValid()) {
					lat = latLng.getLatAsString();
					lng = latLng.getLngAsString();
				}

			}
			if (imovelVO != null) {
				LatLng latLng = LatLng.createFromImovel(imovelVO);
				if (latLng.isValid()) {
					lat = latLng.getLatAsString();
					lng = latLng.getLngAsString();
				}
			}
			
			// When neither candidate is valid, no LAT/LNG attributes are added at all.
			if (lat != null && lng != null) {
				setAttribute(ctx.getBodyElement(), "LAT", lat);
				setAttribute(ctx.getBodyElement(), "LNG", lng);
			}

			ctx.getBodyElement().addContent(resultsElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * A null content value is written as an empty string. Any other value goes through
	 * String.valueOf, then clearPattern.
	 */
	private void setAttribute(Element element, String name, Object content) throws Exception {

		element.setAttribute(name, clearPattern.matcher(content == null ? "" : String.valueOf(content)).replaceAll(""));
	}

	/**
	 * Fills one property element with its code, descriptions, formatted address and any non-zero
	 * GPS values. It then finds the company for the property through EmpresaByImovelResolver and
	 * adds that company's formatted address as ENDERECOFORMATADO_IMB.
	 */
	private void buildImovelElement(EntityFacade dwfEntityFacade, Element imovel, DynamicVO imovelVO) throws Exception {

		String ENDERECO_TIPO_EMPR_PADRAO = "E_1";
		String ENDERECO_TIPO_IMOVEL_PADRAO = "I_1";
		
		BigDecimal codImv = imovelVO.asBigDecimal("IMVCODIGO");
		
		setAttribute(imovel, "IMVCODIGO",codImv);
		setAttribute(
				imovel,
				"IMVDESCRICAO",
				imovelVO.asString("IMVDESCRICAO"));
		setAttribute(
				imovel,
				"IMVDESCRICAOATUAL",
				imovelVO.asString("IMVDESCRICAOATUAL"));
		// enviar tipo endereço
		setAttribute(imovel, "TIPOENDERECO", ENDERECO_TIPO_IMOVEL_PADRAO);
		// endTectum only decides whether the street is shown; the street text itself comes from
		// IMVENDFINAL.
		String endTectum = imovelVO.asString("IMVENDERECO");
		String tipoEnd = "";
		// With a linked address code, the street type comes from the linked Endereco. With no code
		// but a non-empty IMVENDERECO, codEnd is set to one so that buildLogradouro still emits
		// the street, without a type prefix.
		BigDecimal codEnd = imovelVO.asBigDecimalOrZero("IMVCODEND");
		if (codEnd.compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
			tipoEnd = imovelVO.asString("Endereco.TIPO");
		} else if (!StringUtils.isEmpty(endTectum)) {
			codEnd = BigDecimal.ONE;
		}
		
		String enderecoFormatado = formataEndereco(
				tipoEnd,
				imovelVO.asString("IMVENDFINAL"),
				imovelVO.asString("IMVNUMERO"),
				imovelVO.asString("Bairro.NOMEBAI"),
				imovelVO.asString("Cidade.NOMECID"),
				imovelVO.asString("Cidade.UnidadeFederativa.UF"),
				imovelVO.asString("IMVCEP"), 
				codEnd,
				imovelVO.asBigDecimalOrZero("IMVBAIRRO"),
				imovelVO.asBigDecimalOrZero("IMVCIDADE"),
				imovelVO.asBigDecimalOrZero("Cidade.UnidadeFederativa.CODUF"));

		// A missing or zero latitude is left out, so zero is never sent as a real coordinate. The
		// longitude check below works the same way.
		if (!NumberUtil.igualZero(imovelVO.asBigDecimalOrZero("IMVLATITUDEGPS"))) {
			setAttribute(
					imovel,
					"IMVLATITUDEGPS",
					imovelVO.asBigDecimal("IMVLATITUDEGPS"));
		}
		if (!NumberUtil.igualZero(imovelVO.asBigDecimalOrZero("IMVLONGITUDEGPS"))) {
			setAttribute(
					imovel,
					"IMVLONGITUDEGPS",
					imovelVO.asBigDecimal("IMVLONGITUDEGPS"));
		}
		setAttribute(imovel, "ENDERECOFORMATADO", enderecoFormatado);
		
		EmpresaByImovelResolver empresaResolver = new EmpresaByImovelResolver(imovelVO);
		
		empresaResolver.resolve();
		
		DynamicVO empresaVO = empresaResolver.getEmpresaVO();
		
		enderecoFormatado = formataEndereco(
				empresaVO.asString("Endereco.TIPO"),
				empresaVO.asString("Endereco.NOMEEND"),
				empresaVO.asString("NUMEND"),
				empresaVO.asString("Bairro.NOMEBAI"),
				empresaVO.asString("Cidade.NOMECID"),
				empresaVO.asString("Cidade.UnidadeFederativa.UF"),
				empresaVO.asString("CEP"),
				empresaVO.asBigDecimal("CODEND"),
				empresaVO.asBigDecimal("CODBAI"),
				empresaVO.asBigDecimal("CODCID"),
				empresaVO.asBigDecimal("Cidade.UF"));
		setAttribute(imovel, "ENDERECOFORMATADO_IMB", enderecoFormatado);
	}

	/**
	 * Joins street, neighbourhood/city and state/CEP parts with " - ". For example, "Rua Flores,
	 * 12" + "Centro, Campinas" + "SP, 13000-000" gives "Rua Flores, 12 - Centro, Campinas - SP,
	 * 13000-000".
	 */
	private String formataEndereco(String tipo, String endereco, String nro,
			String bairro, String cidade, String uf, String cep,
			BigDecimal codEnd, BigDecimal codBai, BigDecimal codCid,
			BigDecimal codUF) {

		StringBuffer enderecoFormatado = new StringBuffer();
		String logradouro = buildLogradouro(tipo, endereco, nro, codEnd);
		String bairroCidade = buildBairroCidade(bairro, cidade, codBai, codCid);
		String ufCep = buildUFCEP(uf, cep, codUF);

		enderecoFormatado.append(logradouro);
		if (!StringUtils.isEmpty(logradouro.toString())) {
			enderecoFormatado.append(" - ");
		}
		enderecoFormatado.append(bairroCidade);
		if (!StringUtils.isEmpty(ufCep.toString())) {
			enderecoFormatado.append(" - ");
		}
		enderecoFormatado.append(ufCep);

		return enderecoFormatado.toString();
	}

	/**
	 * Returns an empty string when the street is empty or codEnd is zero. Otherwise it prefixes
	 * the type and appends ", number" when each is present. For example, ("Rua","Flores","12",1)
	 * gives "Rua Flores, 12".
	 */
	private String buildLogradouro(String tipo, String logradouro, String nro,
			BigDecimal codEnd) {
		StringBuffer logradouroFormatado = new StringBuffer();
		if (!StringUtils.isEmpty(logradouro)) {
			if (BigDecimal.ZERO.compareTo(codEnd) != 0) {
				if (!StringUtils.isEmpty(tipo)) {
					logradouroFormatado.append(tipo);
					logradouroFormatado.append(" ");
				}
				logradouroFormatado.append(logradouro);
				if (!StringUtils.isEmpty(nro)) {
					logradouroFormatado.append(", ");
					logradouroFormatado.append(nro);
				}
			}
		}
		return logradouroFormatado.toString();
	}

	/**
	 * The neighbourhood is emitted only with a non-zero codBai, and the city only with a non-zero
	 * codCid. For example, ("Centro","Campinas",5,7) gives "Centro, Campinas".
	 */
	private String buildBairroCidade(String bairro, String cidade,
			BigDecimal codBai, BigDecimal codCid) {
		StringBuffer bairroCidadeFormatado = new StringBuffer();
		if (!StringUtils.isEmpty(bairro)) {
			if (BigDecimal.ZERO.compareTo(codBai) != 0) {
				bairroCidadeFormatado.append(bairro);
				if (!StringUtils.isEmpty(cidade)) {
					bairroCidadeFormatado.append(", ");
				}
			}
		}
		if (!StringUtils.isEmpty(cidade)) {
			if (BigDecimal.ZERO.compareTo(codCid) != 0) {
				bairroCidadeFormatado.append(cidade);
			}
		}
		return bairroCidadeFormatado.toString();
	}

	/**
	 * The state needs a non-zero codUF, but the CEP is appended whenever it is non-empty. For
	 * example, ("SP","01000-000",0) gives "01000-000".
	 */
	private String buildUFCEP(String uf, String cep, BigDecimal codUF) {
		StringBuffer UFCEPFormatado = new StringBuffer();
		if (!StringUtils.isEmpty(uf)) {
			if (BigDecimal.ZERO.compareTo(codUF) != 0) {
				UFCEPFormatado.append(uf);
				if (!StringUtils.isEmpty(cep)) {
					UFCEPFormatado.append(", ");
				}
			}
		}
		if (!StringUtils.isEmpty(cep)) {
			UFCEPFormatado.append(cep);
		}
		return UFCEPFormatado.toString();
	}

}
