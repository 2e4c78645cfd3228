/*
 * Computes late-payment charge indices over a daily period. The fine is a flat percentage, and
 * interest is simple and prorated on a 30-day month. Monetary correction compounds the date-keyed
 * rates through AcumuladorIndicesProRataDie. getIndicesTot combines all three multiplicatively.
 * Correction and interest are computed on first request and cached, so later changes to the rate
 * map are not reflected.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.timimob.model.indices.AcumuladorIndicesProRataDie;
import br.com.meldaria.timimob.model.utils.data.PeriodoDiario;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

public class Encargos {

	private BigDecimal txJuros;
	private BigDecimal txMulta;
	private Map<Timestamp, BigDecimal> txCorrecao;
	
	private BigDecimal vlrJuros;
	private BigDecimal vlrMulta;
	private BigDecimal vlrCorrecao;
	
	private PeriodoDiario periodo;
	
	private BigDecimal txCorrTot;
	private BigDecimal indiceJurosTot;
	

	public Encargos(PeriodoDiario periodo, BigDecimal txJuros, BigDecimal  txMulta,  Map<Timestamp, BigDecimal> txCorrecao) {
			
		this.periodo = periodo;
		
		this.txJuros = txJuros;
		this.txMulta = txMulta;
		this.txCorrecao = txCorrecao;
			
	}

	public BigDecimal getTxJuros() {
		return txJuros;
	}

	/**
	 * Converts the fine percentage to a fraction; for example, 2.00 becomes 0.02.
	 */
	public BigDecimal getIndiceMultaTot() {
		return BigDecimalUtil.divide(txMulta, new BigDecimal("100"), 64);
	}

	public BigDecimal getIndiceCorrMonetTot() {
		if(this.txCorrTot == null){
			AcumuladorIndicesProRataDie acc = new AcumuladorIndicesProRataDie(this.periodo, this.txCorrecao);
			txCorrTot = acc.getAcumuladoComposto();

		}
		return this.txCorrTot;
	}	

	public BigDecimal getIndiceJurosTot() {
		
		if(this.indiceJurosTot == null){
			BigDecimal qtdDiasAtraso = new BigDecimal(periodo.getDifDias());
			// The formula is days / 30 × rate / 100. For example, 31 days at 1.00% gives 31/30 × 1
			// / 100 ≈ 0.010333. The plain divide by 100 cannot fail, because dividing by 100
			// always terminates.
			this.indiceJurosTot = BigDecimalUtil.divide(qtdDiasAtraso, new BigDecimal("30"), 64).multiply(getTxJuros()).divide( new BigDecimal("100"));
		}
		return this.indiceJurosTot;
	}

	public BigDecimal getIndicesTot() {

		// The result is (1+fine)(1+interest)(1+correction) − 1. For example, a fine of 0.02,
		// interest of 0.01 and correction of 0 give 1.02 × 1.01 − 1 = 0.0302.
		return BigDecimal.ONE.add(getIndiceMultaTot()).multiply(BigDecimal.ONE.add(getIndiceJurosTot())).multiply(BigDecimal.ONE.add(getIndiceCorrMonetTot())).subtract(BigDecimal.ONE);
	}

	@Override
	public String toString(){
		return    "{ %Juros : "+getIndiceJurosTot()+", %Multa : "+getIndiceMultaTot()+", %Corr. Monet. : "+getIndiceCorrMonetTot()+", %Total: "+getIndicesTot()+"}";
	}
	public BigDecimal getVlrJuros() {
		return vlrJuros;
	}

	public BigDecimal getVlrMulta() {
		return vlrMulta;
	}

	public BigDecimal getVlrCorrecao() {
		return vlrCorrecao;
	}



}
