/*
 * Simulates renegotiation installment plans: it loads one renegotiation record, sets its two
 * interest rates, then reruns the business object's calculations once for each installment count
 * from 1 to the requested number and copies the results into a preview object. The loaded record
 * stays in a field, so getRenegVO returns it in its last simulated state. arredondarSaida is a
 * separate step that callers apply to round each preview.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timloteamento.model.bo.RenegociacaoBO;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.PrevisaoParcelas;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class SimuladorParcsRenegHelper {

	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	private DynamicVO renegVO;

	public SimuladorParcsRenegHelper() throws Exception {
	}

	public Collection<PrevisaoParcelas> simularParcelas(BigDecimal lvrCodigo, BigDecimal lvrContrato, BigDecimal txJuroRefinanciamento, BigDecimal txJuroReneg, BigDecimal qtdParcelas) throws Exception {
		renegVO = dwf.findByPK("TimRenegociacao", new Object[]{lvrCodigo, lvrContrato});
		renegVO.setProperty("LVRMAISJUROS", txJuroRefinanciamento);
		renegVO.setProperty("LVRJUROS", txJuroReneg);

		RenegociacaoBO renegBO = new RenegociacaoBO(renegVO);
		Collection<PrevisaoParcelas> prevColl = new ArrayList<>();
		PrevisaoParcelas parcela = null;

		// qtdParcelas is truncated by intValue. Zero or less gives an empty collection, and 3
		// gives previews for 1, 2 and 3 installments.
		for (int i = 1; i <= qtdParcelas.intValue(); i++) {
			parcela = new PrevisaoParcelas();
			parcela.lvrQtdParcelas = BigDecimal.valueOf(i);
			renegVO.setProperty("LVRQTDPARCELAS", parcela.lvrQtdParcelas);
			//Recalcula todos os itens dependentes da quantidade de parcelas
			renegBO.calcVlrRefinanc();
			renegBO.calcVlrTxJuroReneg();
			renegBO.calcularVlrParcela();

			//Copia os valores do DynamicVO para o objeto
			parcela.lvrValorParcela = renegVO.asBigDecimalOrZero("LVRVALORPARCELA");
			// Rates arrive as percentages and are stored as fractions, so 1.5 becomes 0.015. They
			// are the same on every pass.
			parcela.lvrMaisJuros = BigDecimalUtil.divide(txJuroRefinanciamento, BigDecimal.valueOf(100), 64);
			parcela.lvrJurosReneg = BigDecimalUtil.divide(txJuroReneg, BigDecimal.valueOf(100), 64);
			parcela.lvrVlAParcelar = renegVO.asBigDecimalOrZero("LVRVLAPARCELAR");
			// This is the count times the installment value, for example 12 x 250.00 = 3000.00. It
			// stays unrounded until arredondarSaida.
			parcela.saldoParcelado = parcela.lvrQtdParcelas.multiply(parcela.lvrValorParcela);
			parcela.lvrVlrTotalBalao = renegVO.asBigDecimalOrZero("LVRVLRTOTALBALAO");
			//Adiciona itens na collection
			prevColl.add(parcela);
		}
		return prevColl;
	}

	public DynamicVO getRenegVO() {
		return renegVO;
	}

	/**
	 * Overwrites the given preview's fields: money values are rounded to 2 places, rates to 8 and
	 * the count to 0.
	 */
	public static void arredondarSaida(PrevisaoParcelas parc) {
		parc.lvrValorParcela = BigDecimalUtil.getRounded(parc.lvrValorParcela, 2);
		parc.lvrVlAParcelar = BigDecimalUtil.getRounded(parc.lvrVlAParcelar, 2);
		parc.lvrMaisJuros = BigDecimalUtil.getRounded(parc.lvrMaisJuros, 8);
		parc.lvrJurosReneg = BigDecimalUtil.getRounded(parc.lvrJurosReneg, 8);
		parc.lvrQtdParcelas = BigDecimalUtil.getRounded(parc.lvrQtdParcelas, 0);
		parc.saldoParcelado = BigDecimalUtil.getRounded(parc.saldoParcelado, 2);
		parc.lvrVlrTotalBalao = BigDecimalUtil.getRounded(parc.lvrVlrTotalBalao, 2);
	}

}
