/*
 * Settles a rent title in full and creates its mirror title, already settled, with the opposite
 * receivable/payable sign and linked back through NUDEV. compensarBaixarAluguel first runs
 * BaixaHelper on the original without a bank movement. It then re-reads the original, duplicates
 * it, and clears or resets the duplicate's keys and rent-specific TIM columns. The two settlement
 * operation-type codes come from parameters read when the object is built, and the NUFIN read from
 * the created entity is returned.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class CompensarAluguel {

	private EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
	private BigDecimal paramTopBaiRecCom;
	/**
	 * Read in the field initializer, and paramTopBaiRecCom in the constructor. Both are read at
	 * construction, so a failure to read either aborts building the object.
	 */
	private BigDecimal paramTopBaiDesCom = MGEParameters.requiredAsBigDecimal("mge.tim",
			"br.com.meldaria.timimob.parametro.timtopbaidescom");

	public CompensarAluguel() throws Exception {
		paramTopBaiRecCom = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timtopbaireccom");
	}

	public BigDecimal compensarBaixarAluguel(DynamicVO aluguelVO) throws Exception {
		// Fazer a baixa do aluguel
		BigDecimal codigoUsuario = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
		BaixaHelper baixaHelper = new BaixaHelper(aluguelVO.asBigDecimal("NUFIN"), codigoUsuario);
		baixaHelper.setIncluirMovimentoBancario(false);
		DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(TimeUtils.getNow(), false, false);
		DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
		// Settled, total and pending amounts are all set to VLRDESDOB, so the full open balance is
		// settled.
		valoresBaixa.setVlrBaixa(aluguelVO.asBigDecimal("VLRDESDOB").doubleValue());
		valoresBaixa.setVlrTotal(aluguelVO.asBigDecimal("VLRDESDOB").doubleValue());
		dadosBaixa.getDadosPendencia().setVlrTotal(aluguelVO.asBigDecimal("VLRDESDOB").doubleValue());
		dadosBaixa.getDescisaoBaixa().setDescisao(1);
		dadosBaixa.getDadosAdicionais().setNumeroDevolucao(aluguelVO.asBigDecimal("NUFIN"));
		// RECDESP 1 settles with the receivable code and -1 with the payable code. Any other value
		// leaves the code that montaDadosBaixa produced.
		if (aluguelVO.asInt("RECDESP") == 1) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(paramTopBaiRecCom);
		} else if (aluguelVO.asInt("RECDESP") == -1) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(paramTopBaiDesCom);
		}

		baixaHelper.baixar(dadosBaixa);
		baixaHelper.getNumeroPendencia();

		// Re-read after the settlement, so the duplicate copies the stored post-settlement values,
		// such as VLRBAIXA.
		aluguelVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", aluguelVO.asBigDecimal("NUFIN"));
		BigDecimal codUsuario = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
		DynamicVO newFinVO = ComercialUtils.duplicar("Financeiro", aluguelVO);
		Timestamp dhBaixa = TimeUtils.getNow();
		// The mirror takes the opposite sign. For example, RECDESP 1 gives recDesp -1, which
		// selects paramTopBaiDesCom as its CODTIPOPERBAIXA.
		int recDesp = aluguelVO.asInt("RECDESP") * -1;
		BigDecimal codTopBaixa;
		if (recDesp == 1) {
			codTopBaixa = paramTopBaiRecCom;
		} else {
			codTopBaixa = paramTopBaiDesCom;
		}
		
		// Clearing the key and NUFIN makes createEntity insert a new row instead of reaching the
		// original.
		newFinVO.setPrimaryKey(null);

		// Propriedades chaves
		newFinVO.setProperty("NUFIN", null);
		newFinVO.setProperty("RECDESP", new BigDecimal(recDesp));
		newFinVO.setProperty("NUDEV", aluguelVO.asBigDecimal("NUFIN"));
		newFinVO.setProperty("CODTIPOPERBAIXA", codTopBaixa);
		//
		// Propriedades alteradas
		//
		newFinVO.setProperty("VLRBAIXA", aluguelVO.asBigDecimal("VLRBAIXA"));
		newFinVO.setProperty("DHBAIXA", dhBaixa);
		newFinVO.setProperty("CODUSUBAIXA", codUsuario);
		newFinVO.setProperty("NUBCO", null);
		newFinVO.setProperty("BASEICMS", BigDecimal.ZERO);
		newFinVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		newFinVO.setProperty("DTALTER", dhBaixa);
		//
		// Propriedades limpas
		//
		newFinVO.setProperty("TIMIMOVEL", null);
		newFinVO.setProperty("TIMDTIMPBOL", null);
		newFinVO.setProperty("TIMDHBAIXA", null);
		newFinVO.setProperty("TIMDATADEJUR", null);
		newFinVO.setProperty("TIMCONTRATOLOC", null);
		newFinVO.setProperty("TIMCONTRATOADM", null);
		newFinVO.setProperty("TIMNEGOCIACAO", null);
		newFinVO.setProperty("TIMVENDAIMV", null);
		newFinVO.setProperty("TIMRENEGIMV", null);
		newFinVO.setProperty("TIMCONTAREP", null);
		newFinVO.setProperty("TIMVLRALUGUEL", null);
		newFinVO.setProperty("TIMNOMEADVOGADO", null);
		newFinVO.setProperty("TIMORIGEM", null);
		newFinVO.setProperty("TIMORIGRENEG", "N");
		newFinVO.setProperty("TIMDHGERREPASSE", null);
		newFinVO.setProperty("TIMDHGERREPPARCIAL", null);
		newFinVO.setProperty("TIMDTREPASSE", null);
		newFinVO.setProperty("TIMDTREPPARCIAL", null);
		newFinVO.setProperty("TIMFECHAMENTO", null);
		newFinVO.setProperty("TIMFECHAMENTOALU", null);
		newFinVO.setProperty("TIMFINGARANTORIG", null);
		newFinVO.setProperty("TIMRESCISAOLOC", null);
		newFinVO.setProperty("TIMREPPARCIAL", "N");
		newFinVO.setProperty("TIMTXADMGERALU", "N");
		newFinVO.setProperty("TIMVLRAMORTCONTRATO", BigDecimal.ZERO);
		newFinVO.setProperty("TIMVLRCORRMONET", BigDecimal.ZERO);
		newFinVO.setProperty("TIMVLRJUROCONTRATO", BigDecimal.ZERO);
		this.dwfFacade.createEntity("Financeiro", (EntityVO) newFinVO);

		// Returns the NUFIN read from the VO after createEntity.
		return newFinVO.asBigDecimal("NUFIN");
	}

}
