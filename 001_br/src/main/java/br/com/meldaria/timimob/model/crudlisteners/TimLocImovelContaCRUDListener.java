/*
 * Stops an update from changing the contract column of a property account record. Before each
 * update it loads the stored row and compares its contract value with the incoming one. When they
 * differ, it throws a registered error that sends the user to the property screen's fees tab.
 */
package br.com.meldaria.timimob.model.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import java.util.Objects;

public class TimLocImovelContaCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {

		String newContrato = vo.asString("CIMCONTRATO");
		// The stored row is looked up by a two-part key, CIMIMOVEL then CIMCODIGO, and this order
		// must match the entity's primary key.
		DynamicVO oldVO = (DynamicVO) EntityFacadeFactoryW.newEntityFacade().findEntityByPrimaryKeyAsVO("TimImovelConta", new Object[] {vo.asBigDecimal("CIMIMOVEL"), vo.asBigDecimal("CIMCODIGO") });
		String oldContrato = oldVO.asString("CIMCONTRATO");  
		// Objects.equals treats two nulls as equal, so clearing an already empty contract passes,
		// while changing null to a value or a value to null is rejected.
		if (!Objects.equals(newContrato, oldContrato)) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01575", new MGEModelException("Não é possível alterar o campo 'Contrato' através desta tela. Para alterá-lo acesse a tela 'Imóveis' aba 'Taxas'."));
		}

	}

}
