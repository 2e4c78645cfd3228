/*
 * Rejects any update that changes CLFVEICULO on a classified record with error TIM_E01493, so
 * choosing another vehicle means creating a new classified.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TimClassificadoListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		// isModifing is true only for fields this update changes, so edits to other fields pass.
		if (modFields.isModifing("CLFVEICULO")) {
			throw SKError.registry(TSLevel.ERROR,"TIM_E01493",
					new MGEModelException("O campo Veículo de comunicação não pode ser alterado, gere outro classificado com o Veículo de comunicação desejado."));
		}
	}
	
}
