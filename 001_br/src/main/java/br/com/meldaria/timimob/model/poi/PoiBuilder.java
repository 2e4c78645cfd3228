/*
 * Base for builders that fill a string map; getResult returns null until a subclass's buildResult
 * assigns it.
 */
package br.com.meldaria.timimob.model.poi;

import br.com.meldaria.ws.ServiceContext;

import java.util.Map;

public abstract class PoiBuilder {
	
	protected Map<String, String> result;
	protected ServiceContext ctx;	
		
	public PoiBuilder(ServiceContext ctx) {
		this.ctx = ctx;
	}

	public Map<String, String> getResult() {
		return result;
	}
	
	public void buildResult() {
		
	}
	
}
