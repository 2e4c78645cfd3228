/*
 * Base translator whose traduzir leaves rows unchanged; subclasses rewrite fields in place.
 */
package br.com.meldaria.timimob.model.integracao;

import java.util.List;
import java.util.Map;

public class Tradutor {
	
	public void traduzir(List<Map<String,Object>> rows) throws Exception {
	}

}
