/*
 * Serves the parameter maintenance screen over JSON. getParametros reads three
 * parameter-definition XML files from the classpath and merges each definition with its stored
 * value. It answers with one JSON array per product key (locacaoVenda, loteamento, terceiros).
 * atualizarParametros walks posted arrays of the same shape and saves each value through
 * MGECoreParameter, turning the type letter into a column name and a value class. The letters
 * typeXMLForTypeTSIPAR sends out on read are the letters getFieldName and getFieldType expect on
 * write, and both entry points open a JapeSession and close it in finally.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.JsonUtils;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Extended by TimParametrosSPSession, which the container instantiates; the only state is the
 * session context.
 */
@SuppressWarnings({ "rawtypes", "serial", "unchecked" })
public class TimParametrosSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	// Stored by setSessionContext; throwExceptionRollingBack hands it to SPBeanUtils together with
	// the exception.
	protected SessionContext context;

	// Builds one response object whose members are the product keys from defineListaArquivos, each
	// holding the array getParametrosPorGrupo makes from that file's root element. Sources come
	// from a HashMap, so member order in the response is not fixed. A failure reading or parsing
	// any file propagates without the throwExceptionRollingBack call atualizarParametros makes,
	// though the session is still closed.
	public void getParametros(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();
			
			JsonObject jsonParams = ctx.getJsonRequestBody();
			JsonUtils.getString(jsonParams, "groupName");
			
			JsonObject responseBody = new JsonObject();
			
			Map<String, String> sources = defineListaArquivos();
			
			for (Map.Entry<String, String> source : sources.entrySet()) {
				InputStream inputStream = ClasspathUtils.getFirtResourceInputStream(source.getValue());
				Element parameters = XMLUtils.buildDocumentFromStream(inputStream).getRootElement();
				String produto = source.getKey();
				JsonArray parametrosJsonArray = getParametrosPorGrupo(parameters);		
				responseBody.add(produto, parametrosJsonArray);
			}
			
			ctx.setJsonResponse(responseBody);
			

		} finally {
			JapeSession.close(hnd);
		}

	}
	
	// Expects a params object whose members are arrays of entries with chave, tipo, descricao and
	// optionally valor and opcoesLista. The member names themselves are not read. Any exception is
	// printed and passed to throwExceptionRollingBack with the stored session context.
	public void atualizarParametros(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		
		try {

			hnd = JapeSession.open();
			
			JsonObject jsonParams = com.meldaria.util.JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "params");
			
			for (Map.Entry<String, JsonElement>  dadosParamsAllProduts : jsonParams.entrySet()){
				for (JsonElement dadosParam : dadosParamsAllProduts.getValue().getAsJsonArray()){
					
					Object valor = null;
					// Gson's get returns null for an absent member, so an entry without chave
					// throws a NullPointerException here and ends the whole loop.
					String chave = dadosParam.getAsJsonObject().get("chave").getAsString();
					// chaves com mais de 15 caracteres são ignoradas
					if(chave.length() <= 15) {
						String tipo = dadosParam.getAsJsonObject().get("tipo").getAsString();
						String descricao = dadosParam.getAsJsonObject().get("descricao").getAsString();
						// Only entries that carry a valor member are saved; the others just have
						// their key printed.
						if (dadosParam.getAsJsonObject().get("valor") != null){
							valor = dadosParam.getAsJsonObject().get("valor").getAsString();
							// For tipo I, F or C the text becomes a BigDecimal ("12.50" gives
							// 12.50, "abc" throws NumberFormatException); other types keep the
							// string.
							valor = getFieldType(tipo, valor);
							// The column follows the same letter, e.g. F goes to NUMDEC and C to
							// INTEIRO.
							MGECoreParameter.saveParameter(chave, getFieldName(tipo), valor, tipo, descricao);
							
							// List parameters are saved a second time under the same key, now with
							// their option list in TEXTO.
							if("C".equalsIgnoreCase(tipo)){
								// The client joins options with the two characters backslash and
								// n; they are turned into real line breaks before saving, and a C
								// entry without opcoesLista throws here.
								String opcoesLista = dadosParam.getAsJsonObject().get("opcoesLista").getAsString().replace("\\n", System.getProperty("line.separator"));
								MGECoreParameter.saveParameter(chave, "TEXTO", opcoesLista, tipo, descricao);
								
							}
						}
						else{
							System.out.println(chave);
						}
					}
						
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.throwExceptionRollingBack(e);

		} finally {
			JapeSession.close(hnd);

		}

	}
	
	// Turns each child element of a parameter file's root into one JSON object. Values come from
	// the element's attributes plus the stored parameter from
	// MGEParameters.getParameterTSIPAR(chave). Absent attributes fall back to Geral for produto,
	// Diversas for categoria, Sem descrição for descricao and empty text for the display hints.
	// The type attribute must be present, since typeXMLForTypeTSIPAR calls equals on it.
	private JsonArray getParametrosPorGrupo(Element parameters) throws Exception {
	
		
		JsonArray parametrosJsonArray = new JsonArray();
		
		for (Element paramater : (Iterable<Element>) parameters.getChildren()) {
							
		    String chave = XMLUtils.getAttributeAsString(paramater,"key");
		    String tipo = XMLUtils.getAttributeAsString(paramater,"type");
		    String descricao = XMLUtils.getAttributeAsString(paramater,"description");
		    String valorDefault = (String) XMLUtils.getAttributeAsString(paramater,"default");
		  
		    String opcoesLista = XMLUtils.getAttributeAsString(paramater, "list-content");
		    String produto = XMLUtils.getAttributeAsString(paramater, "classe");
		    String categoria = XMLUtils.getAttributeAsString(paramater, "aba");
		    String entidade = XMLUtils.getAttributeAsString(paramater, "timEntityName");
		    String tipoInput = XMLUtils.getAttributeAsString(paramater, "timInputType");
		    String nomeCampo = XMLUtils.getAttributeAsString(paramater, "timPkField");
		    
		    ManutencaoPreferenciasSPBean.Parameter parameterTSIPAR = MGEParameters.getParameterTSIPAR(chave);
		    
			JsonObject parameterJson = new JsonObject();

		    
		  	// A missing default and the literal text null (any case, surrounding blanks ignored)
		  	// both end up as an empty string.
		  	valorDefault = valorDefault == null ? "" : valorDefault;
		  			  	
		  	if("null".equalsIgnoreCase(valorDefault.trim()))
		  		valorDefault = "";
		  

		    // For pesquisa inputs only the stored value is shown, or empty when none is stored,
		    // and the XML default is never used; every other input shows the stored value and
		    // falls back to the default.
		    String valor = (String) ("pesquisa".equals(tipoInput) ? validaValorTSIPARJson(parameterTSIPAR) : defineValorJson(parameterTSIPAR, valorDefault));  
		    
		    // Applied after the choice, so a stored value whose text is null shows as empty rather
		    // than falling back to the default.
		    if("null".equalsIgnoreCase(valor.trim()))
		    	valor = "";
		  	
			parameterJson.add("chave", new JsonPrimitive(chave));
			parameterJson.add("produto", new JsonPrimitive((produto == null ? "Geral" : produto)));
			parameterJson.add("categoria", new JsonPrimitive((categoria == null ? "Diversas" : categoria)));
			// Sent as a single letter, the same letter atualizarParametros receives back as tipo;
			// an unrecognised XML type is sent as empty text.
			parameterJson.add("tipo", new JsonPrimitive(typeXMLForTypeTSIPAR(tipo)));
			parameterJson.add("valorDefault", new JsonPrimitive(valorDefault));
			parameterJson.add("valor", new JsonPrimitive(valor));
			parameterJson.add("descricao", new JsonPrimitive((descricao == null ? "Sem descrição" : descricao)));
			parameterJson.add("tipoInput", new JsonPrimitive(((tipoInput == null ? "" : tipoInput))));
			parameterJson.add("entidade", new JsonPrimitive(((entidade == null ? "" : entidade))));
			parameterJson.add("nomeCampo", new JsonPrimitive(((nomeCampo == null ? "" : nomeCampo))));
			
			// The regex matches a literal backslash followed by n, not a line break: list-content
			// A\nB\nC yields three options with data 0, 1 and 2.
			String[] opcoesArray =  opcoesLista == null ? new String[0] : opcoesLista.split("\\\\n");
			
			JsonArray opcoesJsonArray = new JsonArray();
			
			for(int i = 0; i < opcoesArray.length; i++){
				JsonObject opcaoJson = new JsonObject();
				
				opcaoJson.add("data", new JsonPrimitive(i));
				opcaoJson.add("value", new JsonPrimitive(opcoesArray[i]));
				
				opcoesJsonArray.add(opcaoJson);
			}
		  
			parameterJson.add("opcoesCombobox", opcoesJsonArray);
			// The raw text keeps its backslash-n separators, which atualizarParametros turns into
			// line breaks when it is posted back.
			parameterJson.add("opcoesLista", new JsonPrimitive((opcoesLista == null ? "" : opcoesLista)));
			  
			parametrosJsonArray.add(parameterJson);
		  }
		
		return parametrosJsonArray;
		    
	}	
	
	// Stored value first, then the default. The final empty fallback only matters for a null
	// valorDefault, which getParametrosPorGrupo never passes.
	private Object defineValorJson(ManutencaoPreferenciasSPBean.Parameter parameterTSIPAR, String valorDefault) throws Exception{
		Object valorTSIPAR = parameterTSIPAR != null ? parameterTSIPAR.getValue() : null;
		Object jsonValue = valorTSIPAR != null ? valorTSIPAR : valorDefault;
			return jsonValue != null ? jsonValue : "";
	}
	
	// Like defineValorJson without the default: the stored value, or empty when there is no
	// parameter or no value.
	private Object validaValorTSIPARJson(ManutencaoPreferenciasSPBean.Parameter parameterTSIPAR) throws Exception{
		Object valorTSIPAR = parameterTSIPAR != null ? parameterTSIPAR.getValue() : null;
			return valorTSIPAR != null ? valorTSIPAR : "";
	}
	
	// Maps XML type names to the single letters used for stored parameters. Both number and float
	// give F, and an unknown name gives empty text.
	private String typeXMLForTypeTSIPAR(String tipo){
		String result = null;
		
		if(tipo.equals("boolean"))
			result = String.valueOf("L");
		else if(tipo.equals("date"))
			result = String.valueOf("D");
		else if(tipo.equals("integer"))
			result = String.valueOf("I");
		else if(tipo.equals("number"))
			result = String.valueOf("F");
		else if(tipo.equals("float"))
			result = String.valueOf("F");
		else if(tipo.equals("string"))
			result = String.valueOf("T");
		else if(tipo.equals("list"))
			result = String.valueOf("C");
		else
			result = "";
		
		return result;
	}

	// Column for a type letter, compared case-insensitively. A list (C) keeps its selected value
	// in INTEIRO while its options go separately to TEXTO. Unknown or empty letters also fall back
	// to TEXTO.
	private String getFieldName(String tipo) {
	      
        if ("L".equalsIgnoreCase(tipo)) {
            return "LOGICO";
        }
        else if ("I".equalsIgnoreCase(tipo) || "C".equalsIgnoreCase(tipo)) {
            return "INTEIRO";
        }
        else if ("F".equalsIgnoreCase(tipo)) {
            return "NUMDEC";
        }
        else if ("D".equalsIgnoreCase(tipo)) {
            return "DATA";
        }
        else if ("T".equalsIgnoreCase(tipo)) {
            return "TEXTO";
        }
        return "TEXTO";
    }
	
	// The numeric letters I, F and C become BigDecimal, matching the INTEIRO and NUMDEC columns
	// chosen by getFieldName. L, D, T and anything else pass on as strings.
	private Object getFieldType(String tipo, Object valor) {
		
		if ("I".equalsIgnoreCase(tipo) || "F".equalsIgnoreCase(tipo) || "C".equalsIgnoreCase(tipo)) {
			return new BigDecimal(String.valueOf(valor));
		}
		
		return String.valueOf(valor);
	}
	
	// Each key becomes a top-level member of the getParametros response, and each value is a
	// classpath resource path.
	private static Map<String, String> defineListaArquivos(){
		Map<String, String> sources = new HashMap<String, String>();
		
		sources.put("locacaoVenda", "br/com/meldaria/timimob/parameters/parameter.xml");
		sources.put("loteamento", "br/com/meldaria/timloteamento/parameters/parameter.xml");	
		sources.put("terceiros", "br/com/meldaria/timimob/parameters/parametrosTerceiros.xml");
		return sources;
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	// Relies on setSessionContext having run; otherwise context is null when passed on.
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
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
