/*
 * Contract for a rescission step that produces its movement records and may fail with any
 * exception.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao;

public interface IMovimento {
	public void gerarMovimentos() throws Exception;
}
