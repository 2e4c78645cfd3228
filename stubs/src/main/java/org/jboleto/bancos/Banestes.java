// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** Banestes (021), ASBACE key: nosso número(8) + conta(11) + tipo de cobrança(1, the carteira) + "021" + the two check digits. */
public class Banestes extends BancoBase {

	public Banestes(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "021"; }

	String nome() { return "Banestes S.A. - Banco do Estado do Espírito Santo"; }

	String campoLivre() {
		String chave = zeros(boleto.getNossoNumero(), 8, "Nosso número") + zeros(boleto.getContaCorrente(), 11, "Conta corrente")
				+ zeros(boleto.getCarteira(), 1, "Carteira") + "021";
		return chave + dvDuplo(chave);
	}

	/** Nosso número + two mod 11 digits (weights 2..9, then 2..10 over the number and the first digit). */
	@Override
	public String getNossoNumeroFormatted() {
		String nn = zeros(boleto.getNossoNumero(), 8, "Nosso número");
		int d1 = dv11(nn);
		int d2 = 11 - resto11(nn + d1, 10);
		return nn + "-" + d1 + (d2 > 9 ? 0 : d2);
	}
}
