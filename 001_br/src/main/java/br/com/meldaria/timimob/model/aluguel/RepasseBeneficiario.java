/*
 * Produces one beneficiary's share for the RepasseProprietario it belongs to. gerar computes the
 * amount and creates a Financeiro title for it. It then writes paired TimDetalhamento lines
 * linking nuFinRepasse to the new title and copies the rental detail lines that belong to this
 * beneficiary onto that title. It settles the title when its amount is zero and finally has the
 * RepasseProprietario reload. valor, nuFin and financeiroVO pass between steps through fields,
 * each set by an earlier step, so gerar is the entry point and setPercProporcional must be called
 * before it.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class RepasseBeneficiario {

	private RepassesAluguelHelper helper;
	private RepasseProprietario repasseProprietario;
	/**
	 * When set, a fixed-type beneficiary receives this multiplier of vlrBeneficiarios instead of
	 * its fixed IRBVLRREPASSE.
	 */
	private BigDecimal percProporcional;

	private Collection<WrapperVO> detalhamentosColl;
	private Collection<DynamicVO> detalhamentosRepasseColl;

	private EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
	private EntityFacadeW dwf = EntityFacadeW.newDWF();

	/**
	 * Key of the title created by gerarFinanceiro; the detail lines and the settlement all refer
	 * to it.
	 */
	BigDecimal nuFin;
	BigDecimal valor;

	DynamicVO beneficiarioVO;
	DynamicVO financeiroVO;

	public RepasseBeneficiario(RepassesAluguelHelper helper, RepasseProprietario repasseProprietario, DynamicVO beneficiarioVO) throws Exception {
		this.helper = helper;
		this.repasseProprietario = repasseProprietario;
		this.beneficiarioVO = beneficiarioVO;
		this.detalhamentosRepasseColl = new ArrayList<>();
	}

	public void setPercProporcional(BigDecimal percProporcional) {
		this.percProporcional = percProporcional;
	}

	public void gerar(Collection<WrapperVO> detalhamentosColl) throws Exception {
		this.detalhamentosColl = detalhamentosColl;

		// valor is computed first because gerarFinanceiro and gerarDtlRepBenProp both read it.
		this.valor  = calcularValorBeneficiario();
		gerarFinanceiro();
		gerarDtlRepBenProp();
		ratearDetalhamentosDiretos();
		
		// The title is reloaded by key before the zero check. With a zero valor, gerarFinanceiro
		// writes RECDESP 1 and VLRDESDOB 0, so such a title is settled at once using
		// paramTopBaiRecCom.
		financeiroVO = dwf.findByPK("Financeiro", nuFin);
		if (NumberUtil.igualZero(financeiroVO.asBigDecimal("VLRDESDOB"))) {
			baixarFinanceiroRepasse();
		}
		repasseProprietario.recarregarRepasse();
		
	}

	private void gerarFinanceiro() throws Exception {
		Timestamp now = TimeUtils.getNow();

		financeiroVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
		financeiroVO.setProperty("CODPARC", beneficiarioVO.asBigDecimal("IRBPROPIMOVEL"));
		financeiroVO.setProperty("CODCONTATO", beneficiarioVO.asBigDecimal("IRBBENEFICIARIO"));
		// The sign of valor picks the direction, and the title holds the absolute amount. 150.00
		// gives RECDESP -1 and VLRDESDOB 150.00, while -150.00 gives RECDESP 1 with the same
		// amount.
		financeiroVO.setProperty("RECDESP", new BigDecimal(valor.compareTo(BigDecimal.ZERO) > 0 ? -1 : 1));
		financeiroVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valor.abs(), 2));
		financeiroVO.setProperty("CODNAT", helper.paramNatRepasses);
		financeiroVO.setProperty("CODPROJ", helper.paramProjRepasses);
		financeiroVO.setProperty("CODTIPOPER", helper.paramCodTipOperRepasses);
		financeiroVO.setProperty("DHTIPOPER", helper.paramTopRepassesVO.asTimestamp("DHALTER"));
		financeiroVO.setProperty("CODTIPTIT", beneficiarioVO.asBigDecimal("IRBCODTIPTIT"));
		financeiroVO.setProperty("CODCENCUS", repasseProprietario.aluguel.aluguelVO.asBigDecimal("CODCENCUS"));
		financeiroVO.setProperty("CODCTABCOINT", repasseProprietario.aluguel.aluguelVO.asBigDecimal("CODCTABCOINT"));
		financeiroVO.setProperty("CODBCO", repasseProprietario.aluguel.aluguelVO.asBigDecimal("CODBCO"));
		financeiroVO.setProperty("DTENTSAI", TimeUtils.clearTime(now));
		financeiroVO.setProperty("DTNEG", TimeUtils.clearTime(now));
		// Both due dates use the rental's dataRepasse, while the entry and negotiation dates are
		// today with the time cleared.
		financeiroVO.setProperty("DTVENC", repasseProprietario.aluguel.dataRepasse);
		financeiroVO.setProperty("DTVENCINIC", repasseProprietario.aluguel.dataRepasse);
		financeiroVO.setProperty("CODEMP", repasseProprietario.aluguel.aluguelVO.asBigDecimal("CODEMP"));
		financeiroVO.setProperty("NUMNOTA", repasseProprietario.aluguel.aluguelVO.asBigDecimal("NUMNOTA"));
		financeiroVO.setProperty("TIMORIGEM", "RB");
		financeiroVO.setProperty("TIMCONTRATOLOC", repasseProprietario.aluguel.codContratoLoc);
		financeiroVO.setProperty("TIMNEGOCIACAO", repasseProprietario.aluguel.codNegociacao);
		financeiroVO.setProperty("TIMPARCELA", repasseProprietario.aluguel.aluguelVO.asBigDecimal("TIMPARCELA"));
		financeiroVO.setProperty("TIMNUFINORIG", repasseProprietario.aluguel.nuFin);
		financeiroVO.setProperty("TIMREPPARCIAL", repasseProprietario.aluguel.existeRepasseParcial ? "S" : "N");
		financeiroVO.setProperty("HISTORICO", beneficiarioVO.asDymamicVO("Contato").asString("NOMECONTATO"));
		dwfFacade.createEntity("Financeiro", (EntityVO) financeiroVO);

		nuFin = financeiroVO.asBigDecimal("NUFIN");
	}

	/**
	 * Writes a mirrored pair of detail lines with the same absolute amount. The first goes on
	 * nuFinRepasse, names this partner and contact, and receives from L and passes to A, swapped
	 * when valor is negative. The second goes on this beneficiary's title with the directions
	 * swapped again, so the two lines always point opposite ways.
	 */
	private void gerarDtlRepBenProp() throws Exception {
		DynamicVO dtlRepasseBenPropVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
		dtlRepasseBenPropVO.setProperty("DTLPARCELA", repasseProprietario.nuFinRepasse);
		dtlRepasseBenPropVO.setProperty("DTLPARCEIRO", beneficiarioVO.asBigDecimal("IRBPROPIMOVEL"));
		dtlRepasseBenPropVO.setProperty("DTLCONTATO", beneficiarioVO.asBigDecimal("IRBBENEFICIARIO"));
		dtlRepasseBenPropVO.setProperty("DTLRECEBEDE", "L");
		dtlRepasseBenPropVO.setProperty("DTLREPASSAPARA", "A");
		dtlRepasseBenPropVO.setProperty("DTLHISTORICO", helper.paramHistDetlRepasseBen);
		dtlRepasseBenPropVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(valor.abs(), 2));
		dtlRepasseBenPropVO.setProperty("DTLCOMPLEMENTO", "(" + beneficiarioVO.asDymamicVO("Contato").asString("NOMECONTATO") + ")");
		dtlRepasseBenPropVO.setProperty("DTLDATAMOV", new Timestamp(System.currentTimeMillis()));
		dtlRepasseBenPropVO.setProperty("DTLCONTRATOLOC", repasseProprietario.aluguel.codContratoLoc);
		dtlRepasseBenPropVO.setProperty("DTLNEGOCIACAO", repasseProprietario.aluguel.codNegociacao);
		dtlRepasseBenPropVO.setProperty("DTLORIGEM", "RP");
		if (valor.compareTo(BigDecimal.ZERO) < 0) {
			DetalhamentoHelper.inverterRecebeRepassa(dtlRepasseBenPropVO);
		}
		dwfFacade.createEntity("TimDetalhamento", (EntityVO) dtlRepasseBenPropVO);

		// The clone is taken after the first line is created. Its code, partner and contact are
		// cleared so the second line carries none of them over from the first.
		DynamicVO dtlRepasseBenVO = dtlRepasseBenPropVO.buildClone();
		dtlRepasseBenVO.setProperty("DTLPARCELA", nuFin);
		dtlRepasseBenVO.setProperty("DTLCODIGO", null);
		dtlRepasseBenVO.setProperty("DTLPARCEIRO", null);
		dtlRepasseBenVO.setProperty("DTLCONTATO", null);
		DetalhamentoHelper.inverterRecebeRepassa(dtlRepasseBenVO);
		dwfFacade.createEntity("TimDetalhamento", (EntityVO) dtlRepasseBenVO);
	}

	/**
	 * Every rental detail gets DTLDHGERREPASSE set to the same timestamp, whether or not it
	 * matched this beneficiary. The matched copies are created only after the loop has built all
	 * of them. The local dwf here hides the field of the same name.
	 */
	private void ratearDetalhamentosDiretos() throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		Timestamp now = TimeUtils.getNow();
		for (WrapperVO detalhamentoAluguelVO : detalhamentosColl) {
			DynamicVO detalhamentoRateado = ratearDetalhamento(detalhamentoAluguelVO);
			if (detalhamentoRateado != null) {
				detalhamentosRepasseColl.add(detalhamentoRateado);
			}
			detalhamentoAluguelVO.set("DTLDHGERREPASSE", now);
		}
		for (DynamicVO detalhamentoRepasseVO : detalhamentosRepasseColl) {
			dwf.createEntity("TimDetalhamento", detalhamentoRepasseVO);
		}
	}
	
	private DynamicVO ratearDetalhamento(DynamicVO detalhamentoAluguelVO) throws Exception {
		// A detail is copied only when its partner and contact are both present and equal in value
		// to the beneficiary's IRBPROPIMOVEL and IRBBENEFICIARIO. compareTo ignores scale, so 7
		// and 7.0 match.
		if (detalhamentoAluguelVO.asBigDecimal("DTLPARCEIRO")==null 
		|| detalhamentoAluguelVO.asBigDecimal("DTLCONTATO")==null
		|| detalhamentoAluguelVO.asBigDecimal("DTLPARCEIRO").compareTo(beneficiarioVO.asBigDecimal("IRBPROPIMOVEL"))!=0
		|| detalhamentoAluguelVO.asBigDecimal("DTLCONTATO").compareTo(beneficiarioVO.asBigDecimal("IRBBENEFICIARIO"))!=0) {
			return null;
		}
		DynamicVO detalhamentoRateado = DetalhamentoHelper.duplicar(detalhamentoAluguelVO);
		detalhamentoRateado.setProperty("DTLCODIGO", detalhamentoAluguelVO.getProperty("DTLCODIGO"));
		detalhamentoRateado.setProperty("DTLCOMPADM", detalhamentoAluguelVO.getProperty("DTLCOMPADM"));
		detalhamentoRateado.setProperty("DTLPROPORCIONAL", detalhamentoAluguelVO.getProperty("DTLPROPORCIONAL"));
		detalhamentoRateado.setProperty("DLTRECALCIRRF", detalhamentoAluguelVO.getProperty("DLTRECALCIRRF"));
		detalhamentoRateado.setProperty("DTLORIGRENEG", detalhamentoAluguelVO.getProperty("DTLORIGRENEG"));
		detalhamentoRateado.setProperty("DTLPARCEIRO", beneficiarioVO.asBigDecimal("IRBPROPIMOVEL"));
		detalhamentoRateado.setProperty("DTLCONTATO", beneficiarioVO.asBigDecimal("IRBBENEFICIARIO"));
			
		BigDecimal dtlValor = detalhamentoAluguelVO.asBigDecimal("DTLVALOR");
		// A positive DTLCOMISSAOIPTU is subtracted from the copied amount, so DTLVALOR 1000.00
		// with 50.00 gives 950.00.
		if (detalhamentoAluguelVO.asBigDecimalOrZero("DTLCOMISSAOIPTU").compareTo(BigDecimal.ZERO) > 0) {
			dtlValor = BigDecimalUtil.getRounded(dtlValor.subtract(detalhamentoAluguelVO.asBigDecimal("DTLCOMISSAOIPTU")), 2);
		}
			
		// The copy is moved onto the beneficiary's title with origin RB, and its origin links are
		// cleared.
		detalhamentoRateado.setProperty("DTLPARCELA", nuFin);
		detalhamentoRateado.setProperty("DTLVALOR", dtlValor);
		detalhamentoRateado.setProperty("DTLORIGEM", "RB");
		detalhamentoRateado.setProperty("DTLORIGCOMISSAO", null);
		detalhamentoRateado.setProperty("DTLCODORIGEM", null);
		return detalhamentoRateado;
			
	}

	/**
	 * Settles the title for its whole VLRDESDOB, without a bank movement and dated by its
	 * DTENTSAI. The operation type follows RECDESP, and since gerarFinanceiro writes only 1 or -1,
	 * one of the two branches applies.
	 */
	private void baixarFinanceiroRepasse() throws Exception {
		BigDecimal codigoUsuario = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
		BaixaHelper baixaHelper = new BaixaHelper(nuFin, codigoUsuario);
		
		baixaHelper.setIncluirMovimentoBancario(false);
		
		DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(financeiroVO.asTimestamp("DTENTSAI"), false, false);
		DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
		valoresBaixa.setVlrBaixa(financeiroVO.asBigDecimal("VLRDESDOB").doubleValue());
		valoresBaixa.setVlrTotal(financeiroVO.asBigDecimal("VLRDESDOB").doubleValue());
		dadosBaixa.getDadosPendencia().setVlrTotal(financeiroVO.asBigDecimal("VLRDESDOB").doubleValue());
		dadosBaixa.getDescisaoBaixa().setDescisao(1);
		
		dadosBaixa.getDadosAdicionais().setNumeroDevolucao(nuFin);

		if (financeiroVO.asInt("RECDESP") == 1) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(helper.paramTopBaiRecCom);
		} else if (financeiroVO.asInt("RECDESP") == -1) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(helper.paramTopBaiDesCom);
		}
		
		baixaHelper.baixar(dadosBaixa);
	}

	private BigDecimal calcularValorBeneficiario() throws Exception  {
		// DECIMAL128 keeps 34 significant digits. No rounding to cents happens here; that is done
		// where valor is written with two decimals.
		MathContext mctx = MathContext.DECIMAL128;
		BigDecimal valorRepassar = BigDecimal.ZERO;
		
		String tipoRepasse = beneficiarioVO.asString("IRBTIPOREPASSE");
		BigDecimal vlrRepasse = beneficiarioVO.asBigDecimalOrZero("IRBVLRREPASSE");
		
		// Fixed type with percProporcional: vlrBeneficiarios times that value, used as a plain
		// multiplier, so 2000 with 0.5 gives 1000. Fixed type without it: IRBVLRREPASSE, or zero
		// when absent. Any other type, null included, is a percentage, so 2000 with IRBPERCENTUAL
		// 15 gives 300.
		if ("FX".equals(tipoRepasse) && percProporcional != null) {
			valorRepassar = repasseProprietario.vlrBeneficiarios.multiply(percProporcional, mctx);
		} else if ("FX".equals(tipoRepasse)) {
			valorRepassar = vlrRepasse;
		} else {
			valorRepassar = repasseProprietario.vlrBeneficiarios.multiply(beneficiarioVO.asBigDecimalOrZero("IRBPERCENTUAL"), mctx).divide(NumberUtil.ONE_HUNDRED, mctx); 
		}
		
		return valorRepassar;
	}

}
