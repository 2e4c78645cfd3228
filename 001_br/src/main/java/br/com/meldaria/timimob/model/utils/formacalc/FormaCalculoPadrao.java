/*
 * Builds equal installments for a total. It validates the inputs, takes the per-installment value
 * from DistribuidorValorTodas, and then fills one ParcelaVO per installment holding that value
 * under "VALOR". Everything is computed in the constructor, so the getters only return stored
 * results.
 */
package br.com.meldaria.timimob.model.utils.formacalc;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FormaCalculoPadrao implements IFormaCalculo{
	private BigDecimal qtdParc;
	private BigDecimal vlrParc;
	private List<ParcelaVO> parcelas;
	
	/**
	 * Calculadora de forma de calculo padrão de parcelas
	 */
	public FormaCalculoPadrao(BigDecimal vlrTotal,BigDecimal qtdParc) throws Exception {
		this(vlrTotal,qtdParc,2);
	}
	
	/**
	 * The field qtdParc is the argument rounded to 0 decimals, but the check below and the
	 * distributor use the argument itself. Invalid input is registered with SKError under a code
	 * and rethrown as MGEModelException.
	 */
	public FormaCalculoPadrao(BigDecimal vlrTotal,BigDecimal qtdParc, int saidaScale) throws Exception {
		this.qtdParc = BigDecimalUtil.getRounded(qtdParc,0);
		if(qtdParc.intValue() < 1){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00014"
					, new MGEModelException("Quantidade de parcelas deve ser maior que 0."));
		}
		
		// Zero is rejected along with negatives.
		if(vlrTotal.compareTo(BigDecimal.ZERO) <= 0){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00015"
					, new MGEModelException("Valor total de parcelas deve ser maior que 0."));
		}
		
		DistribuidorValorTodas distribuidor = new DistribuidorValorTodas(vlrTotal, qtdParc, saidaScale);
		this.vlrParc = distribuidor.getValorIndividual();
		calcular();
	}
	
	/**
	 * The list is replaced on each call and holds qtdParc entries, all sharing the same vlrParc.
	 */
	private void calcular() {
		List<ParcelaVO> parcs = parcelas = new ArrayList<ParcelaVO>();
		ParcelaVO parc = null;
		for(int i = 0;i < qtdParc.intValue();i++){
			parc = new ParcelaVO();
			parc.put("VALOR", vlrParc);
			parcs.add(parc);
		}
	}

	@Override
	public BigDecimal getVlrParcela() {
		return vlrParc;
	}

	@Override
	public List<ParcelaVO> getParcelas() {
		return parcelas;
	}
}
