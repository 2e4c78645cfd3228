// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/**
 * Caixa Econômica Federal (104), SIGCB: código do cedente(6) + DV + nosso número(17: modalidade 1 registrada / 2 sem registro,
 * "4" emitido pelo cedente, 15 of sequence) split as 3-5, modalidade, 6-8, "4", 9-17 + DV (mod 11).
 * The modalidade is carteira "1" (or "RG"); any other carteira is 2.
 */
public class CaixaEconomica extends BancoBase {

	public CaixaEconomica(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "104"; }

	String nome() { return "Caixa Econômica Federal"; }

	private String nossoNumero() {
		String c = boleto.getCarteira() == null ? "" : boleto.getCarteira().trim();
		return (c.equals("1") || c.equalsIgnoreCase("RG") ? "1" : "2") + "4" + zeros(boleto.getNossoNumero(), 15, "Nosso número");
	}

	String campoLivre() {
		String cedente = zeros(boleto.getNumConvenio(), 6, "Código do cedente");
		String nn = nossoNumero();
		String livre = cedente + dv11(cedente) + nn.substring(2, 5) + nn.charAt(0) + nn.substring(5, 8) + nn.charAt(1) + nn.substring(8);
		return livre + dv11(livre);
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = nossoNumero();
		return nn + "-" + dv11(nn);
	}
}
