/*
 * Checked exception with only a no-argument constructor, carrying no message or cause.
 */
package br.com.meldaria.timimob.model.poi;

public class PoiException extends Exception {

	public PoiException() {
		super();
	}
	
}
