// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import java.util.Calendar;
import java.util.Date;

import org.jboleto.Banco;
import org.jboleto.Boleto;

/**
 * What every bank shares (FEBRABAN layout): barcode = bank(3) + currency(1) + DV(1) + due-date factor(4) + amount(10)
 * + the bank's 25-digit free field; digitable line = three mod-10 checked fields over the barcode, its DV, factor and amount.
 */
abstract class BancoBase implements Banco {

	protected final Boleto boleto;

	BancoBase(Boleto boleto) {
		if (boleto == null) throw new IllegalArgumentException("Boleto não informado.");
		this.boleto = boleto;
	}

	/** Bank code, 3 digits. */
	abstract String numero();

	/** The bank's free field, 25 digits. */
	abstract String campoLivre();

	abstract String nome();

	@Override
	public String getCodigoBarras() {
		String livre = campoLivre();
		if (livre.length() != 25) throw new IllegalStateException("Campo livre com " + livre.length() + " dígitos (esperado 25): " + livre);
		String semDv = zeros(numero(), 3, "Banco") + zeros(boleto.getMoeda(), 1, "Moeda") + zeros(boleto.getFatorVencimento(), 4, "Fator de vencimento")
				+ zeros(boleto.getValorTitulo(), 10, "Valor do boleto") + livre;
		int dv = 11 - resto11(semDv, 9);
		if (dv == 0 || dv > 9) dv = 1;
		return semDv.substring(0, 4) + dv + semDv.substring(4);
	}

	@Override
	public String getLinhaDigitavel() {
		String cb = getCodigoBarras();
		String c1 = cb.substring(0, 4) + cb.substring(19, 24);
		String c2 = cb.substring(24, 34);
		String c3 = cb.substring(34, 44);
		c1 += mod10(c1);
		c2 += mod10(c2);
		c3 += mod10(c3);
		return c1.substring(0, 5) + "." + c1.substring(5) + "  " + c2.substring(0, 5) + "." + c2.substring(5) + "  "
				+ c3.substring(0, 5) + "." + c3.substring(5) + "  " + cb.charAt(4) + " " + cb.substring(5, 19);
	}

	@Override
	public String getInformacaoBanco() {
		return nome();
	}

	// ---- helpers for the banks ----

	/** Digits of a field, left-padded with zeros to width; an absent, non-numeric or too long value is an error. */
	static String zeros(String valor, int width, String campo) {
		String v = valor == null ? "" : valor.trim();
		if (v.isEmpty()) throw new IllegalArgumentException("O campo \"" + campo + "\" deve ser informado.");
		if (!v.chars().allMatch(Character::isDigit)) throw new IllegalArgumentException("O campo \"" + campo + "\" deve ter só dígitos: " + v);
		if (v.length() > width) throw new IllegalArgumentException("O campo \"" + campo + "\" com tamanho (" + v.length() + ") maior que o permitido (" + width + ").");
		StringBuilder sb = new StringBuilder();
		for (int i = v.length(); i < width; i++) sb.append('0');
		return sb.append(v).toString();
	}

	/** Mod 10 check digit: weights 2,1,2,1... from the right, products' digits summed. */
	static int mod10(String num) {
		int soma = 0, peso = 2;
		for (int i = num.length() - 1; i >= 0; i--) {
			int p = (num.charAt(i) - '0') * peso;
			soma += p > 9 ? p - 9 : p;
			peso = peso == 2 ? 1 : 2;
		}
		return (10 - soma % 10) % 10;
	}

	/** Sum of the digits times weights 2..pesoMax (cycling) from the right, mod 11. */
	static int resto11(String num, int pesoMax) {
		int soma = 0, peso = 2;
		for (int i = num.length() - 1; i >= 0; i--) {
			soma += (num.charAt(i) - '0') * peso;
			peso = peso == pesoMax ? 2 : peso + 1;
		}
		return soma % 11;
	}

	/** The common mod 11 check digit (weights 2..9): 11 - remainder, 0 when that is 10 or 11. */
	static int dv11(String num) {
		int dv = 11 - resto11(num, 9);
		return dv > 9 ? 0 : dv;
	}

	/** The two check digits of the ASBACE key (Banrisul, Banestes, BRB, Banespa, Nossa Caixa): mod 10, then mod 11 weights 2..7. */
	static String dvDuplo(String num) {
		int d1 = mod10(num);
		for (int i = 0; i < 10; i++) {
			int r = resto11(num + d1, 7);
			if (r == 0) return d1 + "0";
			if (r != 1) return "" + d1 + (11 - r);
			d1 = (d1 + 1) % 10;
		}
		throw new IllegalStateException("Dígitos da chave não encontrados: " + num);
	}

	Calendar vencimento() {
		Date d = boleto.getDataVencimento();
		if (d == null) throw new IllegalArgumentException("O campo \"Data de vencimento\" deve ser informado.");
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}
}
