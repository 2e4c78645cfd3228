/*
 * Computes the early-termination penalty as the updated rent, times the share of the validity
 * period still left after the rescission, times the number of months to charge. Callers set every
 * field before calling calcularValorMulta; only qtdMesesIsentar has a default, zero, and any other
 * field left unset fails there.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao.movimentos;

import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;

public class CalculadorMultaRescisao {

	private Timestamp dtRescisao;
	private Timestamp dtTerminoVigencia;
	private BigDecimal vlrAluguelAtualizado;
	private BigDecimal qtdMesesMultar;
	/**
	 * Defaults to zero, so the exemption check passes whenever at least one month counts as used.
	 */
	private BigDecimal qtdMesesIsentar = BigDecimal.ZERO;
	private Timestamp dtInicioVigencia;

	public void setDtRescisao(Timestamp dtRescisao) {
		this.dtRescisao = dtRescisao;
	}

	public void setDtTerminoVigencia(Timestamp dtTerminoVigencia) {
		this.dtTerminoVigencia = dtTerminoVigencia;
	}

	public void setValorAluguelAtualizado(BigDecimal vlrAluguelAtualizado) {
		this.vlrAluguelAtualizado = vlrAluguelAtualizado;
	}

	public void setQtdMesesMultar(BigDecimal qtdMesesMultar) {
		this.qtdMesesMultar = qtdMesesMultar;
	}

	public void setQtdMesesIsentar(BigDecimal qtdMesesIsentar) {
		this.qtdMesesIsentar = qtdMesesIsentar;
	}
	
	public void setDtInicioVigencia(Timestamp dtInicioVigencia) {
		this.dtInicioVigencia = dtInicioVigencia;
	}

	public BigDecimal calcularValorMulta() throws Exception {

		MathContext mc = MathContext.DECIMAL128;
		BigDecimal valorMulta = BigDecimal.ZERO;
		BigDecimal percProporcionalMulta = BigDecimal.ZERO;
		// The +1 counts both the first and the last day of validity.
		BigDecimal qtdDiasVigencia = new BigDecimal(TimTimeUtils.getDifferenceInDays(dtTerminoVigencia, dtInicioVigencia) + 1);
		// The month of the rescission itself counts as used, hence the +1.
		BigDecimal qtdMesesUtilizados = new BigDecimal(TimTimeUtils.getDifferenceInMonths(dtRescisao, dtInicioVigencia) + 1);
		BigDecimal qtdDiasFaltantes = new BigDecimal(TimTimeUtils.getDifferenceInDays(dtTerminoVigencia, dtRescisao));
		
		// multa proporcional aos dias que faltam para o término da vigência
		if (qtdMesesUtilizados.compareTo(this.qtdMesesIsentar) > 0 && NumberUtil.maiorIgualZero(qtdDiasVigencia)) {
			percProporcionalMulta = qtdDiasFaltantes.divide(qtdDiasVigencia,mc);
			// Example: 100 days left of 365, rent 1000 and 3 months: 100/365 × 1000 × 3 ≈ 821.92
			// before rounding.
			valorMulta = vlrAluguelAtualizado.multiply(percProporcionalMulta,mc).multiply(qtdMesesMultar,mc);
		}

		valorMulta = NumberUtil.round(valorMulta);

		return valorMulta;

	}

}
