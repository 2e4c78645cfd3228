/*
 * Sums a property over DynamicVO collections and sorts lists by a property through
 * CollectionsHelper, reading values with the given PropertyAcessor.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

public class SorterUtil {

	public static BigDecimal sumAsBigDecimal(Collection<DynamicVO> list, String property) throws Exception {
		// An empty collection sums to zero, and each item adds its asBigDecimalOrZero value.
		BigDecimal soma = BigDecimal.ZERO;
		for(DynamicVO itemVO : list) {
			soma = soma.add(itemVO.asBigDecimalOrZero(property));
		}
		return soma;
	}

	
	public static double sumAsDouble(Collection<DynamicVO> list, String property) throws Exception {
		// A double sum, so the result carries floating-point rounding, unlike sumAsBigDecimal.
		double soma = 0;
		for(DynamicVO itemVO : list) {
			soma += itemVO.asDouble(property);
		}
		return soma;
	}
	
	public static <T> void sort(List<T> list, PropertyAcessor acessor, String propertiy) throws Exception {
		// Passes desc as false and firstNull as true.
		sort(list, acessor, propertiy, false, true);
	}

	public static <T> void sort(List<T> list, PropertyAcessor acessor,
			final String propertiy, final boolean desc, final boolean firstNull) throws Exception {
		
		CollectionsHelper.sort(list, acessor, propertiy, desc, firstNull);
	}
	
}
