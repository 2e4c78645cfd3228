/*
 * Holds one thumbnail's identifier, pixel width, height and raw bytes.
 */
package br.com.meldaria.timimob.model.fotos;

public class Thumbnail {

	public String id;
	public int width;
	public int height;
	public byte[] data;

}
