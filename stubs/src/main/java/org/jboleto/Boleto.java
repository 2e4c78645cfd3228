// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The slip's data as the banks and the Generator read it. TimImob's bean (org.jboleto.timimob.JBoletoBean) implements it:
 * the library is built before the module, so it names this type and not the module's bean.
 */
public interface Boleto {

	/** Bank code, only for BancoGenerico. */
	String getCodigoBanco();

	String getAgencia();

	String getContaCorrente();

	String getCarteira();

	String getNossoNumero();

	/** Convênio / código do cedente (or of the client) as the bank gave it. */
	String getNumConvenio();

	/** Currency code: "9" (real). */
	String getMoeda();

	/** Due-date factor, 4 digits (days since 1997-10-07, restarting at 1000 after 9999). */
	String getFatorVencimento();

	/** Amount in cents, 10 digits. */
	String getValorTitulo();

	Date getDataVencimento();

	BigDecimal getValorBoleto();

	String getCedente();

	String getSacado();

	String getNumeroDocumento();

	String getInstrucoes();

	String getCodigoBarras();

	String getLinhaDigitavel();

	String getNossoNumeroFormatted();

	String getInformacaoBanco();
}
