package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class TimReajusteIptuImovelListener extends PersistenceEventAdapter{
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		atualizarValores(vo);
	}
	
	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		atualizarValores(vo);
		event.getModifingFields().setReavaliate(true);
	}
	
	/**
	 * Atualiza o valor do IPTU do imóvel em que o proprietário está atrelado com base 
	 * no IPTU do imóvel e no percentual de reajuste configurado, além disso o valor da parcela
	 * do IPTU do imóvel do proprietário é atualizado com base no valor acima e na quantidade de
	 * parcelas que a pessoa selecionar.
	 * 
	 * @param vo
	 * @throws Exception
	 */
	private void atualizarValores(final DynamicVO vo) throws Exception {
		
		final WrapperVO reajusteVO = 
				EntityFacadeW.newDWF().findEntityByPrimaryKey("TimIptuReajuste",vo.asBigDecimal("RICREAJUSTE"));
		
		final WrapperVO iptuVO = 
				EntityFacadeW.newDWF().findEntityByPrimaryKey("TimIptu", vo.asBigDecimal("RICIPTU"));
		
		// Adjusted IPTU times this row's share. Missing inputs count as zero, so a missing share
		// yields 0. Example: 1200 × (1 + 10/100) × 50/100 = 660.
		BigDecimal vlrIptu = iptuVO.asBigDecimalOrZero("IPTVLRTOT")
				.multiply(BigDecimal.ONE.add(reajusteVO.asBigDecimalOrZero("RIPPERCREAJUSTE").divide(BigDecimalUtil.CEM_VALUE)));
		
		vlrIptu = vlrIptu.multiply(
				BigDecimalUtil.divide(vo.asBigDecimalOrZero("RICPERCENTUAL"), BigDecimalUtil.CEM_VALUE, 64));
		
		BigDecimal vlrIptuParcela = vlrIptu;
		
		// With RICQTDEPARC null, nothing is written and the stored values stay. With zero or a
		// negative count, the installment equals the full value, without discount or fee.
		if(vo.asBigDecimal("RICQTDEPARC") != null) {
			if(vo.asBigDecimal("RICQTDEPARC").compareTo(BigDecimal.ONE) == 0) {
				//Caso à vista, o valor da parcela será o mesmo da obrigação - o percentual de desconto
				vlrIptuParcela = vlrIptuParcela.multiply(BigDecimal.ONE.subtract(
						BigDecimalUtil.divide(reajusteVO.asBigDecimalOrZero("RIPDESCONTO"), BigDecimalUtil.CEM_VALUE, 64)));
				// The discount is applied before the fee is added: 660 × (1 − 5/100) + 3.50 =
				// 630.50. With three installments the result is 660 / 3 + 3.50 = 223.50, so the
				// fee falls on each installment.
				vlrIptuParcela = vlrIptuParcela.add(reajusteVO.asBigDecimalOrZero("RIPTXEXPEDIENTE"));
				
			}else if(vo.asBigDecimal("RICQTDEPARC").compareTo(BigDecimal.ONE) > 0) {
				//Caso a quantidade de parcela for maior que 1, será obtido o valor da parcela
				//como A parcela seja o valor do iptu dividido pela quantidade de parcelas
				//somado à taxa de expediente para título por cada parcela informada no reajuste
				vlrIptuParcela = BigDecimalUtil.divide(vlrIptuParcela, vo.asBigDecimal("RICQTDEPARC"), 64)
						.add(reajusteVO.asBigDecimalOrZero("RIPTXEXPEDIENTE"));
			}
			
			// Intermediate results keep scale 64; only the stored values are rounded to two
			// decimals.
			vo.setProperty("RICVALOR", BigDecimalUtil.getRounded(vlrIptu, 2));
			vo.setProperty("RICPARCELA", BigDecimalUtil.getRounded(vlrIptuParcela, 2));
		}
	}

}
