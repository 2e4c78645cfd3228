/*
 * Stops a key-location status from changing availability in a way that conflicts with three status
 * codes held in the tim parameters. The checks run only on updates that modify STATDISP. They
 * compare STATCOD against the visit, reserved and at-agency codes read from MGEParameters,
 * throwing on the first conflict.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class TimStatusChvListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO statusVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();

		if (modFields.isModifing("STATDISP")) {
			// Only S counts as available; any other value, null included, counts as unavailable.
			boolean disponivel = "S".equals(statusVO.asString("STATDISP"));
			BigDecimal statusCod = statusVO.asBigDecimal("STATCOD");

			BigDecimal statusEmVisita = MGEParameters.asBigDecimal("mge.tim",
					"br.com.meldaria.timimob.parametro.timcodstatvisit");
			BigDecimal statusReservada = MGEParameters.asBigDecimal("mge.tim",
					"br.com.meldaria.timimob.parametro.timcodstatreser");
			BigDecimal statusNaImobiliaria = MGEParameters.asBigDecimal("mge.tim",
					"br.com.meldaria.timimob.parametro.timcodstatimob");

			// Each rule is skipped when its parameter is null. For example, if STATCOD equals the
			// visit code and STATDISP becomes S, this throws. The reserved status works the same
			// way, while the at-agency status must instead stay available.
			if (statusEmVisita != null && NumberUtil.igual(statusCod, statusEmVisita) && disponivel) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01461", new MGEModelException(
						"Este local não pode ser marcado como disponível, pois ele é usado quando uma chave está em visita."));
			}
			if (statusReservada != null && NumberUtil.igual(statusCod, statusReservada) && disponivel) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01460", new MGEModelException(
						"Este local não pode ser marcado como disponível, pois ele é usado quando uma chave está reservada."));
			}
			if (statusNaImobiliaria != null && NumberUtil.igual(statusCod, statusNaImobiliaria) && !disponivel) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01459", new MGEModelException(
						"Este local não pode ser marcado como indisponível, pois ele é usado quando uma chave está na imobiliária."));
			}
		}

	}

}
