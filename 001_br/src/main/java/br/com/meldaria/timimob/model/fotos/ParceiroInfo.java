/*
 * Holds a photo folder path and a display name passed to thumbnail generation.
 */
package br.com.meldaria.timimob.model.fotos;

public class ParceiroInfo {
	public String pasta;
	public String nomeParceiro;
}
