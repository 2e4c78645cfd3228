/*
 * Loads the full TimLoteamento record for each row of a native query result, keyed by that row's
 * LOTCODIGO, and keeps the records in order in loteamList for the caller to read after the visit.
 */
package br.com.meldaria.timloteamento.model.boletos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.nativesql.IResultSetVisitor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ResultSetLoteamts implements IResultSetVisitor {
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	public List<DynamicVO> loteamList;
	
	@Override
	public void visit(ResultSet rset) throws Exception {
		// A new list is created on every visit, so only the last visit's rows are kept, and an
		// empty result set leaves an empty list rather than null.
		loteamList = new ArrayList<DynamicVO>();
		while (rset.next()) {
			loteamList.add((DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimLoteamento",	rset.getBigDecimal("LOTCODIGO")));
		}
	}
	
}
