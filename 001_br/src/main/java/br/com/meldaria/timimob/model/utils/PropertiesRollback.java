/*
 * Snapshots the JapeSession and JapeSessionContext property maps and later restores them.
 * copyProperties must run before rollback; otherwise both snapshots stay null and rollback changes
 * nothing. Restoring writes back every saved entry, then sets to null each key that exists now but
 * is absent from the snapshot.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;

import java.util.Map;
import java.util.TreeMap;

public class PropertiesRollback {
	
	private Map<String, Object> properties;
	private Map<String, Object> propertiesSession;
	
	public void copyProperties() throws Exception {
		// The TreeMap holds the key-value pairs as they are at this moment, so later puts on the
		// session do not change the snapshot.
		properties = new TreeMap<String, Object>(JapeSession.getProperties());
		propertiesSession = new TreeMap<String, Object>(JapeSessionContext.getProperties());
	}
	
	public void rollback() throws Exception {
		if(properties != null) {
			for(Map.Entry<String, Object> val: properties.entrySet()) {
				JapeSession.putProperty(val.getKey(), val.getValue());
			}
			Map<String, Object> propertiesAtual = JapeSession.getProperties();
			for(Map.Entry<String, Object> propriedadeAtual: propertiesAtual.entrySet()) {
				// Keys added after the snapshot are cleared by putting null.
				if(properties.containsKey(propriedadeAtual.getKey()) == false) {
					JapeSession.putProperty(propriedadeAtual.getKey(), null);
				}
			}
		}
		
		if(propertiesSession != null) {
			for(Map.Entry<String, Object> val: propertiesSession.entrySet()) {
				JapeSessionContext.putProperty(val.getKey(), val.getValue());
			}
			Map<String, Object> propertiesAtual = JapeSessionContext.getProperties();
			for(Map.Entry<String, Object> propriedadeAtual: propertiesAtual.entrySet()) {
				if(propertiesSession.containsKey(propriedadeAtual.getKey()) == false) {
					JapeSessionContext.putProperty(propriedadeAtual.getKey(), null);
				}
			}
		}
	}
}
