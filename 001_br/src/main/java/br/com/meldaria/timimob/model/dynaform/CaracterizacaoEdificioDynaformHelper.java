/*
 * Keeps the single field TIMIEO.IEOEMPREEND out of the building characterization form, building a
 * new list on each call.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class CaracterizacaoEdificioDynaformHelper extends DynaformHelperAdapter{

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		
		Collection<String> ignoredFields = new ArrayList<String>();
		ignoredFields.add( "TIMIEO.IEOEMPREEND" );
		
		return ignoredFields;
	}

}
