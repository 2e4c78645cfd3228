/*
 * Builds a note from a model chosen by a strategy, which names the model note, edits the copied
 * header and supplies the items. The calls run in a fixed order: getModeloNota, then
 * visitModeloNota once the base fields are cleared, then the header insert, and getItensNota only
 * after that insert succeeds. confirmarNota is a separate static step that runs CACHelper
 * confirmation on an existing note.
 */
package br.com.meldaria.timimob.model.utils.nota;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class NotaFiscalHelper {
	
	private BigDecimal nuNota;
	
	public BigDecimal gerarNotaPorModelo(final GeraNotaStrategy gerarNotaStrategy) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		BigDecimal nuNotaModelo = gerarNotaStrategy.getModeloNota();
		
		PersistentLocalEntity modeloNotaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaModelo);
		
		DynamicVO modeloCabVO = (DynamicVO) modeloNotaEntity.getValueObject();
		modeloCabVO.setProperty("DHTIPOPER",   null);
        modeloCabVO.setProperty("DHTIPVENDA",  null);
        // DTMOV is cleared here as well. TIMNUNOTAMOD is set before the strategy runs, so
        // visitModeloNota can override any of these fields.
        modeloCabVO.setProperty("DTMOV",       null);
        modeloCabVO.setProperty("HRMOV",       null);
        modeloCabVO.setProperty("NUNOTA",      null);
        modeloCabVO.setProperty("TIMNUNOTAMOD", nuNotaModelo);

        gerarNotaStrategy.visitModeloNota(modeloCabVO);
        
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
        PrePersistEntityState cabPreState = PrePersistEntityState.build(dwfFacade, "CabecalhoNota", modeloCabVO, null, modeloNotaEntity);

        CACHelper cacHelper = new CACHelper();
        BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(auth, cabPreState);
        DynamicVO newCabVO = bRegrasCab.getState().getNewVO();
        // A null new VO stops with TIM_E01404 before any items are requested from the strategy.
        if (newCabVO == null) {
        	throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01404", new Exception("Erro interno: não foi possível incluir a nota."));
        } 
        nuNota = newCabVO.asBigDecimal("NUNOTA"); 
        
        Collection<DynamicVO> itensNota = gerarNotaStrategy.getItensNota();
        
        Collection<PrePersistEntityState> itensNotaPPS = new ArrayList<PrePersistEntityState>();
       
        for (DynamicVO itemVO : itensNota) {
        	// Each item state is built against the model header entity. NUNOTA is not set on the
        	// items here; the new number is passed to incluirAlterarItem.
        	PrePersistEntityState itePreState = PrePersistEntityState.build(dwfFacade, "ItemNota", itemVO, null, modeloNotaEntity);
        	itensNotaPPS.add(itePreState);
        }
        
        cacHelper.incluirAlterarItem(nuNota, auth, itensNotaPPS, true);
        
		return nuNota;
	}
	
	/**
	 * Static and independent of gerarNotaPorModelo; it takes the number of a note that already
	 * exists.
	 */
	public static void confirmarNota(final BigDecimal nuNota) throws Exception {
		CACHelper cacHelper = new CACHelper();
		cacHelper.processarConfirmacao(nuNota);
	}
}
