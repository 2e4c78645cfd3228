/*
 * Configures the property form with the personalized filter turned off. It always hides the
 * TimAtendClienteAcompanhamento child relation.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class TimImovelDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {

		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		toolBar.setUsePersonalizedFilter(false);
		return toolBar;
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {

		// A new list is built on each call, so callers can change it without affecting later
		// calls.
		Collection<String> relations = new ArrayList<String>();
		relations.add("TimAtendClienteAcompanhamento");

		return relations;
	}
}
