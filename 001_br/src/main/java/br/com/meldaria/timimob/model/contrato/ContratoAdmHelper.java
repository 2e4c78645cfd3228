/*
 * Holds the session property key that marks an administration-contract swap in progress.
 */
package br.com.meldaria.timimob.model.contrato;

public class ContratoAdmHelper {
	public static final String TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC = "TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC";
}
