/*
 * Turns the PRICE flag into a TipoTabela: true gives PRICE, false gives GRADIENTE.
 */
package br.com.meldaria.timloteamento.model.aprovsaldo;

import br.com.meldaria.timloteamento.model.parcelaslote.bo.IDefineTipoTabela;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.TipoTabela;

public class GenericDefineTipoTabela implements IDefineTipoTabela {
	/**
	 * The true default is always replaced by the constructor argument.
	 */
	private boolean price = true;

	public GenericDefineTipoTabela(boolean ehPrice) {
		this.price = ehPrice;
	}

	@Override
	public TipoTabela getTipoTabela() {
		return price ? TipoTabela.PRICE : TipoTabela.GRADIENTE;
	}
}
