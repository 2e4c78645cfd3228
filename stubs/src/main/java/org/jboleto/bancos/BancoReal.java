// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** Banco Real (356): agência(4) + conta(7) + "digitão" (mod 10 of nosso número + agência + conta) + nosso número(13). */
public class BancoReal extends BancoBase {

	public BancoReal(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "356"; }

	String nome() { return "Banco Real S.A."; }

	String campoLivre() {
		String agConta = zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getContaCorrente(), 7, "Conta corrente");
		String nn = zeros(boleto.getNossoNumero(), 13, "Nosso número");
		return agConta + mod10(nn + agConta) + nn;
	}

	@Override
	public String getNossoNumeroFormatted() {
		return zeros(boleto.getNossoNumero(), 13, "Nosso número");
	}
}
