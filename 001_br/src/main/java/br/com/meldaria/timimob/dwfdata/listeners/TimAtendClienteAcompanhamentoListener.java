/*
 * Checks records by their SCAHORAINICIO and SCAHORAFIM times. Inserts, and updates of an open
 * record (one whose stored SCAHORAFIM is null), require a start time whenever an end time is
 * given. Open updates also reject a start after the end, and they keep any non-null stored value
 * of SCAATENDORIG, SCAHORAINICIO, SCASOLICITACAO and SCAUSUDEST. Once the stored end time is set,
 * any update with modified fields is refused with TIM_E01354.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.Timestamp;

public class TimAtendClienteAcompanhamentoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.obrigatorios(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		DynamicVO oldVo = (DynamicVO) event.getOldVO();
		// The old VO decides the branch. A record counts as concluded only once an end time has
		// been saved, so the update that first sets SCAHORAFIM still takes the open branch.
		Timestamp oldHoraFim = oldVo.asTimestamp("SCAHORAFIM");

		ModifingFields modFields = event.getModifingFields();
		
		if (oldHoraFim == null) {
			this.obrigatorios(vo);
			
			if ((vo.asTimestamp("SCAHORAINICIO") != null)
					&& (vo.asTimestamp("SCAHORAFIM") != null)) {
				Timestamp horaInicio = vo.asTimestamp("SCAHORAINICIO");
				Timestamp horaFim = vo.asTimestamp("SCAHORAFIM");
				// Rejects only a start strictly after the end; equal times pass.
				if (horaInicio.compareTo(horaFim) == 1) {
					throw ((MGEModelException) SKError.registry(TSLevel.ERROR,
							"TIM_E01355", new MGEModelException(
									"A data de início tem que ser menor ou igual à data de término.")));
				}
			}

			// Each of these four fields can be filled only once. An edit is replaced by the stored
			// value when that value is non-null. For example, changing SCAUSUDEST from 3 to 4
			// keeps 3, while filling it from null keeps the new value.
			if ((modFields.isModifing("SCAATENDORIG"))
					&& (oldVo.asBigDecimal("SCAATENDORIG") != null)) {
				vo.setProperty("SCAATENDORIG", oldVo.asBigDecimal("SCAATENDORIG"));
			}
			if ((modFields.isModifing("SCAHORAINICIO"))
					&& (oldVo.asTimestamp("SCAHORAINICIO") != null)) {
				vo.setProperty("SCAHORAINICIO", oldVo.asTimestamp("SCAHORAINICIO"));
			}
			if ((modFields.isModifing("SCASOLICITACAO"))
					&& (oldVo.asString("SCASOLICITACAO") != null)) {
				vo.setProperty("SCASOLICITACAO", oldVo.asString("SCASOLICITACAO"));
			}
			if ((modFields.isModifing("SCAUSUDEST"))
					&& (oldVo.asBigDecimal("SCAUSUDEST") != null)) {
				vo.setProperty("SCAUSUDEST", oldVo.asBigDecimal("SCAUSUDEST"));
			}
		} else if (!event.getModifingFields().isEmpty()) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "TIM_E01354",
					new Exception("Não é permitido alterar este acompanhamento pois já foi concluído.")));
		}
		modFields.setReavaliate(true);
	}
	
	private void obrigatorios(DynamicVO vo) throws Exception {
		// An end without a start fails; a start without an end, or neither, passes.
		if ((vo.asTimestamp("SCAHORAFIM") != null) && (vo.asTimestamp("SCAHORAINICIO") == null)) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR,
					"TIM_E01356", new MGEModelException(
							"Ao informar o término de execução é obrigatório informar também o início.")));
		}
	}
	
}
