/*
 * Source of the TipoTabela that applies, implemented by DefineTipoTabela.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.bo;

public interface IDefineTipoTabela {
	TipoTabela getTipoTabela();
}
