/*
 * Pairs an event order key, nupev, with its note key, nunota; enviarEmail reads both fields
 * directly within the package.
 */
package br.com.meldaria.timimob.model.fotos;

import java.math.BigDecimal;

public class EmailParam {
	BigDecimal nupev;
	BigDecimal nunota;

	public BigDecimal getNupev() {
		return nupev;
	}

	public void setNupev(BigDecimal nupev) {
		this.nupev = nupev;
	}

	public BigDecimal getNunota() {
		return nunota;
	}

	public void setNunota(BigDecimal nunota) {
		this.nunota = nunota;
	}
}
