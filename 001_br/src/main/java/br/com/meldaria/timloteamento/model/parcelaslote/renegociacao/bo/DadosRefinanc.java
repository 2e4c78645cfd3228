/*
 * Reads refinancing terms from a contract record: instalment count, table type and interest rate.
 * buscarDados must run first, because until then every getter returns null.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.TipoTabela;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class DadosRefinanc {

	private BigDecimal txJuro;
	private BigDecimal qtdParc;
	private TipoTabela tipoTabela;
	private DynamicVO contratoVO;

	public DadosRefinanc(DynamicVO contratoVO) {
		this.contratoVO = contratoVO;
	}

	public void buscarDados() throws Exception {
		qtdParc = contratoVO.asBigDecimalOrZero("LTVPARCELAS");
		// Only an exact "S" selects PRICE; null or any other value gives GRADIENTE.
		tipoTabela = "S".equals(contratoVO.asString("LTVTABELAPRICE")) ? TipoTabela.PRICE : TipoTabela.GRADIENTE;
		// The rate is stored as a fraction at scale 64, so a field value of 1.5 becomes 0.015.
		txJuro = BigDecimalUtil.divide(contratoVO.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100), 64);
	}

	public BigDecimal getTxJuro() {
		return txJuro;
	}

	public BigDecimal getQtdParc() {
		return qtdParc;
	}

	public TipoTabela getTipoTabela() {
		return tipoTabela;
	}

}
