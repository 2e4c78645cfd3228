/*
 * Console driver that runs CalculadorMultaRescisao on fixed dates, rent and months and prints the
 * penalty. It then splits the penalty using percMultaProprietario and prints both parts.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao.movimentos;

import br.com.meldaria.timimob.model.utils.NumberUtil;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;

public class CalculadorMultaRescisaoTest {

	public static void main(String[] args) throws Exception {		
		Timestamp dtRescisao = TimeUtils.buildTimestamp("29/04/2019");
		Timestamp dtInicioVigencia = TimeUtils.buildTimestamp("20/08/2017");
		Timestamp dtTerminoVigencia = TimeUtils.buildTimestamp("19/08/2018");
		
		BigDecimal valorAluguelBruto = new BigDecimal("1000.7");
		
		BigDecimal qtdMesesMultar = new BigDecimal("4");
		
		CalculadorMultaRescisao calcMulta = new CalculadorMultaRescisao();
		calcMulta.setDtRescisao(dtRescisao);
		calcMulta.setDtTerminoVigencia(dtTerminoVigencia);
		calcMulta.setValorAluguelAtualizado(valorAluguelBruto);
		calcMulta.setQtdMesesMultar(qtdMesesMultar);
		calcMulta.setDtInicioVigencia(dtInicioVigencia);
		
		BigDecimal valorMulta = calcMulta.calcularValorMulta();
		System.out.println(valorMulta);
		
		// The split runs only when the penalty is above one cent.
		if (valorMulta.doubleValue() > 0.01) {
			BigDecimal vlr = BigDecimal.valueOf(0L);
			// The percentage is hard-coded to 0, so 0/100 = 0 and the branch below is skipped.
			BigDecimal percMultaProprietario = vlr.divide(BigDecimal.valueOf(100L), MathContext.DECIMAL64);
			BigDecimal vlrPercMultaPropriet = BigDecimal.ZERO;
			if (percMultaProprietario.doubleValue() > 0.00) {
				// Example: with a 10 percent rate and a penalty of 500, this gives 500 − 50 = 450.
				vlrPercMultaPropriet = NumberUtil.round(valorMulta.subtract(valorMulta.multiply(percMultaProprietario,MathContext.DECIMAL128),MathContext.DECIMAL64));
				System.out.println(vlrPercMultaPropriet);
			}
			// With vlrPercMultaPropriet left at zero, the whole penalty is printed here; with the
			// 10 percent example it would be 50.
			BigDecimal vlrPercMultaAdm = valorMulta.subtract(vlrPercMultaPropriet,MathContext.DECIMAL64);
			System.out.println(vlrPercMultaAdm);
		}
	}
	
}
