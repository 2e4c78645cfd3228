/*
 * Business rules over a TimMFD record held as a DynamicVO: permiteAlterar refuses changes once the
 * record has a generated note number unless a session flag is set, and validarComposObg requires
 * the link field that matches the record's product code.
 */
package br.com.meldaria.timloteamento.model.mfd;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Map;

public class MFDBO {
	/**
	 * Same string as the JapeSession property read by permiteAlterar; setting it to true in the
	 * session lets changes through.
	 */
	public static final String cancelando = "br.com.meldaria.timloteamento.model.mfd.mfdbo.cancelando_bypass";
	private DynamicVO vo;

	public MFDBO(DynamicVO mfdVO) {
		this.vo = mfdVO;
	}

	/**
	 * Throws TIM_E01532 only when the bypass property is false or absent and the previous
	 * MFDNUNOTA value is non-null.
	 */
	public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.timloteamento.model.mfd.mfdbo.cancelando_bypass", false) && 
			modFields.getOldValue("MFDNUNOTA") != null) {
			throw (MGEModelException) SKError.registry(
				TSLevel.ERROR, 
				"TIM_E01532", 
				new MGEModelException("Não é permitido alterar uma MFD depois de gerada a nota."));
		}
	}

	/**
	 * Picks the mandatory link field by product code, e.g. "LT" requires MFDCONTRATOLTV, and
	 * raises TIM_E01533 with that field's label when the record has no value for it.
	 */
	public void validarComposObg() throws Exception {
		Map<String, String> fieldPorProduto = new HashMap<>();
		fieldPorProduto.put("CB", "MFDCORRESPBANC");
		fieldPorProduto.put("LT", "MFDCONTRATOLTV");
		fieldPorProduto.put("LO", "MFDCONTRATOLOC");
		fieldPorProduto.put("VI", "MFDCONTRATOCLA");
		fieldPorProduto.put("AD", "MFDCONTRATOADM");
		
		String fieldVinc = fieldPorProduto.get(this.vo.asString("MFDPRODUTO"));
		if (this.vo.getProperty(fieldVinc) == null) {
			EntityMetadata meta = new EntityMetadata("TimMFD");
			throw (MGEModelException)SKError.registry(
				TSLevel.ERROR, 
				"TIM_E01533", 
				new MGEModelException("É obrigatório informar o campo \"" + meta.getFieldLabel(fieldVinc) + "\"."));
		}
	}
}
