/*
 * On insert and on update, rejects a row whose CILRECEBEDE value equals its CILREPASSAPARA value.
 * After a successful insert it passes the row to ParcelaContaHelper, whose gerarParcelas does the
 * generation.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.ParcelaContaHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TimContaControladaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	private static final String RECEBE = "CILRECEBEDE";
	private static final String REPASSA = "CILREPASSAPARA";
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		regraRecebeRepassa(vo);
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		gerarParcelas(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		regraRecebeRepassa(vo);
	}

	/**
	 * Valida que as 2 informações não podem ser iguais
	 * @param vo
	 * @throws Exception
	 */
	private void regraRecebeRepassa(DynamicVO vo) throws Exception {
		// The two values are compared as strings with equals, so for example "10" and "10" are
		// rejected while "10" and "12" pass.
		if (vo.asString(RECEBE).equals(vo.asString(REPASSA)))
			throw SKError.registry(TSLevel.ERROR, "TIM_E01361",
					new MGEModelException("O valor do campo \"Recebe de:\" não pode ser igual valor do campo \"Repassa para:\"."));
	}

	/**
	 * Criar processo para gerar parcelas
	 * @param vo
	 * @throws Exception
	 */
	private void gerarParcelas(DynamicVO vo) throws Exception {
	    // A new facade is created on each call and handed to the helper together with the inserted
	    // VO; this runs in afterInsert, so the row is already stored.
	    EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
	    ParcelaContaHelper parcelaHelper = new ParcelaContaHelper(dwfFacade,vo);
	    parcelaHelper.gerarParcelas();
	      
    }

}
