/*
 * Validates a broker record's employment dates and contract dates before insert and update,
 * raising a registered error on the first rule broken. Updates check each date pair only when one
 * of its fields changes, and they also stamp CORUSUARIOALT with the current user. Inserts check
 * both pairs every time and stamp nothing. Insert and update use separate error codes for the same
 * rules.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import java.sql.Timestamp;

public class TimCorretorListener extends PersistenceEventAdapter {
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		// The termination date needs an admission date, may not lie in the future and may not come
		// before admission; a missing termination date passes.
		if (modFields.isModifing("CORDATADESLIGAMENTO") || modFields.isModifing("CORDATAADMISSAO")) {
			if (vo.asTimestamp("CORDATADESLIGAMENTO") != null) {
				if (vo.asTimestamp("CORDATAADMISSAO") == null) {
					throw SKError.registry(TSLevel.ERROR, "TIM_E01565",
							new MGEModelException(
									"A data do desligamento não pode ser informada sem a data de admissão."));
				}

				// The current instant is taken to the millisecond, so a termination timestamp even
				// slightly later than now is rejected.
				Timestamp dataHoje = new Timestamp(System.currentTimeMillis());

				if (vo.asTimestamp("CORDATADESLIGAMENTO").compareTo(dataHoje) > 0) {
					throw SKError.registry(TSLevel.ERROR, "TIM_E01563",
							new MGEModelException("A data do desligamento não pode ser maior que a data atual."));
				} else if (vo.asTimestamp("CORDATADESLIGAMENTO").compareTo(vo.asTimestamp("CORDATAADMISSAO")) < 0) {
					throw SKError.registry(TSLevel.ERROR, "TIM_E01564", new MGEModelException(
							"A data do desligamento tem que ser maior a data de admissão."));
				}
			}
		}
		if (modFields.isModifing("CORFIMCONTRATO") || modFields.isModifing("CORDTINICIOCONT")) {
			// início e fim do contrato devem ser informados juntos
			if (vo.asTimestamp("CORDTINICIOCONT") != null) {
				if (vo.asTimestamp("CORFIMCONTRATO") == null) {
					throw SKError.registry(TSLevel.ERROR, "TIM_E01567",
							new MGEModelException("Informe também a data fim do contrato."));
				} else if (vo.asTimestamp("CORFIMCONTRATO").compareTo(vo.asTimestamp("CORDTINICIOCONT")) < 0) {
					throw SKError.registry(TSLevel.ERROR, "TIM_E01568", new MGEModelException(
							"A data do fim do contrato tem que ser maior a data de início do contrato."));
				}
			} else if (vo.asTimestamp("CORFIMCONTRATO") != null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01566",
						new MGEModelException("Informe também a data início do contrato."));
			}
		}

		// With no current service context or no authentication, the user stamp is skipped and the
		// update still proceeds.
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null) {
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			if (auth != null) {
				vo.setProperty("CORUSUARIOALT", auth.getUserID());
			}
		}

		modFields.setReavaliate(true); // REALIZAR PREENCHIMENTO DE PROPRIEDADES
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		if (vo.asTimestamp("CORDATADESLIGAMENTO") != null) {
			if (vo.asTimestamp("CORDATAADMISSAO") == null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01571", new MGEModelException(
						"A data do desligamento não pode ser informada sem a data de admissão."));
			}

			Timestamp dataHoje = new Timestamp(System.currentTimeMillis());

			if (vo.asTimestamp("CORDATADESLIGAMENTO").compareTo(dataHoje) > 0) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01569",
						new MGEModelException("A data do desligamento não pode ser maior que a data atual."));
			} else if (vo.asTimestamp("CORDATADESLIGAMENTO").compareTo(vo.asTimestamp("CORDATAADMISSAO")) < 0) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01570", new MGEModelException(
						"A data do desligamento tem que ser maior a data de admissão."));
			}
		}

		// Same pair rule as on update: start and end must be given together, with the end not
		// before the start. For example, a start in March with an end in February fails with
		// TIM_E01574.
		if (vo.asTimestamp("CORDTINICIOCONT") != null) {
			if (vo.asTimestamp("CORFIMCONTRATO") == null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01573",
						new MGEModelException("Informe também a data fim do contrato."));
			} else if (vo.asTimestamp("CORFIMCONTRATO").compareTo(vo.asTimestamp("CORDTINICIOCONT")) < 0) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01574", new MGEModelException(
						"A data do fim do contrato tem que ser maior a data de início do contrato."));
			}
		} else if (vo.asTimestamp("CORFIMCONTRATO") != null) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01572",
					new MGEModelException("Informe também a data início do contrato."));
		}
	}
}
