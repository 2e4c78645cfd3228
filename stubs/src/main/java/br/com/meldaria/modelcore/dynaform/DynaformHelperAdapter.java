// Stand-in for the ERP host's screen-shaping helper base class (not the real product): what a screen of the entity
// it is registered on shows (fields, one-to-many relations, toolbar). The defaults change nothing.
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class DynaformHelperAdapter {

	/** The toolbar of the screen; null keeps the host's. */
	public DynaformToolBarManager getToolBarManager() throws Exception {
		return null;
	}

	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		return new ArrayList<String>();
	}

	public Collection<String> getIgnoredFields() throws Exception {
		return new ArrayList<String>();
	}

	/** The only fields shown; null shows them all. */
	public Collection<String> getOnlyVisibleFields() throws Exception {
		return null;
	}

	public boolean isVisibleField(FieldMetadata fieldMetadata) throws Exception {
		return fieldMetadata.isVisible();
	}
}
