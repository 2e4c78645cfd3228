/*
 * Checks land-subdivision records before they are saved. An insert stamps LOTDATADECADASTRO with
 * the current date, time part cleared, and then runs LoteamentoBO's required-field check. An
 * update runs the same check and then permiteAlterar with the fields being changed, so either
 * check can reject the save by throwing.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timloteamento.model.bo.LoteamentoBO;

import com.meldaria.util.TimeUtils;

public class TimLoteamentoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Overwrites any registration date the caller supplied.
		vo.setProperty("LOTDATADECADASTRO",TimeUtils.clearTime(TimeUtils.getNow()));
		
		LoteamentoBO loteamBO = new LoteamentoBO(vo);
		loteamBO.validarCamposObrig();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		LoteamentoBO loteamBO = new LoteamentoBO(vo);
		loteamBO.validarCamposObrig();
		loteamBO.permiteAlterar(ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields()));
	}
	
}
