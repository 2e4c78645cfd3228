/*
 * Reads a DynamicVO property by name and casts it to Comparable for sorting.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;

public class PropertyAcessorVO implements PropertyAcessor<DynamicVO>{

	@Override
	public Comparable<Object> get(DynamicVO obj, String campo) {
		return (Comparable) obj.getProperty(campo);
	}

}
