/*
 * Keeps values under string keys in a HashMap with the same get and put as ParcelaVO; a missing
 * key gives null.
 */
package br.com.meldaria.timimob.model.utils.formacalc;

import java.util.HashMap;
import java.util.Map;

public class ValoresParcela {
	private Map<String, Object> detalhamentos;
	
	public ValoresParcela(){
		detalhamentos = new HashMap<String, Object>();
	}
	
	public Object get(String key){
		return detalhamentos.get(key);
	}
	
	public void put(String key,Object o){
		detalhamentos.put(key, o);
	}
}
