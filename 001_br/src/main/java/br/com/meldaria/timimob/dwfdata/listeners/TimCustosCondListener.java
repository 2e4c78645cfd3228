/*
 * Normalizes ECRREFERENCIA to the start of its month on every insert and update, so any day picked
 * within a month is stored as that month's start. Updates also flag the modified fields for
 * reevaluation.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

@SuppressWarnings({"rawtypes"})
public class TimCustosCondListener  extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		truncaMesReferencia(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		truncaMesReferencia(event);
		event.getModifingFields().setReavaliate(true);
	}
	
	// Reads ECRREFERENCIA as a Timestamp, passes its epoch milliseconds to TimeUtils.getMonthStart
	// and writes the result back into the same VO.
	public void truncaMesReferencia(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		Timestamp dtReferencia = newVO.asTimestamp("ECRREFERENCIA");
		newVO.setProperty("ECRREFERENCIA", new Timestamp(TimeUtils.getMonthStart(dtReferencia.getTime())));
	}
}
