/*
 * The two table types that DefineTipoTabela chooses between.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.bo;

public enum TipoTabela {
	PRICE,
	GRADIENTE
}
