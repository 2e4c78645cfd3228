// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/**
 * Itaú (341): carteira(3) + nosso número(8) + DAC(agência + conta + carteira + nosso número, mod 10; carteira + nosso número
 * for 126/131/146/150/168) + agência(4) + conta(5) + DAC(agência + conta) + "000".
 */
public class Itau extends BancoBase {

	public Itau(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "341"; }

	String nome() { return "Banco Itaú S.A."; }

	private int dacNossoNumero() {
		String carteira = zeros(boleto.getCarteira(), 3, "Carteira");
		String nn = zeros(boleto.getNossoNumero(), 8, "Nosso número");
		if ("126 131 146 150 168".contains(carteira)) return mod10(carteira + nn);
		return mod10(zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getContaCorrente(), 5, "Conta corrente") + carteira + nn);
	}

	String campoLivre() {
		String agConta = zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getContaCorrente(), 5, "Conta corrente");
		return zeros(boleto.getCarteira(), 3, "Carteira") + zeros(boleto.getNossoNumero(), 8, "Nosso número") + dacNossoNumero() + agConta + mod10(agConta) + "000";
	}

	@Override
	public String getNossoNumeroFormatted() {
		return zeros(boleto.getCarteira(), 3, "Carteira") + "/" + zeros(boleto.getNossoNumero(), 8, "Nosso número") + "-" + dacNossoNumero();
	}
}
