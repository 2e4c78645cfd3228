/*
 * Customizes the dynamic form for lot contract installments. It hides the TimDetalhamento child
 * relation and leaves out a set of TGFFIN fields. It also forces visible any field marked
 * timVisible = "S" and turns off the personalized filter in the toolbar.
 */
package br.com.meldaria.timloteamento.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class TimParcelasLoteamentoDynaformHelper extends DynaformHelperAdapter {
	
	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		return Arrays.asList("TimDetalhamento");
	}
	
	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		Collection<String> ignoredFields = new ArrayList<String>();
		ignoredFields.add("TGFFIN.NROLOTEGNRE");
		// Leaves these TGFFIN columns out of the form entirely.
		ignoredFields.add("TGFFIN.REJEICAOGNRE");
		ignoredFields.add("TGFFIN.STATUSGNRE");
		ignoredFields.add("TGFFIN.TIMCONTRATOLOC");
		ignoredFields.add("TGFFIN.TIMRESCISAOLOC");
		ignoredFields.add("TGFFIN.TIMVLRALUGUEL");
		return ignoredFields;
	}
	
	@Override
	public boolean isVisibleField(FieldMetadata fieldMetadata) throws Exception {
		// This can only switch a field on. Without "S" (case ignored) the field keeps its existing
		// visibility.
		String visible = (String) fieldMetadata.getProperty("timVisible");
		if ("S".equalsIgnoreCase(visible))
			fieldMetadata.setVisible(true);
		return fieldMetadata.isVisible();
	}	
	
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager manager = new DynaformToolBarManager();
		manager.setUsePersonalizedFilter(false);
		return manager;

	}	

}
