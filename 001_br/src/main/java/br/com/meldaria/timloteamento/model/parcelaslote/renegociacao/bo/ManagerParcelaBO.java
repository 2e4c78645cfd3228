/*
 * Marks an instalment record as cancelled by a renegotiation, or restores it. Both methods only
 * set properties on the given record and leave saving to the caller.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class ManagerParcelaBO {

	private BigDecimal reneg;

	public ManagerParcelaBO(BigDecimal reneg) {
		this.reneg = reneg;
	}

	public void remover(DynamicVO parcelaVO) throws Exception {
		parcelaVO.setProperty("RECDESP", BigDecimal.ZERO);
		parcelaVO.setProperty("TIMRENEGCANCLOTE", this.reneg);
	}

	public void voltarAntiga(DynamicVO parcelaVO) throws Exception {
		parcelaVO.setProperty("RECDESP", BigDecimal.ONE);
		parcelaVO.setProperty("TIMRENEGCANCLOTE", null);
	}
}
