/*
 * Checked exception whose only use is wrapping another throwable as its cause.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

public  class SACException extends Exception {
	public SACException(Throwable cause) {
		super(cause);
	}
}
