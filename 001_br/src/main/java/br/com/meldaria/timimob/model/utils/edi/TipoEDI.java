package br.com.meldaria.timimob.model.utils.edi;

/**
 * Enum que contém o tipo de EDI.
 * <ul>
 * <li><b>LOCAÇÃO:</b> Define um EDI como tipo Locação.</li>
 * <li><b>LOTEAMENTO:</b> Define um EDI como Loteamento.</li>
 * </ul>
 */
public enum TipoEDI {
	/**
	 * Constant names are written without the accent used above.
	 */
	LOCACAO, LOTEAMENTO
}
