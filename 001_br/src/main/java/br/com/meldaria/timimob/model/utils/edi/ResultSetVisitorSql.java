/*
 * Receives a layout record and its SQL; ResultSetListeners stores the SQL.
 */
package br.com.meldaria.timimob.model.utils.edi;

import br.com.meldaria.jape.vo.DynamicVO;

public interface ResultSetVisitorSql {

	void visitSql(DynamicVO remessaVO, String sql);
	
}
