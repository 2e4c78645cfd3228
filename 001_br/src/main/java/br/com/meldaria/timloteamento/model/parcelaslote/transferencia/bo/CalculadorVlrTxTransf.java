/*
 * Computes a transfer fee from a closing value, a sale date and index data. calcular counts the
 * months since the sale, asks the index provider for that many indices and compounds them. It then
 * multiplies the closing value by one plus that accumulated rate and by a percentage read from the
 * mge.timlte parameters.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.transferencia.bo;

import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.Periodo;
import br.com.meldaria.timimob.model.utils.indice.AcumuladorIndices2;
import br.com.meldaria.timimob.model.utils.indice.IIndiceProvider;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class CalculadorVlrTxTransf {
	
	
	private IIndiceProvider indiceProvider;
	
	private BigDecimal vlrFechamento;
	private Timestamp dtVenda;
	
	
	private BigDecimal qtdMeses;
	private BigDecimal indicesAcm;
	private BigDecimal txTransf;
	private BigDecimal txTransfPerc;
	
	
	
	public CalculadorVlrTxTransf( 
			IIndiceProvider indiceProvider, BigDecimal vlrFechamento, Timestamp dtVenda 
			) throws Exception {
		
		this.indiceProvider = indiceProvider;
		this.vlrFechamento = vlrFechamento;
		this.dtVenda = dtVenda;
		
		MGEParameters params = new MGEParameters( "mge.timlte");
		// The parameter holds a percentage, so a value of 2 becomes a rate of 0.02.
		txTransfPerc = BigDecimalUtil.divide( 
				params.requiredAsBigDecimal( "br.com.meldaria.timloteamento.parametro.timtxtrns" ), 
				new BigDecimal("100"), 64);
		
	}
	
	
	
	public void calcular() throws Exception {
		calcQtdMeses();
		calcIndicesAcm();		
		
		// Example: an accumulated index of 0.10, a closing value of 100000 and a rate of 0.02 give
		// 1.10 × 100000 × 0.02 = 2200.
		txTransf = indicesAcm.add( BigDecimal.ONE )
								.multiply(vlrFechamento)
								.multiply( txTransfPerc );
		
	}
	
	
	/**
	 * Returns null until calcular has run.
	 */
	public BigDecimal getVlrTxTransf() {
		return txTransf;
	}
	
	
	/**
	 * Must run before calcIndicesAcm, which reads qtdMeses. The period ends today with its time
	 * cleared.
	 */
	private void calcQtdMeses() {
		Periodo per = new Periodo();
		per.setDataInicial( dtVenda );
		per.setDataFinal( TimeUtils.clearTime( TimeUtils.getNow() ) );
		qtdMeses = new BigDecimal(per.getDifferenceInMonths());
	}
	

	private void calcIndicesAcm() throws Exception {
		Collection<BigDecimal> indices = indiceProvider.buscarIndices( qtdMeses );
		
		AcumuladorIndices2 acm = new AcumuladorIndices2(indices);
		
		indicesAcm = acm.getAcumuladoComposto();
		
	}

}
