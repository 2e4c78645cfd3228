/*
 * Fills in the money values of a closing item before it is inserted or updated, using prices
 * stored on the parent closing that FEIFECHAMENTO points to. Energy, water and gas values are the
 * price times the item's own consumption. IPTU and insurance values are the price times the built
 * area of the property linked to the item's rental contract. A value is computed only while the
 * item's field is still null, so values typed in by a user are kept, and on update a stored value
 * is not recalculated.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class TimFechamentoItensListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		calculaValores(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		calculaValores(event);
		event.getModifingFields().setReavaliate(true);
	}
	
	/**
	 * Both hooks call this method, and it changes the event's VO in place. The parent closing must
	 * exist, because fechamentoVO is read without a null check.
	 */
	public void calculaValores(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		DynamicVO fechamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TimFechamento", newVO.asBigDecimal("FEIFECHAMENTO"));
		
		//Valores de consumo aferidos pelo fechamento
		BigDecimal precoEnergia = fechamentoVO.asBigDecimal("FECPRECOENERGIA");
		// All three conditions must hold: an empty value, a price on the closing and a consumption
		// on the item. For example, a price of 0.75 and a consumption of 120 give 90.00 after
		// rounding to two decimal places.
		if(newVO.asBigDecimal("FEIVLRENERGIA") == null && precoEnergia != null && newVO.asBigDecimal("FEICONSUMOENERGIA") != null){
			newVO.setProperty("FEIVLRENERGIA", BigDecimalUtil.getRounded(precoEnergia.multiply(newVO.asBigDecimal("FEICONSUMOENERGIA")), 2));
		}
		
		BigDecimal precoAgua = fechamentoVO.asBigDecimal("FECPRECOAGUA");
		if(newVO.asBigDecimal("FEIVLRAGUA") == null && precoAgua != null &&  newVO.asBigDecimal("FEICONSUMOAGUA") != null){
			newVO.setProperty("FEIVLRAGUA", BigDecimalUtil.getRounded(precoAgua.multiply(newVO.asBigDecimal("FEICONSUMOAGUA")), 2));
		}

		BigDecimal precoGas = fechamentoVO.asBigDecimal("FECPRECOGAS");
		if(newVO.asBigDecimal("FEIVLRGAS") == null && precoGas != null &&  newVO.asBigDecimal("FEICONSUMOGAS") != null){
			newVO.setProperty("FEIVLRGAS", BigDecimalUtil.getRounded(precoGas.multiply(newVO.asBigDecimal("FEICONSUMOGAS")), 2));
		}
		
		BigDecimal precoIPTU = fechamentoVO.asBigDecimal("FECPRECOIPTU");
		if(newVO.asBigDecimal("FEIVLRIPTU") == null && precoIPTU != null){
			// A subquery finds the property by mapping the contract code FEICONTRATOLOC to
			// LOCIMOVEL in TIMLOC. If several rows come back, only the first is used.
			FinderWrapper finder = new FinderWrapper("TimImovel", " this.IMVCODIGO  = (SELECT LOCIMOVEL FROM TIMLOC WHERE LOCCODIGO = ? ) ", newVO.asBigDecimal("FEICONTRATOLOC"));
			Collection<DynamicVO> imovelColl = dwfFacade.findByDynamicFinderAsVO(finder);
			if(!imovelColl.isEmpty()){
				DynamicVO imovelVO = imovelColl.iterator().next();
				BigDecimal areaConstruida = imovelVO.asBigDecimal("IMVIFEAREACONSTRUIDA");
				// With no property or no built area, the IPTU value stays null. For example, a
				// price of 1.5 and an area of 80.2 give 120.30.
				if(areaConstruida != null){
					newVO.setProperty("FEIVLRIPTU", BigDecimalUtil.getRounded(precoIPTU.multiply(areaConstruida), 2));
				}
			}
		}

		BigDecimal precoSeg = fechamentoVO.asBigDecimal("FECPRECOSEGURO");
		if(newVO.asBigDecimal("FEIVLRSEG") == null && precoSeg != null){
			// The same property lookup runs again on its own here, so insurance is computed even
			// when IPTU was already filled.
			FinderWrapper finder = new FinderWrapper("TimImovel", " this.IMVCODIGO  = (SELECT LOCIMOVEL FROM TIMLOC WHERE LOCCODIGO = ? ) ", newVO.asBigDecimal("FEICONTRATOLOC"));
			Collection<DynamicVO> imovelColl = dwfFacade.findByDynamicFinderAsVO(finder);
			if(!imovelColl.isEmpty()){
				DynamicVO imovelVO = imovelColl.iterator().next();
				BigDecimal areaConstruida = imovelVO.asBigDecimal("IMVIFEAREACONSTRUIDA");
				if(areaConstruida != null){
					newVO.setProperty("FEIVLRSEG", BigDecimalUtil.getRounded(precoSeg.multiply(areaConstruida), 2));
				}
			}
		}
	}

}
