/*
 * Discounts a future instalment back to the renegotiation base date by dividing it by compound
 * interest over the elapsed time, either pro rata by days or by whole months.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo;

import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.Periodo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DescaptalizadorPrice {

	private Timestamp dtBaseReneg;
	private BigDecimal txJuro;
	/**
	 * Pro rata stays on unless carregarConfig or setProRata changes it.
	 */
	private boolean proRata = true;

	public DescaptalizadorPrice(Timestamp dtBaseReneg, BigDecimal txJuro) throws Exception {
		this.dtBaseReneg = TimeUtils.clearTime(dtBaseReneg);
		// The rate is kept as 1 + rate, so a rate of 0.01 is stored as 1.01 and serves directly as
		// the compound factor.
		this.txJuro = txJuro.add(BigDecimal.ONE);

	}

	public void carregarConfig() throws Exception {
		this.proRata =MGEParameters.requiredAsBoolean("mge.timlte","br.com.meldaria.timloteamento.parametro.timretprata");
	}

	/**
	 * @param proRata the proRata to set
	 */
	public void setProRata(boolean proRata) {
		this.proRata = proRata;
	}

	public BigDecimal descaptalizar(Timestamp dtVencOrig, BigDecimal vlrDesdob) {
		Periodo per = new Periodo(dtBaseReneg, dtVencOrig);

		if (proRata) {
			if (per.getDifferenceInDays() <= 0) {
				return vlrDesdob;
			}
			// Days become fractional 30-day months: factor 1.01 over 60 days gives 1.01^2 =
			// 1.0201, turning 1020.10 into 1000. The power is computed in double.
			return BigDecimalUtil .divide(BigDecimal.ONE,BigDecimal.valueOf(Math.pow(txJuro.doubleValue(), per.getDifferenceInDays() / 30D)), 64).multiply(vlrDesdob);
		} else {
			if (per.getDifferenceInMonths() <= 0) {
				return vlrDesdob;
			}
			return BigDecimalUtil.divide(BigDecimal.ONE, txJuro.pow(per.getDifferenceInMonths()), 64).multiply(vlrDesdob);
		}

	}

}
