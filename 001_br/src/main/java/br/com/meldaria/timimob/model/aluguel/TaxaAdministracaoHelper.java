/*
 * Holds the mge.tim parameters needed to recalculate a title's administration and intermediation
 * fees, and starts that recalculation. The constructor reads four required codes and the
 * independent-fee flag. atualizarTaxas passes this helper and the title's NUFIN to a new
 * TaxaAdministracao, which can read those values through the getters.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.MGEParameters;

import java.math.BigDecimal;

/**
 * Helper para executar as operações das taxas de administradora e intermediação
 *
 */
public class TaxaAdministracaoHelper {
	

	private boolean txAdmIndependente;
	private BigDecimal paramHistAdm;
	private BigDecimal paramHistDetlRepasseProp;
	private BigDecimal paramHistDetlRepasseBen;
	private BigDecimal paramHistAluguel;

	
	public TaxaAdministracaoHelper() throws Exception {
		
		// Reads the same parameter key as paramHistDetlTxAdm in RepassesAluguelHelper.
		paramHistAdm = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhtdtltad");
		paramHistDetlRepasseProp = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhisdtlreppro");
		paramHistDetlRepasseBen = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhisdtlrepben");
		// Read with asBoolean rather than a required getter, unlike the other four.
		txAdmIndependente = MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timtxadmindep");
		paramHistAluguel = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug");
	}
	
	/**
	 * Atualiza o valor das taxas do título financeiro informado
	 */
	public void atualizarTaxas(DynamicVO finVO) throws Exception {
		// Only NUFIN is taken from the record; TaxaAdministracao receives the number, not the
		// record itself.
		BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
		TaxaAdministracao taxaAdm = new TaxaAdministracao(this, nuFin);
		taxaAdm.atualizarTaxas();
	}

	public boolean isTxAdmIndependente() {
		return txAdmIndependente;
	}
	
	public BigDecimal getParamHistAdm() {
		return paramHistAdm;
	}
	
	public BigDecimal getParamHistDetlRepasseProp() {
		return paramHistDetlRepasseProp;
	}
	
	public BigDecimal getParamHistDetlRepasseBen() {
		return paramHistDetlRepasseBen;
	}
	
	public BigDecimal getParamHistAluguel() {
		return paramHistAluguel;
	}
}
