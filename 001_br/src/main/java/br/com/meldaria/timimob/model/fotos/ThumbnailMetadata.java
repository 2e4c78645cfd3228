/*
 * Pairs a thumbnail identifier with a vote count.
 */
package br.com.meldaria.timimob.model.fotos;

public class ThumbnailMetadata {

	public String id;
	public int qtdVotos;

}
