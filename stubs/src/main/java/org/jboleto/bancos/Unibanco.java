// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import java.text.SimpleDateFormat;

import org.jboleto.Boleto;

/**
 * Unibanco (409). Carteira 20 (registrada): "04" + vencimento AAMMDD + agência com dígito(5) + nosso número(11) + super dígito;
 * otherwise (sem registro): "5" + código do cliente(7, the convênio) + "00" + nosso número(14) + super dígito (mod 11 of the nosso número).
 */
public class Unibanco extends BancoBase {

	public Unibanco(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "409"; }

	String nome() { return "Unibanco - União de Bancos Brasileiros S.A."; }

	private boolean registrada() { return boleto.getCarteira() != null && boleto.getCarteira().trim().equals("20"); }

	private String nossoNumero() { return zeros(boleto.getNossoNumero(), registrada() ? 11 : 14, "Nosso número"); }

	String campoLivre() {
		String nn = nossoNumero();
		if (registrada())
			return "04" + new SimpleDateFormat("yyMMdd").format(vencimento().getTime()) + zeros(boleto.getAgencia(), 5, "Agência") + nn + dv11(nn);
		return "5" + zeros(boleto.getNumConvenio(), 7, "Código do cliente") + "00" + nn + dv11(nn);
	}

	@Override
	public String getNossoNumeroFormatted() {
		String nn = nossoNumero();
		return nn + "-" + dv11(nn);
	}
}
