/*
 * Rejects a second lease termination for a lease contract that is in stage EF. It runs only on
 * insert, so later updates that change RECCONTRATOLOC are not checked.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class TimRescisaoLocListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validarSeEhUnica(vo);
	}

	/**
	 * Verifica se ja existe rescisão para o contrato de locação efetivado
	 */
	private void validarSeEhUnica(DynamicVO vo) throws Exception {
		// Counts TIMREC rows for the same RECCONTRATOLOC, but only while that contract in TIMLOC
		// has LOCESTAGIO EF. For a contract in any other stage the count is 0, and the insert
		// passes even if a termination already exists.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(1) ");
		sql.append("FROM TIMREC C ");
		sql.append("WHERE C.RECCONTRATOLOC = ? ");
		sql.append(
				"AND EXISTS (SELECT 1 FROM TIMLOC L WHERE L.LOCCODIGO = C.RECCONTRATOLOC AND L.LOCESTAGIO = 'EF') ");
		BigDecimal qtd = Query.findBigDecimal(sql.toString(), vo.getProperty("RECCONTRATOLOC"));

		if (qtd.compareTo(BigDecimal.ZERO) > 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01292", new MGEModelException(
					"Já existe uma Rescisão cadastrada para o Contrato de Locação informado."));
		}
	}
}
