// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** CrediSIS (097): "00" + convênio(6) + nosso número(17). */
public class Credisis extends BancoBase {

	public Credisis(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "097"; }

	String nome() { return "CrediSIS - Central de Cooperativas de Crédito"; }

	String campoLivre() {
		return "00" + zeros(boleto.getNumConvenio(), 6, "Convênio") + zeros(boleto.getNossoNumero(), 17, "Nosso número");
	}

	@Override
	public String getNossoNumeroFormatted() {
		return zeros(boleto.getNossoNumero(), 17, "Nosso número");
	}
}
