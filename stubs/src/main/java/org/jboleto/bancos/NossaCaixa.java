// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/**
 * Nossa Caixa (151): "9" + nosso número(7, without its leading "99") + agência(4) + modalidade da conta(2, the carteira)
 * + conta(6) + "151" + the two ASBACE check digits.
 */
public class NossaCaixa extends BancoBase {

	public NossaCaixa(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "151"; }

	String nome() { return "Banco Nossa Caixa S.A."; }

	String campoLivre() {
		String chave = "9" + zeros(boleto.getNossoNumero(), 7, "Nosso número") + zeros(boleto.getAgencia(), 4, "Agência")
				+ zeros(boleto.getCarteira(), 2, "Modalidade (carteira)") + zeros(boleto.getContaCorrente(), 6, "Conta corrente") + "151";
		return chave + dvDuplo(chave);
	}

	@Override
	public String getNossoNumeroFormatted() {
		return "99" + zeros(boleto.getNossoNumero(), 7, "Nosso número");
	}
}
