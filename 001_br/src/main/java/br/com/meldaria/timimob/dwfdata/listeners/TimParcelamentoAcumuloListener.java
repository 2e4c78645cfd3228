/*
 * Restricts the installment rows of an acumulo to the stage whose ACLESTAGIO is "CA", and caps how
 * many rows there can be. Insert and update load the parent TimAcumulo by RELACUMULO and refuse
 * any other stage. Delete does the same unless the session flag named by
 * TimAcumuloListener.DELETANDO_ACUMULO is set. After each insert, the rows of the acumulo are
 * counted against a system parameter.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetByIndex;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TimParcelamentoAcumuloListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO acumuloVO = dwf.findByPK("TimAcumulo", vo.getProperty("RELACUMULO"));

		// Each operation has its own error code (TIM_E01580 for insert, TIM_E01581 for update,
		// TIM_E01582 for delete), although the messages match. The stage is shown by its option
		// label from TIMACL.
		if (!"CA".equals(acumuloVO.asString("ACLESTAGIO"))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01580", 
					new MGEModelException("Não é permitido alterar parcelamento em acumulo com estágio de " + MetaUtil.optionLabel("TIMACL", "ACLESTAGIO", acumuloVO.asString("ACLESTAGIO")) + "."));
		}
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// The limit comes from the parameter ending in timmaxparcacm, in the mge.tim group.
		BigDecimal maxNovasParcelas = MGEParameters.requiredAsBigDecimal("mge.tim","br.com.meldaria.timimob.parametro.timmaxparcacm");
		
		StringBuilder sql = new StringBuilder();
		
		sql.append(" SELECT COUNT(*) QTD ");
		sql.append(" FROM TIMREL ");
		sql.append(" WHERE RELACUMULO = :ACUMULO ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ACUMULO", vo.getProperty("RELACUMULO"));
		// This runs after the insert, so the count includes the new row.
		ResultSetByIndex rset = NativeQuery.execute(sql.toString(), params);
		
		// The check is strictly greater than the limit: with a limit of 12, the 12th row passes,
		// while inserting a 13th makes the count 13 and raises TIM_E00407.
		if(((BigDecimal)rset.getFirstValue(0)).compareTo(maxNovasParcelas) > 0) {
			String msg = "Quantidade de novas parcelas é maior que o permitido pelo parâmetro:\"TIMMAXPARCACM\"=(%s)";
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00407",new MGEModelException(String.format(msg, maxNovasParcelas)));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO acumuloVO = dwf.findByPK("TimAcumulo", vo.getProperty("RELACUMULO"));

		if (!"CA".equals(acumuloVO.asString("ACLESTAGIO"))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01581", new MGEModelException("Não é permitido alterar parcelamento em acumulo com estágio de " + MetaUtil.optionLabel("TIMACL", "ACLESTAGIO", acumuloVO.asString("ACLESTAGIO")) + "."));
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO acumuloVO = dwf.findByPK("TimAcumulo", vo.getProperty("RELACUMULO"));

		// The flag defaults to false when it is absent from the JapeSession, so a direct delete
		// keeps the stage check; with the flag set, rows of an acumulo in any stage can be
		// deleted.
		boolean deletandoAcumulo = JapeSession.getPropertyAsBoolean(TimAcumuloListener.DELETANDO_ACUMULO, false);
		if (!deletandoAcumulo && !"CA".equals(acumuloVO.asString("ACLESTAGIO"))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01582", new MGEModelException("Não é permitido alterar parcelamento em acumulo com estágio de " + MetaUtil.optionLabel("TIMACL", "ACLESTAGIO", acumuloVO.asString("ACLESTAGIO")) + "."));
		}
	}

}
