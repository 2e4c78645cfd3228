/*
 * Gives the form a toolbar with the personalized filter turned off and every other option left at
 * its default.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class TimFACDynaformHelper extends DynaformHelperAdapter {

	public DynaformToolBarManager getToolBarManager() throws Exception {

		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		toolBar.setUsePersonalizedFilter(false);
		return toolBar;
	}
}
