// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/**
 * Banrisul (041): produto "2" (cobrança direta, fichário emitido pelo cliente) + "1" + agência(4) + código do cedente(7)
 * + nosso número(8) + "40" + the two check digits (mod 10, mod 11 weights 2..7).
 */
public class Banrisul extends BancoBase {

	public Banrisul(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "041"; }

	String nome() { return "Banrisul - Banco do Estado do Rio Grande do Sul S.A."; }

	String campoLivre() {
		String chave = "21" + zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getNumConvenio(), 7, "Código do cedente")
				+ zeros(boleto.getNossoNumero(), 8, "Nosso número") + "40";
		return chave + dvDuplo(chave);
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = zeros(boleto.getNossoNumero(), 8, "Nosso número");
		return nn + "-" + dvDuplo(nn);
	}
}
