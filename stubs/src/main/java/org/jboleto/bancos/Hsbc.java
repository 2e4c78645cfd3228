// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jboleto.Boleto;

/**
 * HSBC (399). CNR (default): código do cedente(7) + nosso número(13) + vencimento juliano(dia do ano 3 + último dígito do ano) + "2".
 * Carteira "CSB" (or "00"), registrada: nosso número(10) + DV + agência(4) + conta(7) + "00" + "1".
 */
public class Hsbc extends BancoBase {

	public Hsbc(Boleto boleto) {
		super(boleto);
	}

	String numero() { return "399"; }

	String nome() { return "HSBC Bank Brasil S.A."; }

	private boolean csb() {
		String c = boleto.getCarteira() == null ? "" : boleto.getCarteira().trim();
		return c.equalsIgnoreCase("CSB") || c.equals("00");
	}

	String campoLivre() {
		if (csb()) {
			String nn = zeros(boleto.getNossoNumero(), 10, "Nosso número");
			return nn + dv11(nn) + zeros(boleto.getAgencia(), 4, "Agência") + zeros(boleto.getContaCorrente(), 7, "Conta corrente") + "001";
		}
		Calendar v = vencimento();
		String juliano = zeros(String.valueOf(v.get(Calendar.DAY_OF_YEAR)), 3, "Dia do ano") + (v.get(Calendar.YEAR) % 10);
		return zeros(boleto.getNumConvenio(), 7, "Código do cedente") + zeros(boleto.getNossoNumero(), 13, "Nosso número") + juliano + "2";
	}

	/** CNR: nosso número + DV1 + "4" + DV2, DV2 over the sum of that, the cedente's code and the due date (DDMMAA). */
	@Override
	public String getNossoNumeroFormatted() {
		if (csb()) {
			String nn = zeros(boleto.getNossoNumero(), 10, "Nosso número");
			return nn + "-" + dv11(nn);
		}
		String nn = zeros(boleto.getNossoNumero(), 13, "Nosso número");
		String com4 = nn + dv11(nn) + "4";
		long soma = Long.parseLong(com4) + Long.parseLong(zeros(boleto.getNumConvenio(), 7, "Código do cedente"))
				+ Long.parseLong(new SimpleDateFormat("ddMMyy").format(vencimento().getTime()));
		return com4 + dv11(String.valueOf(soma));
	}
}
