/*
 * Callback contract that receives a collection of wrapped installment records.
 */
package br.com.meldaria.timimob.model.utils.nota;

import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import java.util.Collection;

public interface VisitorParcelas {
	void visitParcelas( Collection<WrapperVO> parcelas ) throws Exception;
}
