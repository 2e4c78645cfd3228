/*
 * Prorates monthly rent by days for a rescission. Callers set the rent, the dates and the
 * proration mode, then call either calcularProporcional, which measures from the last
 * installment's period end, or calcularProporcionalSemParcelasAnteriores, which measures from the
 * validity start. Both fill the period bounds and the prorated and month day counts, then calcular
 * divides the rent by the month length and multiplies it by the prorated days. The results are
 * read through the getters afterwards.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao.movimentos;

import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.Calendar;

public class CalculoAluguelParcial {

	private BigDecimal valorAluguel;
	private Timestamp dtRescisao;
	private Timestamp dtIni;
	private Timestamp dtFin;
	private Timestamp dtIniVigencia;
	private String tipoDiasProporcionais;
	private boolean receber;
	private BigDecimal valor;
	private Timestamp dtIniPer;
	private Timestamp dtFinPer;
	private int qtdDiasProp;
	private int qtdDiasMes;

	public void calcularProporcional() throws Exception {

		// Truncating to the day makes the comparisons and day differences ignore time of day.
		dtRescisao = TimTimeUtils.truncDay(dtRescisao);
		dtIni = TimTimeUtils.truncDay(dtIni);
		dtFin = TimTimeUtils.truncDay(dtFin);

		// True when the installment period ends on or before the rescission, meaning days after it
		// are still owed.
		receber = dtFin.compareTo(dtRescisao) <= 0;

		if (dtRescisao.compareTo(dtFin) == 0) {
			dtIniPer = dtRescisao;
			dtFinPer = dtRescisao;
		} else {
			// The period starts the day after the earlier of the two dates and ends on the later
			// one. Example: rescission 17/02 and period end 20/02 give 18/02 to 20/02, three days
			// counting both ends.
			dtIniPer = dtRescisao.compareTo(dtFin) < 0 ? TimTimeUtils.addDays(dtRescisao, 1) : TimTimeUtils.addDays(dtFin, 1);
			dtFinPer = dtRescisao.compareTo(dtFin) < 0 ? dtFin : dtRescisao;
		}

		// A rescission on the period end itself yields zero days, and calcular then returns zero.
		qtdDiasProp = dtRescisao.compareTo(dtFin) == 0 ? 0 : (Math.abs(TimTimeUtils.getDifferenceInDays(dtFinPer, dtIniPer)) + 1);

		// An empty mode uses the length of the period's starting month, so 28 days for February
		// 2019. A mode left unset is null, which fails this check and falls to the last branch of
		// defineQtdDiasProporcionalizar with the same result.
		qtdDiasMes = "".equals(tipoDiasProporcionais) ? TimeUtils.getMaximum(dtIniPer, Calendar.DAY_OF_MONTH) : defineQtdDiasProporcionalizar();

		calcular();
	}
	
	public void calcularProporcionalSemParcelasAnteriores() throws Exception {
		
		// The period runs from the start of validity to the rescission. In empty mode the month
		// length comes from the rescission month, unlike calcularProporcional.
		dtFinPer = TimTimeUtils.truncDay(dtRescisao);
		dtIniPer = TimTimeUtils.truncDay(dtIniVigencia);

		qtdDiasProp = Math.abs(TimTimeUtils.getDifferenceInDays(dtFinPer, dtIniPer))+1;

		qtdDiasMes = "".equals(tipoDiasProporcionais) ? TimeUtils.getMaximum(dtFinPer, Calendar.DAY_OF_MONTH) : defineQtdDiasProporcionalizar();

		calcular();
	}
	
	private void calcular() throws Exception {
		valor = BigDecimal.ZERO;
		
		if (qtdDiasProp > 0)
			valor = valorAluguel.divide(BigDecimal.valueOf(qtdDiasMes), MathContext.DECIMAL128).multiply(BigDecimal.valueOf(qtdDiasProp), MathContext.DECIMAL128);

		valor = NumberUtil.round(valor);
		
		// Any result of 0.01 or less in absolute value is zeroed.
		if (valor.abs().compareTo(new BigDecimal("0.01")) <= 0)
			valor = BigDecimal.ZERO;
	}

	/**
	 * TD uses a fixed 30 days, DF the length of the period's end month, and any other code the
	 * length of its start month. The result is also stored in qtdDiasMes.
	 */
	private int defineQtdDiasProporcionalizar() {
		if ("TD".equals(tipoDiasProporcionais)) {
			qtdDiasMes = 30;
		} else if ("DF".equals(tipoDiasProporcionais)) {
			qtdDiasMes = TimeUtils.getMaximum(dtFinPer, Calendar.DAY_OF_MONTH);
		} else {
			qtdDiasMes = TimeUtils.getMaximum(dtIniPer, Calendar.DAY_OF_MONTH);
		}
		return qtdDiasMes;
	}

	public boolean isReceber() {
		return receber;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public Timestamp getDtIniPer() {
		return dtIniPer;
	}

	public Timestamp getDtFinPer() {
		return dtFinPer;
	}

	public int getQtdDiasProp() {
		return qtdDiasProp;
	}

	public int getQtdDiasMes() {
		return qtdDiasMes;
	}

	public void setValorAluguel(BigDecimal valorAluguel) {
		this.valorAluguel = valorAluguel;
	}

	public void setDtRescisao(Timestamp dtRescisao) {
		this.dtRescisao = dtRescisao;
	}

	public void setDtIni(Timestamp dtIni) {
		this.dtIni = dtIni;
	}

	public void setDtFin(Timestamp dtFin) {
		this.dtFin = dtFin;
	}
	
	public void setDtIniVigencia(Timestamp dtIniVigencia) {
		this.dtIniVigencia = dtIniVigencia;
	}

	/**
	 * Null becomes an empty string; a non-String value makes the cast throw ClassCastException.
	 */
	public void setTipoDiasProporcionais(Object tipoDiasProporcionais) {
		this.tipoDiasProporcionais = "";
		if (tipoDiasProporcionais != null)
			this.tipoDiasProporcionais = (String) tipoDiasProporcionais;
	}

}
