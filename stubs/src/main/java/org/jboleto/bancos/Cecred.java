// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** Cecred (085): convênio(6) + nosso número(17: conta 8 + sequência 9) + carteira(2). */
public class Cecred extends BancoBase {

	public Cecred(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "085"; }

	String nome() { return "Cecred - Cooperativa Central de Crédito Urbano"; }

	String campoLivre() {
		return zeros(boleto.getNumConvenio(), 6, "Convênio") + zeros(boleto.getNossoNumero(), 17, "Nosso número") + zeros(boleto.getCarteira(), 2, "Carteira");
	}

	@Override
	public String getNossoNumeroFormatted() {
		return zeros(boleto.getNossoNumero(), 17, "Nosso número");
	}
}
