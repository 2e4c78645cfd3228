/*
 * Builds financial records for a contract from a template record whose key comes from a system
 * parameter. The template is layered with the contract-wide fields of FinBaseConfig and marked
 * non-provisional with a fixed origin.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.rescisao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class FinRestituicaoConfig {

	private DynamicVO finModVO;

	public FinRestituicaoConfig(DynamicVO contratoVO) throws Exception {
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
		MGEParameters parameters = new MGEParameters("mge.timlte");
		BigDecimal nuFinMod = parameters.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timparcdvresci");

		this.finModVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFinMod });
		FinBaseConfig finBaseConfig = new FinBaseConfig(contratoVO, this.finModVO);
		this.finModVO = finBaseConfig.buildFin();

		this.finModVO.setProperty("PROVISAO", "N");
		this.finModVO.setProperty("TIMORIGEM", "DR");
	}

	public DynamicVO buildFin() {
		// Both dates take the time of this call, so each built record carries its own timestamp
		// while the held template keeps the last one.
		this.finModVO.setProperty("DTNEG", TimeUtils.getNow());
		this.finModVO.setProperty("DTENTSAI", TimeUtils.getNow());
		return this.finModVO.buildClone();
	}
}
