// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/**
 * Sicredi (748): tipo de cobrança(1: carteira "3" sem registro, else "1") + carteira simples "1" + nosso número(8: AA + byte + 5) + DV
 * + cooperativa(4, the agência) + posto(2) + código do cedente(5) (convênio = posto + código, 7 digits)
 * + "1" when the amount is given, else "0" + "0" + DV (mod 11).
 */
public class Bansicredi extends BancoBase {

	public Bansicredi(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "748"; }

	String nome() { return "Banco Cooperativo Sicredi S.A."; }

	private String nossoNumero() {
		String nn = zeros(boleto.getNossoNumero(), 8, "Nosso número");
		return nn + dv11(zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getNumConvenio(), 7, "Posto e código do cedente") + nn);
	}

	String campoLivre() {
		String tipo = "3".equals(boleto.getCarteira() == null ? null : boleto.getCarteira().trim()) ? "3" : "1";
		String valor = zeros(boleto.getValorTitulo(), 10, "Valor do boleto").equals("0000000000") ? "0" : "1";
		String livre = tipo + "1" + nossoNumero() + zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getNumConvenio(), 7, "Posto e código do cedente") + valor + "0";
		return livre + dv11(livre);
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = nossoNumero();
		return nn.substring(0, 2) + "/" + nn.substring(2, 8) + "-" + nn.substring(8);
	}
}
