/*
 * Package-private holder of a note number and a confirmation flag.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.geradores;

import java.math.BigDecimal;

class GeraRecaResp {

	public BigDecimal nuNota;	
	public boolean confirmar;
	
}
