/*
 * Guards inserts, updates and deletes of contract readjustment rows by wrapping the row in a
 * ReajusteContratoBO and calling its matching permission method before the write. Each handler
 * builds a fresh business object from the event's value object, so nothing is kept between events.
 * The update handler also passes the changed-field set, so that check can depend on which fields
 * this update touches.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.aluguel.reajuste.ReajusteContratoBO;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;

public class TimReajusteLocContratoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ReajusteContratoBO reajusteCtBO = new ReajusteContratoBO(vo);
		reajusteCtBO.permiteInserir();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ReajusteContratoBO reajusteCtBO = new ReajusteContratoBO(vo);
		reajusteCtBO.permiteAlterar(ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields()));
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ReajusteContratoBO reajusteContratoBO = new ReajusteContratoBO(vo);
		reajusteContratoBO.permiteRemover();
	}
}
