/*
 * Keeps a flag field on a TimImovel in step with its links to TimInfraestrutura rows. After a link
 * is inserted, the TimImovel field named by the infraestrutura's IFECARACTERISTICA is set to "S";
 * after a delete it is set to "N". The TimImovel is then persisted.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.PersistenceEventUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

/**
 * Trigger para as características de um objeto
 */
public class TimCaracterizacaoObjetoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		atualizaCaracteristicaImovel(vo, true);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// Delete builds its VO from the event through PersistenceEventUtils.buildVO, while insert
		// takes the event's VO directly.
		DynamicVO vo = PersistenceEventUtils.buildVO(event);
		atualizaCaracteristicaImovel(vo, false);
	}
	
	/*
	 * MARCA OU DESMARCA NO IMOVEL A CARACTERISTICA LIGADA A INFRAESTRUTURA.
	 */
	private void atualizaCaracteristicaImovel(DynamicVO vo, boolean inserindo) throws Exception{
		// Links without IEOIMOVEL are ignored, as is an infraestrutura whose IFECARACTERISTICA is
		// null.
		if(vo.getProperty("IEOIMOVEL") != null){
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			
			// Localiza a caracteristica
			WrapperVO infraVO = dwf.findByPK("TimInfraestrutura", vo.asBigDecimal("IEOINFRAESTRUTURA"));
			
			String campo = infraVO.asString("IFECARACTERISTICA");
			
			if(campo != null){
				WrapperVO imovelVO = dwf.findByPK("TimImovel", vo.asBigDecimal("IEOIMOVEL"));
				// The column written is whatever name IFECARACTERISTICA holds; the value depends
				// only on whether the call came from afterInsert or afterDelete.
				imovelVO.setProperty(campo, inserindo ? "S" : "N");
				imovelVO.persist();
			}
		}
	}
}
