// Stand-in for the ERP host's general utilities (not the real product): hierarchical codes. A code is the digits of
// its levels put together (mask 9.99.99: 10100 is 1.01.00); its level is the last group that is not zero, and its
// children are the codes between it and the next code of its level.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public class MGEUtils {

	/** The mask of the hierarchical code that the parameter holds (e.g. "9.99.999"). */
	public static int[] getMascaraPorParametro(String parameter) throws Exception {
		Object maskFormat = MGECoreParameter.getParameter(parameter);
		if (maskFormat == null || maskFormat.toString().trim().isEmpty())
			throw new IllegalStateException("Parâmetro '" + parameter + "' (máscara de código hierárquico) não configurado.");
		return BuilderHierarqUtil.buildMascara(maskFormat.toString());
	}

	/** The next code at the level of this one (the code's children lie between the two). */
	public static BigDecimal getProximoNivel(int[] mask, BigDecimal code) {
		String[] groups = groups(mask, code);
		int level = -1;
		for (int i = 0; i < groups.length; i++)
			if (Long.parseLong(groups[i]) != 0)
				level = i;
		int digitsAfter = 0;
		for (int i = level + 1; i < mask.length; i++)
			digitsAfter += mask[i];
		return code.add(BigDecimal.TEN.pow(digitsAfter));
	}

	/** The code written with its mask, e.g. 10100 with 9.99.99 is "1.01.00". */
	public static String applyMask(int[] mask, BigDecimal code) {
		return String.join(".", groups(mask, code));
	}

	private static String[] groups(int[] mask, BigDecimal code) {
		int total = 0;
		for (int digits : mask)
			total += digits;
		StringBuilder digits = new StringBuilder(code.toBigInteger().abs().toString());
		while (digits.length() < total)
			digits.insert(0, '0');
		String[] groups = new String[mask.length];
		int end = digits.length();
		for (int i = mask.length - 1; i >= 0; i--) {
			int start = i == 0 ? 0 : end - mask[i];
			groups[i] = digits.substring(start, end);
			end = start;
		}
		return groups;
	}
}
