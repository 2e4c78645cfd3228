/*
 * Names the three interest values that InfosChavesForViewBuilder writes as plain literals.
 */
package br.com.meldaria.timimob.model.imoveis;

public interface InteresseFAC {
	String INTERESSADO = "INTERESSADO";
	String SEM_INTERESSE = "SEM_INTERESSE";
	String SEM_FAC = "SEM_FAC";
}
