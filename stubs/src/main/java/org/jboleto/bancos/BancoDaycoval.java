// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** Daycoval (707): agência(4) + carteira(3) + operação(7, the convênio) + nosso número(10) + DV (mod 10 of agência + carteira + nosso número). */
public class BancoDaycoval extends BancoBase {

	public BancoDaycoval(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "707"; }

	String nome() { return "Banco Daycoval S.A."; }

	private String nossoNumero() {
		String nn = zeros(boleto.getNossoNumero(), 10, "Nosso número");
		return nn + mod10(zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getCarteira(), 3, "Carteira") + nn);
	}

	String campoLivre() {
		return zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getCarteira(), 3, "Carteira") + zeros(boleto.getNumConvenio(), 7, "Operação") + nossoNumero();
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = nossoNumero();
		return nn.substring(0, 10) + "-" + nn.substring(10);
	}
}
