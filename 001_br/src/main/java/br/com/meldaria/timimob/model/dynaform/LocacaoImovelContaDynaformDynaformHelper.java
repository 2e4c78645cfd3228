/*
 * Sets up the property account form. It hides the listed TIMCIM columns and builds a toolbar in
 * which records cannot be added, copied or removed. The form and grid configurators and the grid
 * printer are also turned off.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class LocacaoImovelContaDynaformDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		
		// Entries must be written as table name, a dot, then field name (for example
		// "TIMCIM.CIMCONTRATO") to match the framework's field keys.
		Collection<String> ignoredFields = new ArrayList<>();
		ignoredFields.add("TIMCIM.CIMIMOVEL");
		ignoredFields.add("TIMCIM.CIMCONTRATO");
		ignoredFields.add("TIMCIM.CIMRESPONSAVEL");
		ignoredFields.add("TIMCIM.CIMRESPQDOVAGO");
		ignoredFields.add("TIMCIM.CIMDIAVENCTO");
		ignoredFields.add("TIMCIM.CIMPERCENTUAL");
		ignoredFields.add("TIMCIM.CIMRATEADA");
		ignoredFields.add("TIMCIM.CIMRATEAVEL");
		
		return ignoredFields;
	}

	@Override		
	public DynaformToolBarManager getToolBarManager() throws Exception {
		// With the add, copy and remove buttons off, this screen can only edit existing records.
		DynaformToolBarManager manager = new DynaformToolBarManager();
		manager.setUsePersonalizedFilter(false);
		manager.setUseFormConfigger(false);
		manager.setUseDBNavAddButton(false);
		manager.setUseDBNavCopyButton(false);
		manager.setUseDBNavRemoveButton(false);
		manager.setUseFormConfigger(false);
		manager.setUseGridConfigger(false);
		manager.setUseGridPrinter(false);
		return manager;
	}

}
