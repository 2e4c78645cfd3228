// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** Citibank (745): "3" + portfólio(3, the carteira) + conta cosmos(9: base 6, sequência 2, dígito 1) + nosso número(11) + DV (mod 11). */
public class Citibank extends BancoBase {

	public Citibank(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "745"; }

	String nome() { return "Banco Citibank S.A."; }

	private String nossoNumero() {
		String nn = zeros(boleto.getNossoNumero(), 11, "Nosso número");
		return nn + dv11(nn);
	}

	String campoLivre() {
		return "3" + zeros(boleto.getCarteira(), 3, "Carteira") + zeros(boleto.getContaCorrente(), 9, "Conta corrente") + nossoNumero();
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = nossoNumero();
		return nn.substring(0, 11) + "-" + nn.substring(11);
	}
}
