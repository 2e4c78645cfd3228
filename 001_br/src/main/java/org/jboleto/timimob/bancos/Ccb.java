/*
 * Builds the barcode and the typed line for bank code 320 from the values held in a JBoletoBean.
 * Each raw value is read from the bean and must have an exact length. The values are then put
 * together into a 25-character free field. The barcode check digit comes from the bean's modulo-11
 * routine, and the typed line splits the free field into three groups, each ending in a modulo-10
 * digit from the bean. Nothing is cached, so every getter recomputes its value from the bean.
 */
package org.jboleto.timimob.bancos;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import org.jboleto.Banco;
import org.jboleto.timimob.JBoletoBean;
import org.jboleto.timimob.utils.ReflectionUtils;

public class Ccb implements Banco {

	/**
	 * Source of every raw field and of both check-digit routines; it is set only in the
	 * constructor.
	 */
	private JBoletoBean boleto;

	public Ccb(JBoletoBean boleto) {
		this.boleto = boleto;
	}
	
	/**
	 * Pads on the left with zeros up to width, then keeps only the leftmost width characters; for
	 * example "7" with width 3 gives "007", and "12345" with width 3 gives "123".
	 */
	private String strLeftZero(String value, int width) {
		StringBuilder builder = new StringBuilder(value);
		String zero = "0";
		while (builder.length() < width) {
	        builder.insert(0, zero);
	    }
		value = builder.toString();
		if (value.length() > width) {
			value = value.substring(0, width);
		}
		return value;
	}
	
	/**
	 * Accepts only a value of exactly width characters. A null, longer or shorter value is
	 * registered through SKError with its own code, and the result is cast and thrown as a
	 * RuntimeException.
	 */
	private String valid(String valor, int width, String campo) {
		if (valor == null) throw (RuntimeException) SKError.registry(TSLevel.ERROR, "TIM_E00102", new RuntimeException("O campo \"" + campo + "\" de ser informado."));
		if (valor.length() > width) throw (RuntimeException) SKError.registry(TSLevel.ERROR, "TIM_E00103", new RuntimeException("O campo \"" + campo + "\" com tamanho (" + valor.length() + ") maior que o permitido (" + width + ")."));
		if (valor.length() < width) throw (RuntimeException) SKError.registry(TSLevel.ERROR, "TIM_E00104", new RuntimeException("O campo \"" + campo + "\" com tamanho (" + valor.length() + ") menor que o permitido (" + width + ")."));
		return valor;
	}
	
	/**
	 * Takes 1-based inclusive positions, so subStr(s, 6, 15) returns the 10 characters at indices
	 * 5 to 14.
	 */
	private static String subStr(String texto, int beginPos, int endPos) {
		return texto.substring(beginPos - 1, endPos);
	}
	
	public String getNumero() {
		return strLeftZero(String.valueOf(320), 3);
	}

	private String getAgencia() {
		return valid(boleto.getAgencia(), 3, "Agência");
	}

	private String getContaCorrente() {
		return valid(boleto.getContaCorrente(), 9, "Conta corrente");
	}

	private String getFatorVencimento() {
		return valid(boleto.getFatorVencimento(), 4, "Fator de vencimento");
	}

	private String getValorTitulo() {
		return valid(boleto.getValorTitulo(), 10, "Valor do boleto");
	}

	private String getNossoNumero() {
		return valid(boleto.getNossoNumero(), 7, "Nosso numero");
	}

	private String getMoeda() {
		return valid(boleto.getMoeda(), 1, "Moéda");
	}

	private String getModulo11(String campo) {
		return boleto.getModulo11_dvCcb(campo);
	}

	private String getModulo10(String campo) {
		return boleto.getModulo10_dvCcb(campo);
	}
	
	/**
	 * Campo livre (25 posições): agência (3), conta corrente (9), nosso número (7), cinco zeros e o dígito fixo "2".
	 */
	private String getCampoLivre() {
		String completarZeros = "00000";
		String preencherNumero2 = "2"; // 25 Fixo "2"
		// With valid inputs the parts add up to 3 + 9 + 7 + 5 + 1 = 25 characters, so the padding
		// never changes the result.
		return strLeftZero(getAgencia() + getContaCorrente() + getNossoNumero() + completarZeros + preencherNumero2, 25);
	}
	
	/**
	 * O campo 01 é composto da seguinte maneira: 01 a 09 Tamanho máximo de 9 caracteres 01-03 Código de Barras do Banco 04-04 Código da Moeda 05-09 20 a 24 do Campo livre
	 */
	private String getCampo1() {
		// Takes positions 1 to 5 of the free field; 3 + 1 + 5 gives the 9 characters.
		return strLeftZero(getNumero() + getMoeda() + subStr(getCampoLivre(), 1, 5), 9);
	}
	
	/**
	 * O campo 02 é composto pelas posições 6 a 15 do Campo Livre (10 caracteres).
	 */
	private String getCampo2() {
		return strLeftZero(subStr(getCampoLivre(), 6, 15), 10);
	}
	
	/**
	 * O campo 03 é composto pelas posições 16 a 25 do Campo Livre (10 caracteres).
	 */
	private String getCampo3() {
		return strLeftZero(subStr(getCampoLivre(), 16, 25), 10);
	}
	
	/**
	 * O campo 04 é composto por um dígito.
	 */
	private String getCampo4() {
		return strLeftZero(getDacCodBarra(), 1);
	}
	
	/**
	 * O campo 05 é composto de quatro posições para o fator de vencimento e dez posições para o valor do documento.
	 */
	private String getCampo5() {
		return strLeftZero(getFatorVencimento() + getValorTitulo(), 14);
	}

	private String getDacCodBarra() {
		// The check-digit input is 3 + 1 + 4 + 10 + 25 = 43 characters, and it leaves out the
		// digit's own slot.
		String dac = getNumero() + getMoeda() + getFatorVencimento() + getValorTitulo() + getCampoLivre();
		return strLeftZero(getModulo11(dac), 1);
		
	}
	
	@Override
	public String getCodigoBarras() {
		String dac = getDacCodBarra();
		// The check digit goes in position 5, after bank and currency, which gives the
		// 44-character barcode.
		return getNumero()+getMoeda()+dac+getFatorVencimento()+getValorTitulo()+getCampoLivre();
	}

	@Override
	public String getLinhaDigitavel() {
		try {
			String campo1 = getCampo1();
			// The 9 characters plus the modulo-10 digit make 10, which is shown as 5, a dot, 5 and
			// two spaces.
			campo1 = campo1 + getModulo10(campo1);
			campo1 = subStr(campo1, 1, 5) + "." + subStr(campo1, 6, 10) + "  ";
			
			String campo2 = getCampo2();
			campo2 =  campo2 + getModulo10(campo2);
			// The 10 characters plus the digit make 11, so the second group keeps 6 characters.
			campo2 = subStr(campo2, 1, 5) + "." + subStr(campo2, 6, 11) + "  ";
			
			String campo3 = getCampo3();
			campo3 = campo3 + getModulo10(campo3);
			campo3 = subStr(campo3, 1, 5) + "." + subStr(campo3, 6, 11) + "  ";
			
			// Reuses the barcode check digit, followed by a single space.
			String campo4 = getCampo4() + " ";
			String campo5 = getCampo5();
			
			return campo1 + campo2 + campo3 + campo4 + campo5;
			
		} catch (RuntimeException exc) {
			// Prints the bean's fields and the stack trace, then rethrows the same exception, so
			// callers still see the failure.
			ReflectionUtils.dump(boleto);
			exc.printStackTrace();
			throw exc;
		}
	}
	
	public String getCarteiraFormatted() {
		return "CS";
	}

	public String getAgenciaCodCedenteFormatted() {
		return null;
	}

	@Override
	public String getNossoNumeroFormatted() {
		return null;
	}

	@Override
	public String getInformacaoBanco() {
		return null;
	}

	
}
