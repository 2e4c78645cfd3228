// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/**
 * Banco do Brasil (001). Free field by the convênio's length: 7 → "000000" + convênio(7) + nosso número(10) + carteira(2);
 * 6 with nosso número up to 5 → convênio(6) + nosso número(5) + agência(4) + conta(8) + carteira(2);
 * 6 with a longer nosso número → convênio(6) + nosso número(17) + "21"; 4 → convênio(4) + nosso número(7) + agência(4) + conta(8) + carteira(2).
 */
public class BancoBrasil extends BancoBase {

	public BancoBrasil(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "001"; }

	String nome() { return "Banco do Brasil S.A."; }

	/** The convênio as given: its length picks the layout. */
	private String convenio() {
		zeros(boleto.getNumConvenio(), 7, "Convênio");
		return boleto.getNumConvenio().trim();
	}

	private boolean nossoNumeroLongo() { return boleto.getNossoNumero() != null && boleto.getNossoNumero().trim().length() > 5; }

	private String nossoNumero() {
		switch (convenio().length()) {
		case 7: return convenio() + zeros(boleto.getNossoNumero(), 10, "Nosso número");
		case 6: return nossoNumeroLongo() ? zeros(boleto.getNossoNumero(), 17, "Nosso número") : convenio() + zeros(boleto.getNossoNumero(), 5, "Nosso número");
		case 4: return convenio() + zeros(boleto.getNossoNumero(), 7, "Nosso número");
		default: throw new IllegalArgumentException("Convênio do Banco do Brasil deve ter 4, 6 ou 7 dígitos: " + convenio());
		}
	}

	String campoLivre() {
		String carteira = zeros(boleto.getCarteira(), 2, "Carteira");
		String conta = zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getContaCorrente(), 8, "Conta corrente");
		int tam = convenio().length();
		if (tam == 7) return "000000" + nossoNumero() + carteira;
		if (tam == 6 && nossoNumeroLongo()) return convenio() + nossoNumero() + "21";
		return nossoNumero() + conta + carteira;
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = nossoNumero();
		if (nn.length() == 17) return nn;
		int dv = 11 - resto11(nn, 9); // BB: weights 9..2 from the right, remainder 10 → X
		return nn + "-" + (dv == 10 ? "X" : dv == 11 ? "0" : String.valueOf(dv));
	}
}
