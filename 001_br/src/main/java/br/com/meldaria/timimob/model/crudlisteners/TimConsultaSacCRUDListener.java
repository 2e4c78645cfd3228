/*
 * When metadata is requested, rewrites the request's criteria expression through MacroTranslator
 * and returns the given dataset unchanged.
 */
package br.com.meldaria.timimob.model.crudlisteners;

import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;

import com.meldaria.util.StringUtils;

import org.jdom.Element;

public class TimConsultaSacCRUDListener extends CRUDServiceListenerAdapter {

	public TimConsultaSacCRUDListener(){}

	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		Element criteriaElem = rootElement.getChild("criteria");

		// A missing criteria or expression element leaves the request as it is.
		if (criteriaElem != null) {
			Element expressionElem = criteriaElem.getChild("expression");

			if (expressionElem != null) {
				// A blank expression turns into null and is not translated.
				String expression = StringUtils.getEmptyAsNull(expressionElem.getText());

				if (expression != null) {
					expression = MacroTranslator.translate(expression);
					// The translated text replaces the expression in the request element itself.
					expressionElem.setText(expression);
				}
			}
		}

		return dataSetMetadata;
	}

}
