/*
 * Runs every insert, update and delete of a former buyer record through
 * AntigoCompradorBO.podeAlterar. Each operation passes a trigger built for it: the new VO for
 * insert, the VO with the event's changed fields for update, or the VO being removed for delete.
 * An exception from the BO cancels the operation.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timloteamento.model.parcelaslote.transferencia.bo.AntigoCompradorBO;

public class TimAntigoCompradorListener extends PersistenceEventAdapter{
	private static final long serialVersionUID = 1L;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		ModifingFieldsTrigger modFields = ModifingFieldsTrigger.forInsert(vo);
		this.podeAlterar(vo, modFields);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFieldsTrigger modFields = ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields());
		this.podeAlterar(vo, modFields);
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFieldsTrigger modFields = ModifingFieldsTrigger.forDelete(vo);
		this.podeAlterar(vo, modFields);
	}
	
	/**
	 * Shared by all three events, so the permission rule lives only in the BO.
	 */
	private void podeAlterar(DynamicVO vo, ModifingFieldsTrigger modFields) throws Exception{
		AntigoCompradorBO antigoCompradorBO = new AntigoCompradorBO(vo);
		antigoCompradorBO.podeAlterar(modFields);
	}
}
