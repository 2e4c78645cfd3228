/*
 * Holds a note number and a flag saying whether to confirm it.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.geradores;

import java.math.BigDecimal;

public class GeraNotaContabil {

	public BigDecimal nuNota;	
	public boolean confirmar;
	
}
