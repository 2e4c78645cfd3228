// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** Any bank by its code, general layout: agência(4) + carteira(2) + nosso número(11) + conta(8). */
public class BancoPadrao extends BancoBase {

	private final String codBanco;

	public BancoPadrao(Boleto boleto, String codBanco) {
		super(boleto);
		this.codBanco = zeros(codBanco, 3, "Banco");
	}

	String numero() { return codBanco; }

	String nome() { return "Banco " + codBanco; }

	String campoLivre() {
		return zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getCarteira(), 2, "Carteira") + zeros(boleto.getNossoNumero(), 11, "Nosso número")
				+ zeros(boleto.getContaCorrente(), 8, "Conta corrente");
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = zeros(boleto.getNossoNumero(), 11, "Nosso número");
		return nn + "-" + dv11(nn);
	}
}
