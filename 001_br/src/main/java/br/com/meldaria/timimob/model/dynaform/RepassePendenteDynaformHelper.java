/*
 * Makes the pending transfer form read-only from its toolbar by turning off the add, cancel, copy,
 * remove and save buttons, leaving the other toolbar options at their defaults.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class RepassePendenteDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		
		DynaformToolBarManager manager = new DynaformToolBarManager();
		manager.setUseDBNavAddButton( false );
		manager.setUseDBNavCancelButton( false );
		manager.setUseDBNavCopyButton( false );
		manager.setUseDBNavRemoveButton( false );
		manager.setUseDBNavSaveButton( false );
		
		return manager;
	}

}
