/*
 * Rejects a building construction year outside 1500 to 9999. The check runs on every insert, and
 * on update only when EDGANOCONSTRUCAO changes. An empty year is accepted.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class TimEdificioGaleriaListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		regraAnoConstrucao(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		if (modFields.isModifing("EDGANOCONSTRUCAO")) {
			regraAnoConstrucao(vo);
		}
	}

	private void regraAnoConstrucao(DynamicVO vo) throws Exception {
		if (vo.asBigDecimal("EDGANOCONSTRUCAO") != null) {
			// Both bounds are inclusive: 9999 and 1500 pass, while 10000 raises TIM_E01441 and
			// 1499 raises TIM_E01440.
			if (vo.asBigDecimal("EDGANOCONSTRUCAO").compareTo(new BigDecimal(9999)) > 0) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01441",
						new MGEModelException("O ano de constução não pode ser maior que 9999."));
			} else if (vo.asBigDecimal("EDGANOCONSTRUCAO").compareTo(new BigDecimal(1500)) < 0) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01440",
						new MGEModelException("O ano de construção não pode ser menor que 1500."));
			}
		}
	}
}
