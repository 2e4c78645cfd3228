/*
 * Blocks deletion of an infrastructure record that is linked to a standard characteristic. Before
 * the delete it builds the record's VO, and if IFECARACTERISTICA holds any value it registers
 * error TIM_E00989 and throws it, which aborts the delete. Records whose IFECARACTERISTICA is null
 * are deleted normally.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.PersistenceEventUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TimInfraestruturaListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = PersistenceEventUtils.buildVO(event);

		if (vo.getProperty("IFECARACTERISTICA") != null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00989",
					new MGEModelException("Não é possível exluir uma infraestrutura vinculada a uma característica padrão."));
		}
	}
}
