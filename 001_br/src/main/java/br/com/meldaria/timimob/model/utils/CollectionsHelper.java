/*
 * Sorts a list in place by a property read through a PropertyAcessor. Null property values go
 * first or last, and descending order is made by reversing the sorted list.
 */
package br.com.meldaria.timimob.model.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollectionsHelper {

	/**
	 * Defaults to ascending order with nulls first.
	 */
	public static <T> void sort(List<T> list, final PropertyAcessor acessor, final String property) throws Exception {
		sort(list, acessor, property, false, true);
	}

	public static <T> void sort(List<T> list, final PropertyAcessor acessor, final String property, final boolean desc, final boolean firstNull)
			throws Exception {

		Comparator<T> comparator = new Comparator<T>() {

			// Working state is overwritten on each compare call, so no value carries between
			// comparisons.
			int result;
			Comparable<Object> property1;
			Comparable<Object> property2;

			@Override
			public int compare(T o1, T o2) {
				result = 0;
				property1 = (Comparable<Object>) acessor.get(o1, property);
				property2 = (Comparable<Object>) acessor.get(o2, property);

				// primeiro conjunto nulo
				if (property1 == null && property2 != null) {
					result = -1;

					// segundo conjunto nulo
				} else if (property1 != null && property2 == null) {
					result = 1;

					// conjuntos nulos
				} else if (property1 == null && property2 == null) {
					result = 0;
				}

				// nulos por último
				if (firstNull == false) {
					result *= -1;
				}

				if (property1 != null && property2 != null) {
					result = property1.compareTo(property2);
				}

				return result;

			}
		};

		Collections.sort(list, comparator);

		// The whole list is reversed, null placement included, so desc=true with firstNull=true
		// leaves nulls at the end.
		if (desc) {
			Collections.reverse(list);
		}

	}

}
