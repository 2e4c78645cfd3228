package br.com.meldaria.timimob.model.utils.formacalc;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Distribui o valor total entre uma determinada quantidade de parcelas
 * de acordo com alguma regra específica 
 *
 */
public interface DistribuidorValor {
	/**
	 * Realiza os valores das parcelas
	 */
	Collection<BigDecimal> calcularValores();
	
}
