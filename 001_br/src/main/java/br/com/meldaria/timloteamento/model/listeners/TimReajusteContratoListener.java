/*
 * Validates contract-readjustment rows before insert, update or delete. Each hook wraps the row's
 * value object in a new ReajusteContratoBO and calls the permission method for that operation.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.ReajusteContratoBO;

public class TimReajusteContratoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// The stage is overwritten unconditionally, so any stage supplied by the caller is
		// replaced before permiteInserir runs.
		vo.setProperty("RCVESTAGIO", "PE");
		ReajusteContratoBO reajusteCtBO = new ReajusteContratoBO(vo);
		reajusteCtBO.permiteInserir();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ReajusteContratoBO reajusteCtBO = new ReajusteContratoBO(vo);
		// The BO receives a ModifingFieldsTrigger built from the row and the event's modified
		// fields, so its check can see which columns are changing.
		reajusteCtBO.permiteAlterar(ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields()));
		// Set only after permiteAlterar returns, so it is skipped when the check throws.
		event.getModifingFields().setReavaliate(true);

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ReajusteContratoBO reajusteCtBO = new ReajusteContratoBO(vo);
		reajusteCtBO.permiteRemover();
	}

}
