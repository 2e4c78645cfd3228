/*
 * Gives the rental form a toolbar with the personalized filter turned off and every other option
 * left at its default.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class LocacaoDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
	
		DynaformToolBarManager manager = new DynaformToolBarManager();
		manager.setUsePersonalizedFilter(false);
		return manager;
	}

}
