// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.bancos;

import org.jboleto.Boleto;

/** The general layout of BancoPadrao for the bank code the slip carries (Boleto.getCodigoBanco). */
public class BancoGenerico extends BancoPadrao {

	public BancoGenerico(Boleto boleto) {
		super(boleto, boleto == null ? null : boleto.getCodigoBanco());
	}
}
