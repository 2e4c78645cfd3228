/*
 * Rewrites the TPIVIVAREAL field of each row in place, turning a three-letter property type code
 * into its category label through a fixed static table.
 */
package br.com.meldaria.timimob.model.integracao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradutorVivaReal extends Tradutor {
	
	/**
	 * Filled once when the class loads and only read afterwards. Codes starting with R map to
	 * Residential labels and codes starting with C map to Commercial labels.
	 */
	private static final Map<String, String> MAP = new HashMap<String, String>();
	
	static {
		MAP.put( "RAP", "Residential / Apartment" );  
		MAP.put( "RHO", "Residential / Home" ); 
				MAP.put( "RCO", "Residential / Condo" ); 
						MAP.put( "RFA", "Residential / Farm Ranch" );  
								MAP.put( "RPE", "Residential / Penthouse" ); 
										MAP.put( "CCO", "Commercial / Consultorio" ); 
												MAP.put( "CED", "Commercial / Edificio Residencial" ); 
														MAP.put( "CAG", "Commercial / Agricultural" ); 
																MAP.put( "RFL", "Residential / Flat" );
		 
																		MAP.put( "CIN", "Commercial / Industrial" ); 
																				MAP.put( "CBU", "Commercial / Building" ); 
																						MAP.put( "RKI", "Residential / Kitnet" ); 
																								MAP.put( "CLO", "Commercial / Loja" ); 
																										MAP.put( "RLA", "Residential / Land Lot" );  
																												MAP.put( "CLA", "Commercial / Land Lot" );  
																														MAP.put( "CBS", "Commercial / Business" );  
																																MAP.put( "COF", "Commercial / Office" ); 
																																		MAP.put( "RSO", "Residential / Sobrado" );	 
	}
	
	
	
	@Override
	public void traduzir(List<Map<String,Object>> rows) throws Exception {
		// Example: "RAP" becomes "Residential / Apartment". A code missing from the table, or a
		// null value, leaves the row as it is; a non-String value fails the cast.
		for(Map<String,Object> row : rows) {
			String valorTipo = (String)row.get("TPIVIVAREAL");
			String novoValorTipo = MAP.get(valorTipo);
			if(null != novoValorTipo) {
				row.put("TPIVIVAREAL", novoValorTipo);
			}
		}
	}
}
