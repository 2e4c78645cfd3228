/*
 * Sample builder: buildResult replaces the result map with one fixed CODIGO entry.
 */
package br.com.meldaria.timimob.model.poi;

import br.com.meldaria.ws.ServiceContext;

import java.util.HashMap;

public class Exemplo extends PoiBuilder {

	public Exemplo(ServiceContext ctx) {
		super(ctx);
	}

	@Override
	public void buildResult() {
		
		result = new HashMap<String, String>();
		
		result.put("CODIGO", "1304");
		
	}

}
