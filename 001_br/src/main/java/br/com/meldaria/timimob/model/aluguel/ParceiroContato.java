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
		String codparc = this.codparc != null ? String.valueOf(this.codparc.longValue()) : "null";
		String codcontato = this.codcontato != null ? String.valueOf(this.codcontato.longValue()) : "null";
		return (codparc + ":" + codcontato).hashCode();
	}

	public int compareTo(Object o) {
		return Integer.valueOf(hashCode()).compareTo(o.hashCode());
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			result = hashCode() == obj.hashCode();
		}
		return result;
	}

}
