// Stand-in for the ERP host's hierarchical-code utilities (not the real product): the mask of a hierarchical code,
// written as groups of digits, one group per level (e.g. "9.99.999": levels of 1, 2 and 3 digits).
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

public class BuilderHierarqUtil {

	/** The number of digits of each level of the mask; any character that is not a letter, digit or '#' separates levels. */
	public static int[] buildMascara(String maskFormat) {
		List<Integer> levels = new ArrayList<Integer>();
		for (String group : maskFormat.trim().split("[^\\p{Alnum}#]+"))
			if (!group.isEmpty())
				levels.add(group.length());
		if (levels.isEmpty())
			throw new IllegalArgumentException("Máscara de código hierárquico inválida: '" + maskFormat + "'");
		int[] mask = new int[levels.size()];
		for (int i = 0; i < mask.length; i++)
			mask[i] = levels.get(i);
		return mask;
	}
}
