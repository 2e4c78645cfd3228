// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** Safra (422), cobrança registrada: "7" + agência(5) + conta(9) + nosso número(9) + "2". */
public class BancoSafra extends BancoBase {

	public BancoSafra(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "422"; }

	String nome() { return "Banco Safra S.A."; }

	String campoLivre() {
		return "7" + zeros(boleto.getAgencia(), 5, "Agência") + zeros(boleto.getContaCorrente(), 9, "Conta corrente") + zeros(boleto.getNossoNumero(), 9, "Nosso número") + "2";
	}

	@Override
	public String getNossoNumeroFormatted() {
		return zeros(boleto.getNossoNumero(), 9, "Nosso número");
	}
}
