/*
 * Prepares a financial-record template with the fields common to records generated for a contract,
 * drawn from the contract and its lot, development and agency. The constructor edits the passed
 * template in place, and buildFin hands out clones of it.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.rescisao;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.ResponsavelBoletoInfo;

import java.math.BigDecimal;

public class FinBaseConfig {

	private final BigDecimal DESPESA = new BigDecimal("-1");
	private DynamicVO finModVO;

	public FinBaseConfig(DynamicVO contratoVO, DynamicVO finModVO) throws Exception {
		DynamicVO loteVO = contratoVO.asDymamicVO("TimLote");
		DynamicVO loteamentoVO = loteVO.asDymamicVO("TimLoteamento");
		BigDecimal lotContaCorrente = loteamentoVO.asBigDecimal("LOTCONTACORRENTE");
		BigDecimal lotProjeto = loteamentoVO.asBigDecimal("LOTPROJETO");
		BigDecimal contrato = contratoVO.asBigDecimal("LTVCODIGO");
		DynamicVO imobVO = contratoVO.asDymamicVO("TimImobiliaria");

		FinanceiroUtil finUtil = new FinanceiroUtil(finModVO);
		finUtil.limparObrigatorios();

		ResponsavelBoletoInfo respBol = new ResponsavelBoletoInfo(contratoVO);

		finModVO.setProperty("RECDESP", DESPESA);
		finModVO.setProperty("TIMPARCELA", BigDecimal.ONE);
		finModVO.setProperty("TIMCONTRATOLTV", contrato);
		finModVO.setProperty("CODPARC", respBol.getParceiroBoleto());

		// Account and project are written only when the development has them; otherwise the
		// template keeps its own values.
		if (lotContaCorrente != null) {
			finModVO.setProperty("CODCTABCOINT", lotContaCorrente);
		}

		if (lotProjeto != null) {
			finModVO.setProperty("CODPROJ", lotProjeto);
		}

		finModVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		finModVO.setProperty("CODCENCUS", imobVO.asBigDecimal("IMBCODCENCUSLOTEAMENTO"));
		finModVO.setProperty("NUMNOTA", contrato);

		// The account is read back after the assignments, so the company comes from whichever
		// account ended up on the template, the development's or the template's own. With no
		// account, CODEMP is left untouched.
		BigDecimal codCta = finModVO.asBigDecimal("CODCTABCOINT");

		if (codCta != null) {
			final DynamicVO contaVO = EntityFacadeW.newDWF().findEntityByPrimaryKey("ContaBancaria", codCta);
			finModVO.setProperty("CODEMP", contaVO.asBigDecimal("CODEMP"));
		}

		this.finModVO = finModVO;

	}

	public DynamicVO buildFin() throws Exception {
		return finModVO.buildClone();
	}
}
