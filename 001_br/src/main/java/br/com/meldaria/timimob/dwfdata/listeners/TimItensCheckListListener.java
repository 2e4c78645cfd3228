/*
 * Guards checklist items against changes once their checklist is concluded, and records who last
 * changed an item. On update, a change of CHIMARCADO to "S" stamps CHIDTMARCADO with the current
 * time. Any other new value is refused if the parent TimCheckList has CHKCONCLUIDO set, and
 * deletion is refused under the same condition.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

public class TimItensCheckListListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		if (modFields.isModifing("CHIMARCADO")) {
			// CHIMARCADO is known to be modifying here, so getNewOrOldValue returns its new value.
			if (getNewOrOldValue(modFields, "CHIMARCADO").equals("S")) {// Mudando de N => S
				vo.setProperty("CHIDTMARCADO", TimeUtils.getNow());
			} else {// Mudando de S => N
				WrapperVO checklist = EntityFacadeW.newDWF().findEntityByPrimaryKey("TimCheckList",
						vo.getProperty("CHICHKNUCHECK"));

				if (checklist.asBoolean("CHKCONCLUIDO")) {
					throw SKError.registry(TSLevel.ERROR, "TIM_E01414", new Exception("CheckList já concluído não pode ser alterado!"));
				}
			}
		}
		// Every update, whatever fields change, overwrites CHIUSUARIO with the logged-in user's
		// code.
		TimAuthenticationInfo auth = new TimAuthenticationInfo();
		vo.setProperty("CHIUSUARIO", auth.getCodUsuario());
		// The vo was changed inside this listener, so the modified fields are flagged for
		// reavaliation.
		modFields.setReavaliate(true);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		WrapperVO checklist = EntityFacadeW.newDWF().findEntityByPrimaryKey("TimCheckList",
				vo.getProperty("CHICHKNUCHECK"));

		if (checklist.asBoolean("CHKCONCLUIDO")) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01415", new Exception("CheckList já concluído não pode ser excluído!"));
		}
	}
	private Object getNewOrOldValue(ModifingFields modFields, String campo) {
		return modFields.isModifing(campo) ? modFields.getNewValue(campo) : modFields.getOldValue(campo);
	}
}
