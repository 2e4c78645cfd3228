package org.jboleto.timimob.bancos;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import org.jboleto.Banco;
import org.jboleto.timimob.JBoletoBean;
import org.jboleto.timimob.utils.ReflectionUtils;

/**
 * Boleto for bank 756. Each field must come from the bean with its exact width, or a registered
 * RuntimeException is thrown.
 */
public class Bancoob implements Banco {

	private JBoletoBean boleto;

	public Bancoob(JBoletoBean boleto) {
		this.boleto = boleto;
	}
	
	/**
	 * Pads with leading zeros to width, and a longer value keeps its leftmost width characters:
	 * ("42", 5) gives "00042", ("123456", 3) gives "123".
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
	 * Only exactly width characters pass. Null, longer and shorter values each throw under their
	 * own error code.
	 */
	private String valid(String valor, int width, String campo) {
		if (valor == null) throw (RuntimeException) SKError.registry(TSLevel.ERROR, "TIM_E00102", new RuntimeException("O campo \"" + campo + "\" de ser informado."));
		if (valor.length() > width) throw (RuntimeException) SKError.registry(TSLevel.ERROR, "TIM_E00103", new RuntimeException("O campo \"" + campo + "\" com tamanho (" + valor.length() + ") maior que o permitido (" + width + ")."));
		if (valor.length() < width) throw (RuntimeException) SKError.registry(TSLevel.ERROR, "TIM_E00104", new RuntimeException("O campo \"" + campo + "\" com tamanho (" + valor.length() + ") menor que o permitido (" + width + ")."));
		return valor;
	}
	
	/**
	 * Positions are 1-based and inclusive: subStr("ABCDE", 2, 4) gives "BCD".
	 */
	private static String subStr(String texto, int beginPos, int endPos) {
		return texto.substring(beginPos - 1, endPos);
	}
	
	public String getNumero() {
		return strLeftZero(String.valueOf(756), 3);
	}

	private String getCarteira() {
		return valid(boleto.getCarteira(), 1, "Carteira");
	}

	private String getAgencia() {
		return valid(boleto.getAgencia(), 4, "Agência");
	}

	private String getCodigoCliente() {
		return valid(boleto.getNumConvenio(), 7, "Código do cliente");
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
		return boleto.getModulo11(campo);
	}

	private String getModulo10(String campo) {
		return boleto.getModulo10(campo);
	}
	
	/**
	 * Dígito do nosso número: agência (4), código do cliente (10) e nosso número (7), pesos 3, 1, 9, 7 da esquerda para a direita;
	 * resto da divisão por 11: 0 ou 1 dão 0, os demais 11 - resto.
	 */
	private String getDvNossoNumero() {
		// The client code is padded to 10, giving 4 + 10 + 7 = 21 weighted digits.
		String sequencia = getAgencia() + strLeftZero(getCodigoCliente(), 10) + getNossoNumero();
		int[] pesos = {3, 1, 9, 7};
		int soma = 0;
		for (int i = 0; i < sequencia.length(); i++) {
			soma += Character.digit(sequencia.charAt(i), 10) * pesos[i % 4];
		}
		int resto = soma % 11;
		// Remainders 2 to 10 give 9 down to 1, so the digit is always one character.
		return String.valueOf(resto <= 1 ? 0 : 11 - resto);
	}
	
	/**
	 * Campo livre (25 posições): carteira (1), agência (4), modalidade "01" (2), código do cliente (7), nosso número com dígito (8) e parcela "001" (3).
	 */
	private String getCampoLivre() {
		String modalidade = "01"; // simples com registro
		String parcela = "001";
		// 1 + 4 + 2 + 7 + 7 + 1 + 3 = 25, so the padding does nothing while the widths hold.
		return strLeftZero(getCarteira() + getAgencia() + modalidade + getCodigoCliente() + getNossoNumero() + getDvNossoNumero() + parcela, 25);
	}
	
	/**
	 * O campo 01 é composto da seguinte maneira: 01-03 Código do Banco 04-04 Código da Moeda 05-09 posições 1 a 5 do Campo livre
	 */
	private String getCampo1() {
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
		// Covers the other 43 characters: 3 + 1 + 4 + 10 + 25.
		String dac = getNumero() + getMoeda() + getFatorVencimento() + getValorTitulo() + getCampoLivre();
		return strLeftZero(getModulo11(dac), 1);
		
	}
	
	@Override
	public String getCodigoBarras() {
		String dac = getDacCodBarra();
		// 44 characters, with the check digit at position 5.
		return getNumero()+getMoeda()+dac+getFatorVencimento()+getValorTitulo()+getCampoLivre();
	}

	@Override
	public String getLinhaDigitavel() {
		try {
			String campo1 = getCampo1();
			// 9 digits plus the check digit make 10, split 5.5. Fields 2 and 3 make 11, split 5.6.
			campo1 = campo1 + getModulo10(campo1);
			campo1 = subStr(campo1, 1, 5) + "." + subStr(campo1, 6, 10) + "  ";
			
			String campo2 = getCampo2();
			campo2 =  campo2 + getModulo10(campo2);
			campo2 = subStr(campo2, 1, 5) + "." + subStr(campo2, 6, 11) + "  ";
			
			String campo3 = getCampo3();
			campo3 = campo3 + getModulo10(campo3);
			campo3 = subStr(campo3, 1, 5) + "." + subStr(campo3, 6, 11) + "  ";
			
			String campo4 = getCampo4() + " ";
			String campo5 = getCampo5();
			
			return campo1 + campo2 + campo3 + campo4 + campo5;
			
		} catch (RuntimeException exc) {
			// Prints the bean's fields and the stack trace, then rethrows the same exception.
			ReflectionUtils.dump(boleto);
			exc.printStackTrace();
			throw exc;
		}
	}

	@Override
	public String getNossoNumeroFormatted() {
		return getNossoNumero() + "-" + getDvNossoNumero();
	}

	@Override
	public String getInformacaoBanco() {
		return null;
	}

	
}
