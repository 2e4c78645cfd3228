// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/**
 * BRB - Banco de Brasília (070), chave BRB: "000" + agência(3) + conta(7) + categoria(1, the carteira) + sequencial(6)
 * + "070" + the two check digits; the nosso número is categoria + sequencial + "070" + its two check digits.
 */
public class BancoBrasilia extends BancoBase {

	public BancoBrasilia(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "070"; }

	String nome() { return "BRB - Banco de Brasília S.A."; }

	private String categoriaSequencial() {
		return zeros(boleto.getCarteira(), 1, "Carteira") + zeros(boleto.getNossoNumero(), 6, "Nosso número") + "070";
	}

	String campoLivre() {
		String chave = "000" + zeros(boleto.getAgencia(), 3, "Agência") + zeros(boleto.getContaCorrente(), 7, "Conta corrente") + categoriaSequencial();
		return chave + dvDuplo(chave);
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = categoriaSequencial();
		return nn + dvDuplo(nn);
	}
}
