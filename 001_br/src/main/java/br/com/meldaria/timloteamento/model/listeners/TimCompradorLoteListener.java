/*
 * Guards TIMLVC rows keyed by contract and client. Before update and delete, CompradorBO decides
 * from the modified-field set whether the change is allowed. Insert and update then check that at
 * most one row of the contract has LVCBOLETO set to "S".
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.CompradorBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TimCompradorLoteListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarRespBoleto(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		CompradorBO compradorBO = new CompradorBO(vo);
		// permiteAlterar runs before the boleto check, so a refused change throws before any query
		// is made.
		compradorBO.permiteAlterar(ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields()));
		validarRespBoleto(event);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		CompradorBO compradorBO = new CompradorBO(vo);
		compradorBO.permiteRemover(ModifingFieldsTrigger.forDelete(vo));
	}
	
	private void validarRespBoleto(PersistenceEvent e) throws Exception {
		DynamicVO vo = (DynamicVO) e.getVo();
		
		// Only a row flagged "S" is checked; a row with any other value, or null, never fails
		// here.
		if ("S".equals(vo.asString("LVCBOLETO"))) {

			StringBuilder sql = new StringBuilder(" SELECT COUNT(*) QTD ");
			sql.append(" FROM TIMLVC ");
			sql.append(" WHERE LVCCONTRATO = ? ");
			sql.append(" AND LVCBOLETO = 'S' ");
			List<BigDecimal> params = new ArrayList<BigDecimal>();
			params.add(vo.asBigDecimal("LVCCONTRATO"));
			// For any event type other than 0, rows with this record's LVCCLIENTE are left out of
			// the count; for type 0, every flagged row of the contract counts.
			if (0 != e.getType()) {
				sql.append(" AND LVCCLIENTE != ? ");
				params.add(vo.asBigDecimal("LVCCLIENTE"));
			}
			ResultSetVisitor rset = new ResultSetVisitor();
			Query query = new Query(sql.toString(), params.toArray(), rset);
			query.execute();
			// COUNT(*) returns one row, so next() has a value. A count of 1 or more, such as one
			// other client already flagged, throws TIM_E01492.
			if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getList("QTD").iterator().next()) < 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01492",
						new MGEModelException("Para cada contrato é permitido apenas um responsável pelo boleto!"));
			}
		}
	}
}
