/*
 * Picks which report records to offer on a screen, and checks a single record before a document is
 * filled from it. montarMenu loads the records linked to the screen's resource ID and runs each
 * one's configured SQL expression with the "pks" values as named parameters. It keeps the records
 * that qualify, sorts them by description and builds an XML element, which getMenu returns
 * afterwards. The static entry points first validate, either through the screen expression or
 * through a test query, and only then hand over to PoiPreencheDoc. A failed check throws, so
 * nothing is filled. getMenu returns null until montarMenu has run.
 */
package br.com.meldaria.timimob.model.poi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;

public class PoiHelper {
	
	/**
	 * Used for every record lookup and to obtain the JDBC sessions for the expression queries.
	 */
	private EntityFacade dwfFacade;
	private Element params;
	/**
	 * Read from the request parameters. It selects which records appear and which screen-specific
	 * expression each record uses.
	 */
	private String resourceIDCadastro;
	/**
	 * Not cleared by buscaPois, so each montarMenu call on the same instance appends to what
	 * earlier calls collected.
	 */
	private List<DynamicVO> pois;	
	private Element response;
	
	public PoiHelper(Element params) {
		
		this.params = params;
		
		resourceIDCadastro = params.getChildText("resourceIDCadastro");
		
		dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		pois = new ArrayList<DynamicVO>();
		
	}
	
	/**
	 * Validation runs first; if it throws, the document is never filled.
	 */
	public static void preencherDoc(ServiceContext ctx, JdbcWrapper jdbc, JapeSession.SessionHandle hnd) throws Exception {
		
		PoiHelper.validarDocumento(ctx);				
		
		PoiPreencheDoc preencheDocumento = new PoiPreencheDoc();
		preencheDocumento.preenche(ctx, jdbc, hnd);
		
	}
	
	public static void gerarRptTeste(ServiceContext ctx, JdbcWrapper jdbc, JapeSession.SessionHandle hnd) throws Exception {
		
		PoiHelper.validarRptPoi(ctx);				
		
		PoiPreencheDoc preencheDocumento = new PoiPreencheDoc();
		preencheDocumento.preenche(ctx, jdbc, hnd);
		
	}
	
	/**
	 * Looks up the record given by the request's codPoi attribute and runs its EXPRESSAO query. A
	 * null or empty expression means nothing is checked and the method returns normally.
	 */
	public static void validarDocumento(ServiceContext ctx) throws Exception {
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		
		Element poiElem = ctx.getRequestBody().getChild("poi");
		Element namedParamsElem = poiElem.getChild("namedParams");
		
		BigDecimal codPoi = XMLUtils.getAttributeAsBigDecimal(poiElem, "codPoi");
		
		FinderWrapper finder = new FinderWrapper("TimTelasPoi", " CODPOI = ?", new Object[] { codPoi });
		DynamicVO poi = (DynamicVO) dwf.findByFinder(finder).iterator().next();
		
		String expr = StringUtils.getEmptyAsNull(poi.asString("EXPRESSAO"));
		
		if (expr != null) {
			
			JdbcWrapper jdbc = null;
			NativeSql nsql = null;
			ResultSet rset = null;
			
			try {
				
				jdbc = dwf.getJdbcWrapper();				
				nsql = new NativeSql(jdbc);
				
				nsql.appendSql(expr);
				
				// Each child element becomes one named parameter: the element name is the
				// parameter name and the text is parsed as BigDecimal. Text that is not numeric
				// throws NumberFormatException. Without a namedParams element the query runs with
				// no parameters bound.
				if (namedParamsElem != null) 
					for (Element pk : (List<Element>) namedParamsElem.getChildren()) 
						nsql.setNamedParameter(pk.getName(), new BigDecimal(pk.getValue()));				
				
				rset = nsql.executeQuery();
	
				String res = "S";
				
				// Only the first column of the first row is read, and it must be exactly "S" or
				// "N", case-sensitive. A query that returns no rows is an error, so the "S"
				// default above is always replaced before it is used.
				if (rset.next()) {
	
					res = rset.getString(1);
					
					if (!"S".equals(res) && !"N".equals(res))
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01595", new MGEModelException("É obrigatório que o resultado da expressão das telas de relatório seja 'S' ou 'N'."));
									
				} else {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01594", new MGEModelException("Nenhum resultado foi retornado pela expressão das telas de Relatório."));
				}
				
				// When this parameter is off, an "N" result is not rejected here and validation
				// passes. When it is on, "N" blocks printing.
				if (MGEParameters.asBoolean("mge.tim",  "br.com.meldaria.timimob.parametro.timrelaterror") && (res.equals("N"))) {
					String errorMessage = null;
					// The second column is optional. Any failure reading it, such as a query with
					// one column, leaves the message null and leads to the generic error below.
					try { errorMessage = rset.getString(2); } catch(Exception e) { }
					if(!"".equals(errorMessage) && errorMessage != null){
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00609", new MGEModelException(errorMessage));		
					}else{
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01596", new MGEModelException("Não foi possível imprimir o documento."));
					}		
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(nsql);
				JdbcWrapper.closeSession(jdbc);
			}
			
		}
		
	}
	
	/**
	 * The session stays open around the lookups and the menu build, and is closed in finally even
	 * when they fail.
	 */
	public void montarMenu() throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			buscaPois();
			buildXmlMenu();
			
		} catch (Exception exc) {
			
			exc.printStackTrace();
			throw exc;
			
		} finally {
			
			JapeSession.close(hnd);
			
		}
		
	}
	
	/**
	 * Selects the records that have at least one TIMPOT row linking them to this resource ID. Here
	 * this.CODPOI is the record being queried.
	 */
	private void buscaPois() throws Exception {				
		
		FinderWrapper finder = new FinderWrapper("TimRelatorioPoi", 
				"  EXISTS (SELECT 1 FROM TIMPOT POT WHERE POT.CODPOI = this.CODPOI AND POT.RESOURCEID = ?) ", 
				new Object[] { resourceIDCadastro });
				
		Collection<DynamicVO> pois = dwfFacade.findByDynamicFinderAsVO(finder);
		
		for (DynamicVO poi : pois) 
			addPoi(poi);
		
	}
	
	/**
	 * A record whose screen expression is null or empty is always kept. Otherwise the expression
	 * runs with every child of the "pks" element as a numeric named parameter. That element must
	 * exist whenever an expression is present, or a NullPointerException is thrown.
	 */
	private void addPoi(DynamicVO poi) throws Exception {
		
		String expr = StringUtils.getEmptyAsNull(getExpressao(poi));
		
		if (expr != null) {
			
			JdbcWrapper jdbc = null;
			NativeSql nsql = null;
			ResultSet rset = null;
			
			try {
				
				jdbc = dwfFacade.getJdbcWrapper();
				nsql = new NativeSql(jdbc);
				nsql.appendSql(expr);
				
				for (Element pk : (List<Element>) params.getChild("pks").getChildren()) 
					nsql.setNamedParameter(pk.getName(), new BigDecimal(pk.getValue()));
				
				rset = nsql.executeQuery();
	
				String res = "S";
				
				if (rset.next()) {
	
					res = rset.getString(1);		
					
					if (!"S".equals(res) && !"N".equals(res))
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01598", new MGEModelException("É obrigatório que o resultado da expressão das telas de relatório seja 'S' ou 'N'."));
										
				} else {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01597", new MGEModelException("Nenhum resultado foi retornado pela expressão das telas de Relatório."));
				}
				
				// With the error-report parameter on, a record is kept even when the result is
				// "N". That "N" is instead rejected at print time by validarDocumento, which
				// checks the same parameter. With the parameter off, only "S" records are kept.
				if (MGEParameters.asBoolean("mge.tim",  "br.com.meldaria.timimob.parametro.timrelaterror")) 
					pois.add(poi);
				else if ("S".equals(res))
					pois.add(poi);
				
			} catch (Exception ex) {
				
				ex.printStackTrace();
				throw ex;
				
			} finally {
								
				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(nsql);
				JdbcWrapper.closeSession(jdbc);
				
			}
			
		} else {
			
			pois.add(poi);
			
		}
		
	}
	
	/**
	 * Test run of the record's SINGLEQUERY before a test report is generated. A null or empty
	 * query skips the check.
	 */
	public static void validarRptPoi(ServiceContext ctx) throws Exception {
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		
		BigDecimal codPoi = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("poi"), "codPoi");		
		DynamicVO poi = (DynamicVO) dwf.findByFinder(new FinderWrapper("TimRelatorioPoi", " CODPOI = ?", new Object[] { codPoi })).iterator().next();
		
		String expr = StringUtils.getEmptyAsNull(poi.asString("SINGLEQUERY"));
		
		if (expr != null) {
			
			// Any colon anywhere in the text is rejected, because the test query runs with no
			// parameters bound.
			if (expr.contains(":")) 
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01599", new MGEModelException("Para que consiga testar o sql informado, é necessário substituir as expressões de bind, ex. ( :VARIAVEL ), por valores constantes e SALVAR a alteração. "));
			
			JdbcWrapper jdbc = null;
			NativeSql nsql = null;
			ResultSet rset = null;
			
			try {
				
				jdbc = dwf.getJdbcWrapper();
				nsql = new NativeSql(jdbc);
				nsql.appendSql(expr);
		
				rset = nsql.executeQuery();
	
				// Passing only requires at least one row; the row contents are ignored.
				if (!rset.next())
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00613", new MGEModelException("Nenhum resultado foi retornado pelo sql de teste."));
				
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(nsql);
				JdbcWrapper.closeSession(jdbc);
			}
			
		}
		
	}
	
	/**
	 * Returns the expression from the first TimTelasPoi row for this record and resource ID. If no
	 * such row exists, reading index 0 throws ArrayIndexOutOfBoundsException.
	 */
	private String getExpressao(DynamicVO poi) throws Exception {
		
		FinderWrapper finder = new FinderWrapper("TimTelasPoi", " CODPOI = ? AND RESOURCEID = ? ", 
				new Object[] { poi.asBigDecimal("CODPOI"), resourceIDCadastro });
		
		Collection<DynamicVO> pois = dwfFacade.findByDynamicFinderAsVO(finder);
		
		return ((DynamicVO) pois.toArray()[0]).asString("EXPRESSAO");
	
	}
	
	private void buildXmlMenu() {
		
		// Sorts case-sensitively by DESCRPOI, with null descriptions first, and treats a null
		// element as equal to anything. For example, descriptions "b", null and "A" end up ordered
		// as null, "A", "b".
		Collections.sort(pois, new Comparator<DynamicVO>() {
			
			@Override
			public int compare(DynamicVO o1, DynamicVO o2) {
				
				if (o1 != null && o2 != null) {
				
					if (o1.asString("DESCRPOI") != null && o2.asString("DESCRPOI") != null) {					
						
						int res = o1.asString("DESCRPOI").compareTo(o2.asString("DESCRPOI"));
						
						return res;											
								
					} else if (o1.asString("DESCRPOI") != null && o2.asString("DESCRPOI") == null) {	
						
						return 1;
						
					} else if (o1.asString("DESCRPOI") == null && o2.asString("DESCRPOI") != null) {
						
						return -1;
						
					} 										
										
				}
				
				return 0;
				
			}
			
		});
		
		boolean podeBaixarWord = false;
		
		try {						
			
			// The flag comes from the current user's TIMBAIXAWORD field being exactly "S". Any
			// failure in the lookup leaves it false, and the menu is still built.
			DynamicVO usuarioVO = (new EntityFacadeW(dwfFacade)).findByPK("Usuario", AuthenticationInfo.getCurrent().getUserID());
			
			podeBaixarWord = "S".equals(usuarioVO.asString("TIMBAIXAWORD"));
			
		} catch (Exception e) { }
		
		// Consumers of getMenu receive this root name spelled exactly as written here, with one
		// "entity" child per kept record.
		Element entyties = new Element("entyties");
		Element xmlPoi = null;
		
		for (DynamicVO poi : pois) {						
			
			xmlPoi = new Element("entity");
			// Requires a non-null CODPOI; a null value throws NullPointerException here.
			xmlPoi.setAttribute("CODPOI", poi.asBigDecimal("CODPOI").toString());
			xmlPoi.setAttribute("DESCRPOI", poi.asString("DESCRPOI"));
			
			// The file name is trimmed and lowercased before the check. For example, " Modelo.DOCX
			// " gives "S", while "modelo.doc" or a null name gives "N".
			boolean pdfDisponivel = poi.asString("NOMEARQUIVO") != null && poi.asString("NOMEARQUIVO").toLowerCase().trim().endsWith(".docx");
			
			xmlPoi.setAttribute("podeBaixarWord", podeBaixarWord ? "S" : "N");
			xmlPoi.setAttribute("pdfdisponivel", pdfDisponivel ? "S" : "N");			
			
			entyties.addContent(xmlPoi);
			
		}
		
		// Replaces any earlier menu, so getMenu reflects the latest build.
		response = entyties;
		
	}
	
	public Element getMenu() {
		return response;
	}
	
}
