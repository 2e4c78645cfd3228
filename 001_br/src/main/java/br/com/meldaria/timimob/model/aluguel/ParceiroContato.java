/*
 * Composite key of a partner code and a contact code. Ordering, equality and hash all use each
 * code's long value, so 5 and 5.00 count as the same code and any fraction is dropped. A null code
 * sorts before any non-null one, and two nulls are equal.
 */
package br.com.meldaria.timimob.model.aluguel;

import java.math.BigDecimal;

/** Funciona como chave primária composta de PARCEIRO+CONTATO */
public class ParceiroContato implements Comparable {

	public BigDecimal codparc;
	public BigDecimal codcontato;

	public ParceiroContato(BigDecimal codparc, BigDecimal codcontato) {
		this.codparc = codparc;
		this.codcontato = codcontato;
	}

	@Override
	public int hashCode() {
		// The hash uses the same long values and "null" marker that compareTo treats as equal,
		// which keeps it consistent with equals.
		String codparc = this.codparc != null ? String.valueOf(this.codparc.longValue()) : "null";
		String codcontato = this.codcontato != null ? String.valueOf(this.codcontato.longValue()) : "null";
		return (codparc + ":" + codcontato).hashCode();
	}

	public int compareTo(Object o) {
		ParceiroContato other = (ParceiroContato) o;
		int result = compareCode(codparc, other.codparc);
		return result != 0 ? result : compareCode(codcontato, other.codcontato);
	}

	private static int compareCode(BigDecimal a, BigDecimal b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return Long.compare(a.longValue(), b.longValue());
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof ParceiroContato) {
			result = compareTo(obj) == 0;
		}
		return result;
	}

}
