/*
 * Validates the ownership percentages of a subdivision's owners before insert and update.
 * validaCampoPercentual first rejects a percentage outside the range above 0 up to 100. It then
 * adds the percentages of every other owner of the same subdivision and rejects the save when the
 * total exceeds 100. A null percentage skips the range check and counts as zero in the sum.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class TimLoteamentoProprietarioListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO propVO = (DynamicVO) event.getVo();
		
		validaCampoPercentual(propVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO propVO = (DynamicVO) event.getVo();
		
		validaCampoPercentual(propVO);
	}
	
	private void validaCampoPercentual(DynamicVO propVO) throws Exception {
		BigDecimal vlrPercPosse = propVO.asBigDecimal("LTPPERCENTUAL");
		// valida se o percentual foi informado e se está dentro da regra do percentual
		// da posse
		if (vlrPercPosse != null && (BigDecimal.ZERO.compareTo(vlrPercPosse) >= 0 || new BigDecimal("100").compareTo(vlrPercPosse) < 0)) {
			EntityMetadata metadata = new EntityMetadata("TimLoteamentoProprietarios");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00890",
					new MGEModelException("Valor do campo "
							+ "\"" + metadata.getFieldLabel("LTPPERCENTUAL") + "\" se informado deve ser maior que 0% e menor ou igual a 100%."));
		}
		
		// valida se a soma dos percentuais de posse dos proprietários não ultrapassa
		// 100%
		BigDecimal somaPerc = propVO.asBigDecimalOrZero("LTPPERCENTUAL");
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		// Selects stored rows of the same subdivision whose owner differs from the one being
		// saved.
		FinderWrapper finder = new FinderWrapper("TimLoteamentoProprietarios", "this.LTPLOTEAMENTO = ? AND this.LTPPROPRIETARIO <> ? ", 
				new Object[] {propVO.asBigDecimal("LTPLOTEAMENTO"), propVO.asBigDecimal("LTPPROPRIETARIO")});
		Collection<DynamicVO> outrosProprietarios = dwfFacade.findByDynamicFinderAsVO(finder);
		for (DynamicVO outroProprietarioVO : outrosProprietarios) {
			somaPerc = somaPerc.add(outroProprietarioVO.asBigDecimalOrZero("LTPPERCENTUAL"));
		}
		
		// compareTo returns 1 only when the sum is strictly greater: owners at 40 and 35 plus a
		// new 30 give 105 and raise TIM_E01067, while a new 25 gives exactly 100 and passes.
		if (somaPerc.compareTo(new BigDecimal("100")) == 1) { // maior que 100%
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01067",
					new MGEModelException("A soma dos percentuais de posse dos proprietários ("
							+ somaPerc + "%) é maior do que 100%."));
		}
	}
}
