/*
 * Holds the cap on how many hits one search returns.
 */
package br.com.meldaria.timimob.model.imoveis.indexados;

class LuceneConstants {
	public static final int MAX_SEARCH = 100;
}
