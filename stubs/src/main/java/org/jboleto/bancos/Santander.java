// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** Santander (353): "9" + código do cedente(7) + nosso número(12) + DV (mod 11) + IOF "0" + carteira(3). */
public class Santander extends BancoBase {

	public Santander(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "353"; }

	String nome() { return "Banco Santander S.A."; }

	private String nossoNumero() {
		String nn = zeros(boleto.getNossoNumero(), 12, "Nosso número");
		return nn + dv11(nn);
	}

	String campoLivre() {
		return "9" + zeros(boleto.getNumConvenio(), 7, "Código do cedente") + nossoNumero() + "0" + zeros(boleto.getCarteira(), 3, "Carteira");
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = nossoNumero();
		return nn.substring(0, 12) + "-" + nn.substring(12);
	}
}
