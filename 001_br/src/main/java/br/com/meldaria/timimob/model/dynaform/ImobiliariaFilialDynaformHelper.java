/*
 * Hides the single child relation TimImobiliariaFilial from the form, returning a new list on each
 * call.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class ImobiliariaFilialDynaformHelper extends DynaformHelperAdapter{

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		
		Collection<String> col = new ArrayList<String>();
		col.add("TimImobiliariaFilial");

		return col;
	}

}
