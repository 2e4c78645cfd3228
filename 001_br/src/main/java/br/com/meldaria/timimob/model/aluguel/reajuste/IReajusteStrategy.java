package br.com.meldaria.timimob.model.aluguel.reajuste;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Interface para reajuste de acordo com o indexador de cada contrato.
 */
public interface IReajusteStrategy {
	
	/**
	 * Busca contratos a serem reajustados.
	 * @return Coleção contendo códigos de contratos a serem reajustados.
	 */
	public Collection<BigDecimal> buscarContratosReajustar() throws Exception;	

}
