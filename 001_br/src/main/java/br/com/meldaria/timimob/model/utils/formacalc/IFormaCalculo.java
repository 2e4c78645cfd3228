/*
 * Gives the value per installment and the list of installment details.
 */
package br.com.meldaria.timimob.model.utils.formacalc;

import java.math.BigDecimal;
import java.util.List;

public interface IFormaCalculo {
	BigDecimal getVlrParcela();
	List<ParcelaVO> getParcelas();
}
