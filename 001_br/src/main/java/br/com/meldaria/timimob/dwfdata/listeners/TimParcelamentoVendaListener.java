/*
 * Keeps an installment row's parceled total equal to quantity times installment value, recomputing
 * it on the VO before each insert and update through one shared helper; updates also flag the
 * modified fields for re-evaluation.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class TimParcelamentoVendaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	public TimParcelamentoVendaListener() {
		super();
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
	    DynamicVO parcelaVO = (DynamicVO) event.getVo();
	    this.calcVlrTotal(parcelaVO);
	}
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
	    DynamicVO parcelaVO = (DynamicVO) event.getVo();
	    this.calcVlrTotal(parcelaVO);
	    event.getModifingFields().setReavaliate(true);
	}
	
	/**
	 * Calculo o valor total da parcela = Quantidade * Vlr. Parcela
	 * @param parcelaVO
	 * @throws Exception
	 */
	private void calcVlrTotal(DynamicVO parcelaVO) throws Exception {
		BigDecimal qtde_parc = parcelaVO.asBigDecimal("QPVQUANTIDADE");
		BigDecimal vlr_parcela = parcelaVO.asBigDecimal("QPVVALORPARCELA");
		// Both factors must be positive; if either is null, zero or negative the stored total is
		// left untouched rather than cleared. Example: 3 × 250.00 gives 750.00.
		if((qtde_parc!=null) && (BigDecimal.ZERO.compareTo(qtde_parc) < 0)) {
			if((vlr_parcela != null) && (BigDecimal.ZERO.compareTo(vlr_parcela) < 0)) {
			    BigDecimal vlr_Total = qtde_parc.multiply(vlr_parcela);
				parcelaVO.setProperty("QPVVALORPARCELADO", vlr_Total);
			}
		}
	}


}
