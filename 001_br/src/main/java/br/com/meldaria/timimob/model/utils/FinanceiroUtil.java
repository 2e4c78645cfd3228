package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Operações sobre títulos financeiros (TGFFIN): limpeza dos campos de um título usado como modelo ou clonado,
 * situação do título (impresso, baixado) e a geração da taxa de administração junto com o aluguel.
 */
public class FinanceiroUtil {

	private DynamicVO finVO;

	public FinanceiroUtil(DynamicVO finVO) {
		this.finVO = finVO;
	}

	/**
	 * Limpa os campos que não podem ser herdados por um novo título criado a partir deste: chave, nota,
	 * baixa, movimentação bancária, renegociação, compensação, devolução e boleto.
	 */
	public void limparObrigatorios() {
		finVO.setProperty("NUFIN", null);
		finVO.setProperty("NUNOTA", null);
		limparBaixa();
		limparCompensacaoSkw();
		limparRenegociacaoSkw();
		finVO.setProperty("NOSSONUM", null);
		finVO.setProperty("NUMREMESSA", null);
		finVO.setProperty("LINHADIGITAVEL", null);
		finVO.setProperty("CODIGOBARRA", null);
		finVO.setProperty("TIMDTIMPBOL", null);
		finVO.setProperty("TIMDTIMPBOLLOCAL", null);
		finVO.setProperty("TIMDHBAIXA", null);
		finVO.setProperty("TIMDATADEJUR", null);
	}

	/**
	 * Limpa o vínculo do título com uma compensação da SKW (acerto e devolução) e a baixa feita por ela.
	 */
	public void limparCompensacaoSkw() {
		finVO.setProperty("NUCOMPENS", null);
		finVO.setProperty("NUDEV", null);
		limparBaixa();
	}

	/**
	 * Limpa o vínculo do título com uma renegociação da SKW.
	 */
	public void limparRenegociacaoSkw() {
		finVO.setProperty("NURENEG", null);
	}

	/**
	 * Limpa os vínculos do título com as renegociações de venda de lote (efetivada e cancelada).
	 */
	public void limparRenegVendaLote() {
		finVO.setProperty("TIMRENEGLOTE", null);
		finVO.setProperty("TIMRENEGCANCLOTE", null);
	}

	private void limparBaixa() {
		finVO.setProperty("DHBAIXA", null);
		finVO.setProperty("VLRBAIXA", null);
		finVO.setProperty("CODUSUBAIXA", null);
		finVO.setProperty("CODTIPOPERBAIXA", null);
		finVO.setProperty("DHTIPOPERBAIXA", null);
		finVO.setProperty("NUBCO", null);
	}

	/**
	 * Título impresso: possui nosso número ou número de remessa.
	 */
	public static boolean isTituloImpresso(DynamicVO finVO) {
		return StringUtils.getNullAsEmpty(finVO.asString("NOSSONUM")).trim().length() > 0 || finVO.getProperty("NUMREMESSA") != null;
	}

	public static boolean isAluguelBaixado(DynamicVO finVO) {
		return finVO.getProperty("DHBAIXA") != null;
	}

	/**
	 * Indica se a taxa de administração do contrato de locação é gerada junto com o aluguel: taxa
	 * independente (parâmetro TIMTXADMINDEP) e contrato com taxa do tipo percentual ('PC').
	 */
	public static boolean gerarTxAdmNoAluguel(BigDecimal locCodigo) throws Exception {
		if (locCodigo == null || !Boolean.TRUE.equals(MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timtxadmindep"))) {
			return false;
		}
		DynamicVO locacaoVO = EntityFacadeW.newDWF().findByPK("TimLocacao", locCodigo);
		return "PC".equals(locacaoVO.asString("LOCTIPOTXADM"));
	}

	/**
	 * Indica se a taxa de administração do aluguel foi gerada junto com ele (TIMTXADMGERALU).
	 */
	public static boolean gerarTxAdmNoAluguel(DynamicVO aluguelVO) {
		return "S".equals(aluguelVO.asString("TIMTXADMGERALU"));
	}

	/**
	 * Marca no título de aluguel se a sua taxa de administração é gerada junto com ele.
	 */
	public static void configurarGeracaoTxAdm(DynamicVO finVO) throws Exception {
		finVO.setProperty("TIMTXADMGERALU", gerarTxAdmNoAluguel(finVO.asBigDecimal("TIMCONTRATOLOC")) ? "S" : "N");
	}
}
