// Stand-in for the ERP host's Jape wrapper factory (not the real product): hands out a JapeWrapper per entity.
package br.com.meldaria.jape.wrapper;

public class JapeFactory {

	public static JapeWrapper dao(String entityName) {
		return new JapeWrapper(entityName);
	}
}
