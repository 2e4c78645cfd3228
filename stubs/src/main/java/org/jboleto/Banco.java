// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto;

/** A bank's rendering of one slip: what JBoleto copies into its bean (JBoleto.preencheAtributos). */
public interface Banco {

	/** The 44-digit FEBRABAN barcode. */
	String getCodigoBarras();

	/** The 47-digit digitable line, as "AAAAA.AAAAA  BBBBB.BBBBBB  CCCCC.CCCCCC  D EEEEEEEEEEEEEE". */
	String getLinhaDigitavel();

	/** The nosso número as the bank prints it (with its check digits). */
	String getNossoNumeroFormatted();

	/** The bank's line printed beside its code (its name), or null. */
	String getInformacaoBanco();
}
