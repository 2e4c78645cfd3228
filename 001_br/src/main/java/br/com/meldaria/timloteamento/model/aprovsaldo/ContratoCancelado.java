/*
 * Represents a contract already rescinded, built from a rescission record. The total is
 * DLVVALOREMABERTO plus DLVVALORPAGO, the amount available to carry over is DLVVALORTOTAL, and the
 * other figures stay unset.
 */
package br.com.meldaria.timloteamento.model.aprovsaldo;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ContratoCancelado extends Contrato {
	public ContratoCancelado(BigDecimal nuContrato, DynamicVO rescisaoVO) {
		setNuContrato(nuContrato);
		setVlrTotal(BigDecimalUtil.getRounded(rescisaoVO.asBigDecimalOrZero("DLVVALOREMABERTO").add(rescisaoVO.asBigDecimalOrZero("DLVVALORPAGO")), 2));
		setVlrAproveitar(rescisaoVO.asBigDecimalOrZero("DLVVALORTOTAL"));
	}	
}
