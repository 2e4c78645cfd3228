/*
 * Loads the template financial record for a transfer instalment. It reads a primary key from a
 * system parameter and fetches the matching "Financeiro" entity as a value object through an
 * entity facade created with each instance.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.transferencia;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ParcelaFactory {

	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

	public ParcelaFactory() {
	};

	public DynamicVO novaParcela() throws Exception {

		BigDecimal pk = (BigDecimal) MGECoreParameter.getParameter("mge.timlte",
				"br.com.meldaria.timloteamento.parametro.timfinmodtra");
		// A missing parameter stops here with a registered error, so the lookup never runs with a
		// null key.
		if (pk == null) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01179",
					new MGEModelException("O parametro \"timfinmodtra\" não foi configurado."));
		}

		// The found VO goes back to the caller as returned by the facade, with no fields set here.
		DynamicVO parcModVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", pk);

		return parcModVO;
	}

}
