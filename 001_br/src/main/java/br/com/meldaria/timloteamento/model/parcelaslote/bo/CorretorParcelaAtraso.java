/*
 * Computes late charges on an installment for the span from its reference due date to a new date.
 * corrigir builds periodo, then calls calcCorrMonet, calcJuro and calcMulta in that order. The
 * last two add the corrMonet left in the field by the first, so that order matters. Every call
 * overwrites periodo and the result fields, then copies the results into a new CorrecaoMora.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.bo;

import br.com.meldaria.timimob.model.utils.data.Periodo;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.indice.AcumuladorIndices2;
import br.com.meldaria.timimob.model.utils.indice.CalculoProRata;
import br.com.meldaria.timimob.model.utils.indice.IIndicePeriodoProvider;
import br.com.meldaria.timloteamento.model.parcelaslote.CorretorParcelaHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

public class CorretorParcelaAtraso {
    
    /**
     * Supplies index values for a date range.
     */
    private IIndicePeriodoProvider indiceDP;
    /**
     * Applied once as a factor, with no proration by days.
     */
    private BigDecimal txMulta;
    /**
     * Treated as a 30-day rate and prorated by day in calcJuro.
     */
    private BigDecimal txJuro;

    private BigDecimal corrMonet;


    private BigDecimal corrJuro;
    private BigDecimal corrMulta;

    private Periodo periodo;

    private boolean incidirCorrMonet = true;
    /**
     * When false, a negative accumulated index is clamped to zero.
     */
    private boolean aplicarDeflacao = true;
    
    public CorretorParcelaAtraso(IIndicePeriodoProvider dataProvider, BigDecimal txMulta, BigDecimal txJuro) {
	indiceDP = dataProvider;
	this.txMulta = txMulta;
	this.txJuro = txJuro;
    }

    public void setIncidirCorrMonet(boolean incidir) {
	this.incidirCorrMonet = incidir;
    }
    
    public void setAplicarDeflacao(boolean aplicar) {
	this.aplicarDeflacao = aplicar;
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    private void calcCorrMonet(ParcelaVO parcela) throws Exception {
	
	// Correction applies only after more than 30 days, so exactly 30 days gives zero.
	if(incidirCorrMonet && periodo.getDifferenceInDays() > 30) {
	    
	    Timestamp dtIniTrunc = periodo.getDataInicial();
	    Timestamp dtFimTrunc = periodo.getDataFinal();

	    // primeiro dia do mes de cada data
	    Timestamp dtIniTruncM = TimTimeUtils.set(dtIniTrunc, Calendar.DAY_OF_MONTH, 1);
	    Timestamp dtFimTruncM = TimTimeUtils.set(dtFimTrunc, Calendar.DAY_OF_MONTH, 1);
	    
	    // One minute before the first day of the final month, so the next query fetches the
	    // previous month's index.
	    Timestamp dtFimTruncMMi = TimTimeUtils.add(dtFimTruncM, Calendar.MINUTE, -1);
	    
	    // Full-month indices, from the first day of the start month up to the final date.
	    List<BigDecimal> indices = indiceDP.buscarIndices(dtIniTruncM, dtFimTrunc);
	    List<BigDecimal> indicesProp = indiceDP.buscarIndices(dtFimTruncMMi, dtFimTruncM);
	    
	    if(indicesProp.size() > 0 ) {

		BigDecimal indice = indicesProp.get(indicesProp.size() -1);
		
		// The previous month's last index is prorated using the final date's day of month; for
		// example, a final date on the 12th passes 12.
		CalculoProRata calcProRata = new CalculoProRata(dtFimTrunc, indice, TimTimeUtils.getAsBigDecimal(dtFimTrunc, Calendar.DAY_OF_MONTH));
		
		indices.add(calcProRata.getIndice());
	    }
    
	    AcumuladorIndices2 acmIndices = new AcumuladorIndices2(indices);
	    BigDecimal indiceIGPMAcum = acmIndices.getAcumuladoComposto();
	    
	    if(BigDecimal.ZERO.compareTo(indiceIGPMAcum) > 0 && !aplicarDeflacao) 
		indiceIGPMAcum = BigDecimal.ZERO;

	    BigDecimal vlrDesdob = parcela.getVlrDesdob();
	    // The accumulated index acts as a rate: 1000 × 0.05 gives a correction of 50.
	    corrMonet = vlrDesdob.multiply(indiceIGPMAcum);
	    
	} else {
	    corrMonet = BigDecimal.ZERO;
	}
    }

    private void calcJuro(ParcelaVO parcela) throws Exception {
	// Zero or negative days, meaning paid on or before the due date, produce no interest.
	if(periodo.getDifferenceInDays() > 0) {
	    // Daily rate is txJuro/30 at scale 64, times the days. For example, 0.01 over 45 days
	    // gives 0.015, and (1000 + 50) × 0.015 = 15.75.
	    BigDecimal juroPerc = BigDecimalUtil.divide(txJuro, BigDecimal.valueOf(30), 64).multiply(BigDecimal.valueOf(periodo.getDifferenceInDays()));
	    
	    BigDecimal vlrDesdob = parcela.getVlrDesdob();
	    corrJuro = vlrDesdob.add(corrMonet).multiply(juroPerc);
	} else {
	    corrJuro = BigDecimal.ZERO;
	}

    }

    private void calcMulta(ParcelaVO parcela) throws Exception {
	if(periodo.getDifferenceInDays() > 0) {

	    BigDecimal vlrDesdob = parcela.getVlrDesdob();
	    // For example, a txMulta of 0.02 on 1000 + 50 gives 21.00.
	    corrMulta = vlrDesdob.add(corrMonet).multiply(txMulta);
	} else {
	    corrMulta = BigDecimal.ZERO;
	}

    }
    
    
    public CorrecaoMora corrigir(ParcelaVO parcela,Timestamp dtVencNovo) throws Exception {
	
	// The start date comes from the helper rather than the raw due date. Both dates have their
	// time cleared, so the day difference counts whole days.
	Timestamp dtVencPorParametro = CorretorParcelaHelper.getParcDtVencPorParametro(parcela);
	
	this.periodo = new Periodo();
	this.periodo.setDataInicial(TimeUtils.clearTime(dtVencPorParametro));
	this.periodo.setDataFinal(TimeUtils.clearTime(dtVencNovo));
	
	calcCorrMonet(parcela);
	calcJuro(parcela);
	calcMulta(parcela);
	
	CorrecaoMora cor = new CorrecaoMora();
	cor.setCorrMonetaria(corrMonet);
	cor.setJuro(corrJuro);
	cor.setMulta(corrMulta);
	cor.setValorParcela(parcela.getVlrDesdob());
	// From the worked numbers: 1000 + 15.75 + 21.00 + 50 = 1086.75. No rounding is applied here.
	cor.setValorCorrigido(parcela.getVlrDesdob().add(cor.getJuro().add(cor.getMulta()).add(cor.getCorrMonetaria())));
	
	return cor;
    }

}
