/*
 * Lets NotaFiscalHelper get the model note number, adjust the copied header and supply the new
 * note's items.
 */
package br.com.meldaria.timimob.model.utils.nota;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

public interface GeraNotaStrategy {

	BigDecimal getModeloNota() throws Exception;
	
	void visitModeloNota(DynamicVO modeloCabVO) throws Exception;
	
	Collection<DynamicVO> getItensNota() throws Exception;
	
}
