/*
 * Computes a lot's value from its price per metre and area on the wrapped lot record.
 */
package br.com.meldaria.timloteamento.model.bo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class LoteBO {

	private DynamicVO vo;

	public LoteBO(DynamicVO loteVO) {
		vo = loteVO;
	}

	public void calcVlrLote() throws Exception {
		BigDecimal vlrMetro = vo.asBigDecimalOrZero("LTEPRECODOMETRO");
		BigDecimal area = vo.asBigDecimalOrZero("LTEAREA");
		// Missing fields count as zero; e.g. 150.50 per metre times 300 gives 45150.00, rounded to
		// two places.
		vo.setProperty("LTEVLRLOTE", BigDecimalUtil.getRounded(vlrMetro.multiply(area), 2));
	}

	public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
	}
}
