/*
 * Read-only view of thumbnail generation counts and progress. Its fields are package-private, so
 * only code in this package sets them.
 */
package br.com.meldaria.timimob.model.fotos;

public class ThumbGeneratorProgress {

	private static final long serialVersionUID = -4119839169341315249L;
	static final String SESSION_ID = "br.com.meldaria.mge.ThumbGeneratorProgress";

	int totalFotos;
	int qtdFotosGeradas;
	int progress;

	public int getTotalFotos() {
		return totalFotos;
	}

	public int getQtdFotosGeradas() {
		return qtdFotosGeradas;
	}

	public int getProgress() {
		return progress;
	}

}
