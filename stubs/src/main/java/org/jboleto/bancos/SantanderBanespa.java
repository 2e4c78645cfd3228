// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/**
 * Santander Banespa (033), ASBACE key: código do cedente(11) + nosso número(7) + "00" + "033" + the two check digits.
 * Nosso número printed as agência(3) + nosso número(7) + DV (weights 7,3,1,9 from the left, mod 10).
 */
public class SantanderBanespa extends BancoBase {

	public SantanderBanespa(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "033"; }

	String nome() { return "Banco Santander (Banespa)"; }

	String campoLivre() {
		String chave = zeros(boleto.getNumConvenio(), 11, "Código do cedente") + zeros(boleto.getNossoNumero(), 7, "Nosso número") + "00" + "033";
		return chave + dvDuplo(chave);
	}

	@Override
	public String getNossoNumeroFormatted() {
		String base = zeros(boleto.getAgencia(), 3, "Agência") + zeros(boleto.getNossoNumero(), 7, "Nosso número");
		int[] pesos = { 7, 3, 1, 9 };
		int soma = 0;
		for (int i = 0; i < base.length(); i++) soma += (base.charAt(i) - '0') * pesos[i % 4];
		return base.substring(0, 3) + " " + base.substring(3) + " " + (10 - soma % 10) % 10;
	}
}
