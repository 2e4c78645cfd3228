/*
 * Builds a Price amortization table. The constructor stores the inputs and then calls
 * prepararCalculo and calcular in that order. prepararCalculo validates the inputs and derives the
 * factor and the rounded installment value. calcular needs both to build one ParcelaVO per
 * installment with NROPARCELA, JUROS, AMORTIZACAO and SALDO.
 */
package br.com.meldaria.timimob.model.utils.formacalc;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Calcula Price
 *
 */
public class FormaCalculoPrice implements IFormaCalculo{
	
	private BigDecimal vlrTotal;
	private int qtdParcelas;
	private BigDecimal txJuros; /* A taxa de juros deve estar no mesmo período da parcela. */
	private BigDecimal vlrParcela;
	/**
	 * This is the fraction of the financed value paid in each installment.
	 */
	private BigDecimal fatorPrice;
	private int scale;
	private List<ParcelaVO> parcelas;
	
	/**
	 * Calculadora da Price
	 */
	public FormaCalculoPrice(BigDecimal vlrTotal, int qtdParcelas
									,BigDecimal txJuros,int saidaScale) throws MGEModelException {
		this.vlrTotal = vlrTotal;
		this.qtdParcelas = qtdParcelas;
		this.txJuros = txJuros;
		this.scale = saidaScale;
		prepararCalculo();
		calcular();
	}
	
	public FormaCalculoPrice(BigDecimal vlrTotal, int qtdParcelas
			,BigDecimal txJuros) throws MGEModelException {
		this(vlrTotal,qtdParcelas, txJuros,2);
	}
	
	/**
	 * A zero rate and a zero total both pass; only negatives and a non-positive count fail.
	 */
	private void validar() throws MGEModelException{
		if(qtdParcelas <= 0){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00577"
					, new MGEModelException("Quantidade de parcelas deve ser maior que 0."));
		}
		
		if(txJuros.compareTo(BigDecimal.ZERO) < 0){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01611"
					, new MGEModelException("Taxa de juros do financiamento n\u00e3o pode ser negativa."));
		}
		
		if(vlrTotal.compareTo(BigDecimal.ZERO) < 0){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00579"
					, new MGEModelException("Valor total do financiamento deve ser positivo"));
		}
	}
	
	/**
	 * With rate i and n installments the factor is i(1+i)^n / ((1+i)^n - 1). A zero rate would
	 * divide by zero, so it uses 1/n instead. For 1000 at i=0.1 and n=2, (1.1)^2 = 1.21, the
	 * factor is 0.121/0.21, about 0.57619, and the installment is 576.19.
	 */
	private void prepararCalculo() throws MGEModelException {

		validar();
		if (txJuros.compareTo(BigDecimal.ZERO) == 0) {
			fatorPrice = BigDecimalUtil.divide(BigDecimal.ONE, new BigDecimal(qtdParcelas), 64);
		} else {
			fatorPrice = BigDecimalUtil.divide(
					txJuros.multiply((BigDecimal.ONE.add(txJuros)).pow(qtdParcelas)),
					(BigDecimal.ONE.add(txJuros).pow(qtdParcelas)).subtract(BigDecimal.ONE),64);
		}
		vlrParcela = BigDecimalUtil.getRounded(fatorPrice.multiply(vlrTotal),scale);
	}
	
	/**
	 * Calcula juros, amortização e saldo de cada parcela a partir do valor arredondado da parcela;
	 * a amortização da última parcela é ajustada com a diferença de arredondamento
	 * entre o total calculado e o total arredondado
	 */
	private void calcular(){
		BigDecimal vlrJuros;
		BigDecimal vlrAmort;
		BigDecimal saldo = vlrTotal;
		parcelas = new ArrayList<ParcelaVO>();
		ParcelaVO parcela = null;
		// This local vlrTotal hides the field and sums the unrounded interest plus amortization.
		// vlrTotalArr sums the rounded amounts.
		BigDecimal vlrTotal = BigDecimal.ZERO, vlrTotalArr = BigDecimal.ZERO, dif;
		for (int nroParc = 1; nroParc <= qtdParcelas; nroParc++) {
				parcela = new ParcelaVO();
				// Interest comes from the unrounded balance, and SALDO is stored unrounded. In the
				// example the first installment has interest 100 and amortization 476.19, which
				// leaves 523.81. The second has interest 52.381 and amortization 523.809, which
				// leave about 0.001.
				vlrJuros = saldo.multiply(txJuros);
				vlrAmort = vlrParcela.subtract(vlrJuros);
				saldo = saldo.subtract(vlrAmort);
				
				vlrTotal = vlrTotal.add(vlrJuros).add(vlrAmort);
				vlrJuros = BigDecimalUtil.getRounded(vlrJuros, scale);
				vlrAmort = BigDecimalUtil.getRounded(vlrAmort,scale);
				vlrTotalArr = vlrTotalArr.add(vlrJuros).add(vlrAmort);
				
				parcela.put("NROPARCELA", new BigDecimal(nroParc));
				parcela.put("JUROS",vlrJuros);
				parcela.put("AMORTIZACAO", vlrAmort);
				parcela.put("SALDO",saldo);
				parcelas.add(parcela);
		}
		
		// The list is never empty here, because validar rejects a count of 0 or less.
		int ultPos = parcelas.size() - 1;
		// dif is the gap between the unrounded and rounded sums. It is added to the last
		// amortization so that the rounded figures add up to the unrounded total.
		dif = vlrTotal.subtract(vlrTotalArr);
		ParcelaVO parc = parcelas.get(ultPos);
		vlrAmort = (BigDecimal) parc.get("AMORTIZACAO");
		vlrAmort = BigDecimalUtil.getRounded(vlrAmort.add(dif),scale);
		parc.put("AMORTIZACAO", vlrAmort);
	}
	
	public BigDecimal getFatorPrice(){
		return fatorPrice;
	}
	
	@Override
	public BigDecimal getVlrParcela(){
		return vlrParcela;
	}
	
	@Override
	public List<ParcelaVO> getParcelas(){
		return parcelas;
	}
}
