// Stand-in for the ERP host's typed value object of the Financeiro entity (not the real product): a view of a
// TGFFIN row through DynamicVO.wrapInterface, getXXX() reading field XXX.
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface FinanceiroVO extends DynamicVO {
	BigDecimal getNUFIN();

	BigDecimal getNUBCO();

	BigDecimal getNUDEV();

	BigDecimal getNURENEG();
}
