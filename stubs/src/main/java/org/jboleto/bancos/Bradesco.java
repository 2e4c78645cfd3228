// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** Bradesco (237): agência(4) + carteira(2) + nosso número(11) + conta(7) + "0". */
public class Bradesco extends BancoBase {

	public Bradesco(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "237"; }

	String nome() { return "Banco Bradesco S.A."; }

	String campoLivre() {
		return zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getCarteira(), 2, "Carteira") + zeros(boleto.getNossoNumero(), 11, "Nosso número")
				+ zeros(boleto.getContaCorrente(), 7, "Conta corrente") + "0";
	}

	@Override
	public String getNossoNumeroFormatted() {
		String carteira = zeros(boleto.getCarteira(), 2, "Carteira");
		String nn = zeros(boleto.getNossoNumero(), 11, "Nosso número");
		int r = resto11(carteira + nn, 7); // weights 2..7; remainder 1 → "P"
		return carteira + "/" + nn + "-" + (r == 0 ? "0" : r == 1 ? "P" : String.valueOf(11 - r));
	}
}
