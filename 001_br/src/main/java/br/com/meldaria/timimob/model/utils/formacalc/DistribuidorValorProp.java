/*
 * Splits a total into qtdeParc parts kept in a map keyed 1 to qtdeParc, each rounded to scale with
 * the last part taking what the others left. The constructor fills the map before storing the
 * fields. Calling calcularValores again replaces the map, but the getters still return the
 * constructor's values.
 */
package br.com.meldaria.timimob.model.utils.formacalc;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

public class DistribuidorValorProp {
	private Map<Integer,BigDecimal> parcelasMap;
	private final BigDecimal valor;
	private final int qtdeParc;
	private final int scale;

	public DistribuidorValorProp(BigDecimal valor, int qtdeParc, int scale) {
		parcelasMap = new HashMap<>();
		calcularValores(valor, qtdeParc, scale);
		this.valor = valor;
		this.qtdeParc = qtdeParc;
		this.scale = scale;
	}

	/**
	 * Every part but the last is the rounded quotient valor/qtdeParc. The last is the rounded
	 * remainder, so the rounding error lands there. For example, 100 over 3 at scale 2, with parts
	 * rounded to 33.33, gives 33.33, 33.33 and 33.34. With qtdeParc 1 the single part is the whole
	 * value, rounded. With 0 or less the map stays empty.
	 */
	public void calcularValores(BigDecimal valor, int qtdeParc, int scale) {
		parcelasMap.clear();
		BigDecimal vlrDistribuido = BigDecimal.ZERO;

		for (int i = 1; i <= qtdeParc; i++) {
			if (i == qtdeParc) {
				parcelasMap.put(i,
						BigDecimalUtil.getRounded(valor.subtract(vlrDistribuido, MathContext.DECIMAL64), scale));
			} else {
				parcelasMap
						.put(i,
								BigDecimalUtil.getRounded(valor.divide(BigDecimal.valueOf(qtdeParc), MathContext.DECIMAL64),
										scale));
				vlrDistribuido = vlrDistribuido.add(BigDecimalUtil.getRounded(
						valor.divide(BigDecimal.valueOf(qtdeParc), MathContext.DECIMAL64), scale));
			}
		}
	}

	/**
	 * Keys start at 1; a number outside 1..qtdeParc gives null.
	 */
	public BigDecimal getValorIndividual(int parcela) {
		return parcelasMap.get(parcela);
	}

	public int getQtdeParc() {
		return qtdeParc;
	}

	public int getScale() {
		return scale;
	}

	public BigDecimal getValor() {
		return valor;
	}
}
