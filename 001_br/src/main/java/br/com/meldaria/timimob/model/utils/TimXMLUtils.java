/*
 * Turns rows from a JDBC ResultSet or from maps of strings into JDOM trees shaped entidades >
 * entidade > one child per column or key, passing each value to XMLUtils.addCDATAContentElement.
 * The single-entity map method wraps its input and delegates to the multi-entity one.
 */
package br.com.meldaria.timimob.model.utils;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Element;

public class TimXMLUtils {

	/**
	 * Clears all existing children and text first, so the element ends up holding only the new
	 * CDATA section.
	 */
	public static void setCDataContent(Element e, String data) {
		e.removeContent();
		CDATA cdata = new CDATA(data);
		e.addContent(cdata);
	}
	
	public static Element buildEntitieResultEqualCrud(ResultSet rset, String entityName) throws Exception {
	    Element result = new Element("entidades");
	    result.setAttribute("name", entityName);
	    Element entidade = null;
	    ResultSetMetaData resetMetadata = rset.getMetaData();
	    // Consumes the cursor, which must sit before the first row and is exhausted on return. An
	    // empty result yields an entidades element with no children.
	    while (rset.next()) {
	      entidade = new Element("entidade");
	      for (int i = 1; i <= resetMetadata.getColumnCount(); i++) {
	    	  
	    	  Object value = rset.getObject(i);
	    	  if(value instanceof String && value != null) {
	    		  // Only String values are trimmed. Numbers, dates and nulls go to XMLUtils
	    		  // unchanged.
	    		  value = value.toString().trim();
	    	  }
	    	  XMLUtils.addCDATAContentElement(entidade, resetMetadata.getColumnName(i), value);
			
	       }
	      result.addContent(entidade);
	    }
	
	    return result;
	}

	public static Element buildEntitiesResultEqualCrud(Map<String, Collection<Map<String, String>>> entidadesMap) throws Exception {
	    Element root = new Element("root");
	    Element entidades = null;
	    Element entidade = null;
	    String value = null;
	    // The entidades elements follow the map's iteration order, which a HashMap does not fix.
	    for (Map.Entry<String, Collection<Map<String, String>>> item : entidadesMap.entrySet()) {
	      entidades = new Element("entidades");
	      entidades.setAttribute("name", item.getKey());
	      for (Map<String, String> vo : item.getValue()) {
	        entidade = new Element("entidade");
	        for (Map.Entry<String, String> prop : vo.entrySet()) {
	          value = prop.getValue();
	          if (value != null)
	            value = value.trim(); 
	          XMLUtils.addCDATAContentElement(entidade, prop.getKey(), value);
	        } 
	        entidades.addContent(entidade);
	      } 
	      root.addContent(entidades);
	    } 
	
	    return root;
	}

	public static Element buildEntityResultEqualsCrud(String entityName, Collection<Map<String, String>> vo) throws Exception {
		// Example: entityName X with one map {A: " 1 "} gives root > entidades name=X > entidade,
		// with "1" passed for key A.
		Map<String, Collection<Map<String, String>>> entities = new HashMap<String, Collection<Map<String, String>>>();
		entities.put(entityName, vo);
		return buildEntitiesResultEqualCrud(entities);
	}
}
