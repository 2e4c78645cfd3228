/*
 * Computes an instalment value for a refinanced amount. It picks once, at construction, between
 * the Price formula with interest and the standard formula without it, and each call then supplies
 * the instalment count.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo;

import br.com.meldaria.timimob.model.utils.formacalc.FormaCalculoPadrao;
import br.com.meldaria.timimob.model.utils.formacalc.FormaCalculoPrice;
import br.com.meldaria.timimob.model.utils.formacalc.IFormaCalculo;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.IDefineTipoTabela;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.TipoTabela;

import java.math.BigDecimal;

public class CalcParcelaDefault implements ICalcParcela {

	private boolean ehPrice;
	private BigDecimal vlrRefinanc;
	private BigDecimal txJuro;

	public CalcParcelaDefault(IDefineTipoTabela defineTipoTabela, BigDecimal vlrRefinanc, BigDecimal txJuro) {
		super();
		this.ehPrice = TipoTabela.PRICE.equals(defineTipoTabela.getTipoTabela());
		this.vlrRefinanc = vlrRefinanc;
		this.txJuro = txJuro;
	}

	@Override
	public BigDecimal calcVlrParcela(BigDecimal qtdParcelas) throws Exception {

		IFormaCalculo formaCalculo = null;

		if (ehPrice) {
			// Price takes the count as an int, so a fractional count such as 12.7 is truncated to
			// 12; the standard branch gets the BigDecimal as is and ignores txJuro.
			formaCalculo = new FormaCalculoPrice(vlrRefinanc, qtdParcelas.intValue(), txJuro);

		} else {
			formaCalculo = new FormaCalculoPadrao(vlrRefinanc, qtdParcelas);
		}

		return formaCalculo.getVlrParcela();
	}

}
