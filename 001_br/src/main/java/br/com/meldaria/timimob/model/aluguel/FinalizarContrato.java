/*
 * Closes a rental contract: it moves the contract and its active negotiations to a given stage,
 * records the closing date and settles the contract's open financial titles. `finalizar` runs a
 * fixed sequence. It first validates, then reads the active negotiations, then either compensates
 * unpaid rent installments (withdrawal) or extinguishes those due after the closing installment
 * (normal end). It then persists the stages and cancels expense titles linked to extinguished
 * installments. Extinguishing an installment may cancel its generated transfers and, through
 * `compensarNegarRepasse`, issue a difference title with a detail entry. Every query and write
 * goes through the single `dwf` wrapper built in the constructor.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class FinalizarContrato {

	private EntityFacadeW dwf;
	/**
	 * Created at field initialisation so the constructor can wrap it. Each instance therefore owns
	 * one facade and one wrapper.
	 */
	private EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

	public FinalizarContrato() throws Exception {
		this.dwf = new EntityFacadeW(this.dwfFacade);
	}

	/**
	 * `locestagio` is written to both the negotiations (`LCRESTAGIO`) and the contract
	 * (`LOCESTAGIO`). `ehDesistencia` chooses between the compensation path and the extinction
	 * path.
	 */
	public void finalizar(BigDecimal loccodigo, String locestagio, Timestamp dtEncerramento, boolean ehDesistencia) throws Exception {

		DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();

		// Runs before any change, so a rejected contract is left untouched by this method.
		this.validarParcelaComLinhaDigitavelSemBaixa(loccodigo);
		
		// Read before the stage update below. The same collection is reused for extinction, so
		// extinction still sees the negotiations that were active before their stage was
		// overwritten.
		StringBuilder whereNegAtivas = new StringBuilder();
		whereNegAtivas.append("this.LCRCONTRATO = ? AND this.LCRESTAGIO IN ('NE','AS','EF','AV','JU')");
		FinderWrapper finderNegAtivas = new FinderWrapper("TimNegociacao", whereNegAtivas.toString(), loccodigo);
		Collection<WrapperVO> negociacoesAtivas = this.dwf.findByFinder(finderNegAtivas);

		if (ehDesistencia) {
			CompensarAluguel compensarAlug = new CompensarAluguel();

			FinderWrapper finderParcela = new FinderWrapper("Financeiro", "");
			finderParcela.setWhere("this.TIMCONTRATOLOC = ? AND this.DHBAIXA IS NULL AND this.TIMORIGEM = 'AL'");
			finderParcela.setFinderArguments(new Object[] { loccodigo });
			finderParcela.setMaxResults(-1);

			// Built once outside the loop; only its argument is replaced for each installment.
			FinderWrapper finderDtlDesp = new FinderWrapper("TimDetalhamento", "");
			finderDtlDesp.setWhere("this.DTLPARCELA=? AND this.DTLFINDESP IS NOT NULL");
			finderDtlDesp.setMaxResults(-1);

			// Verifica se ha repasse gerado; sem repasse, cancela despesas vinculadas e compensa a parcela
			for (WrapperVO aluguelVO : this.dwf.findByFinder(finderParcela)) {
				boolean repassouGarantido = aluguelVO.get("TIMDHGERREPPARCIAL") != null;
				boolean repassouParcial = aluguelVO.get("TIMDHGERREPASSE") != null;

				// Either timestamp being set blocks withdrawal. Installments handled earlier in
				// this loop have already been compensated when the exception is thrown.
				if (repassouGarantido || repassouParcial) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01442", new MGEModelException(String.format("Não é possível finalizar contrato por desistência. A parcela %s tem repasse gerado.", aluguelVO.get("NUFIN"))));
				}

				finderDtlDesp.setFinderArguments(new Object[] { aluguelVO.get("NUFIN") });
				Collection<WrapperVO> dtlDespColl = this.dwf.findByFinder(finderDtlDesp);
				for (WrapperVO dtlDespVO : dtlDespColl) {
					despHelper.cancelarFinDespesaAluguel(dtlDespVO);
				}

				// Linked expense titles are cancelled first, then the rent installment itself is
				// compensated and settled.
				compensarAlug.compensarBaixarAluguel(aluguelVO);
			}
		}

		for (WrapperVO negociacaoVO : negociacoesAtivas) {
			negociacaoVO.setProperty("LCRESTAGIO", locestagio);
			negociacaoVO.persist();
		}

		WrapperVO contratoVO = this.dwf.findByPK("TimLocacao", loccodigo);
		contratoVO.setProperty("LOCESTAGIO", locestagio);
		contratoVO.setProperty("LOCDATAENCERRAMENTO", dtEncerramento);
		contratoVO.persist();

		// Extingue parcelas em aberto
		if (!ehDesistencia) {
			for (WrapperVO negociacaoVO : negociacoesAtivas) {
				extinguirParcelas(negociacaoVO);
			}
		}

		// Cancela despesas vinculadas as parcelas extintas
		FinderWrapper finderParcelas = new FinderWrapper("Financeiro", "");
		// Matches `TIMORIGEM` 'EA' with `RECDESP` 0, which is exactly what `extinguirParcela`
		// writes. It picks up the installments just extinguished plus any earlier ones of the same
		// contract.
		finderParcelas.setWhere("this.TIMCONTRATOLOC = ? AND this.DHBAIXA IS NULL AND this.TIMORIGEM = 'EA' AND RECDESP=0");
		finderParcelas.setFinderArguments(new Object[] { loccodigo });
		finderParcelas.setMaxResults(-1);
		for (WrapperVO parcelaVO : this.dwf.findByFinder(finderParcelas)) {
			Collection<WrapperVO> dtlsDespColl = this.dwf.findByFinder("TimDetalhamento", "DTLPARCELA=? AND DTLFINDESP IS NOT NULL", parcelaVO.get("NUFIN"));
			for (WrapperVO dtlDespVO : dtlsDespColl) {
				despHelper.cancelarFinDespesaAluguelExtinto(dtlDespVO);
			}
		}
	}

	/**
	 * Uses the `DTNEG` of the closing installment as the cutoff. Unsettled 'AL' installments of
	 * this negotiation due strictly later, and not marked as renegotiation origin, are
	 * extinguished. Example: with `DTNEG` 10 March, an installment due 10 March stays and one due
	 * 10 April is extinguished.
	 */
	private void extinguirParcelas(DynamicVO negociacaoVO) throws Exception {

		Collection<WrapperVO> fechamentoList = AlugueisNegociacaoHelper.getParcelasFechamento(negociacaoVO.asBigDecimal("LCRCONTRATO"));
		if (fechamentoList.isEmpty()) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01443", new MGEModelException("Para extinguir um contrato de locação é necessário existir alguma parcela do tipo 'Fechamento' com pelo menos um detalhamento."));
		}

		// Only the first element returned is used as the cutoff source.
		WrapperVO fechamentoVO = fechamentoList.iterator().next();

		FinderWrapper finderParcelas = new FinderWrapper("Financeiro", "");
		finderParcelas.setWhere("this.TIMCONTRATOLOC = ? AND this.TIMNEGOCIACAO = ? AND this.DHBAIXA IS NULL AND this.TIMORIGEM = 'AL' AND DTVENCINIC > ? AND nullValue(TIMORIGRENEG,'N')='N'");
		finderParcelas.setFinderArguments(new Object[] { negociacaoVO.asBigDecimal("LCRCONTRATO"), negociacaoVO.asBigDecimal("LCRCONTADOR"), fechamentoVO.asTimestamp("DTNEG") });
		finderParcelas.setMaxResults(-1);

		Collection<WrapperVO> parcelasAbertas = this.dwf.findByFinder(finderParcelas);

		TituloLocker locker = new TituloLocker();
		for (final WrapperVO aluguelVO : parcelasAbertas) {
			BigDecimal nufin = aluguelVO.asBigDecimal("NUFIN");
			// Each installment is extinguished inside a lock keyed by its `NUFIN`. `aluguelVO` is
			// final so the anonymous block can capture it.
			locker.execute(nufin, new TituloLocker.LockedBlock() {
				@Override
				public void execute() throws Exception {
					extinguirParcela(aluguelVO);
				}
			});
		}

	}

	private void extinguirParcela(WrapperVO aluguelVO) throws Exception {
		boolean repassouGarantido = aluguelVO.get("TIMDHGERREPPARCIAL") != null;
		boolean repassouParcial = aluguelVO.get("TIMDHGERREPASSE") != null;

		// Se houver repasse gerado, cancela (quando nenhum foi baixado) e compensa
		if (repassouParcial || repassouGarantido) {
			// Transfer titles ('RP'/'RB', `RECDESP` ±1) originated from this installment.
			Collection<WrapperVO> repassesColl = this.dwf.findByFinder("Financeiro", "ABS(RECDESP)=1 AND TIMNUFINORIG=? AND TIMORIGEM IN ('RP','RB')", aluguelVO.get("NUFIN"));
			boolean haRepasseBaixado = false;

			for (WrapperVO repasseVO : repassesColl) {
				if (repasseVO.get("DHBAIXA") != null) {
					haRepasseBaixado = true;
					break;
				}
			}

			// A single settled transfer is enough to skip cancellation; the installment then goes
			// straight to compensation.
			if (!haRepasseBaixado) {
				for (WrapperVO repasseVO : repassesColl) {
					Collection<WrapperVO> notasColl = this.dwf.findByFinder("CabecalhoNota", "TIMNUFINORIG = ?", repasseVO.get("NUFIN"));
					for (WrapperVO notaVO : notasColl) {
						// Notes that `ComercialUtils` will not let be deleted are detached by
						// nulling `TIMNUFINORIG` before the transfers are cancelled.
						if (!ComercialUtils.permiteExclusao(notaVO)) {
							if (notaVO.get("TIMNUFINORIG") != null) {
								notaVO.set("TIMNUFINORIG", null);
								notaVO.persist();
							}
						}
					}
				}

				RepassesAluguelHelper.cancelar(aluguelVO.asBigDecimal("NUFIN"), repassouGarantido, repassouParcial);
			}
			// Refreshes the installment after cancellation may have changed it and before it is
			// compensated and persisted.
			aluguelVO.reloadVO();

			this.compensarNegarRepasse(aluguelVO);
		}

		// `RECDESP` 0 with origin 'EA' is the extinguished mark that the query in `finalizar`
		// relies on.
		aluguelVO.setProperty("RECDESP", BigDecimal.ZERO);
		if ("AL".equals(aluguelVO.getProperty("TIMORIGEM")))
			aluguelVO.setProperty("TIMORIGEM", "EA");
		aluguelVO.persist();
	}

	/**
	 * Compensates and settles every open transfer of the installment. It then nets the settled
	 * ones as `VLRBAIXA` × `RECDESP`, and if the net exceeds one cent, creates a title and detail
	 * entry for the difference. Example: settled transfers of 300 and 200, both with `RECDESP` -1,
	 * net to -500.
	 */
	private void compensarNegarRepasse(WrapperVO aluguelVO) throws Exception {
		Collection<WrapperVO> repassesColl = this.dwf.findByFinder("Financeiro", "ABS(RECDESP)=1 AND TIMNUFINORIG=? AND TIMORIGEM IN ('RP','RB')", aluguelVO.get("NUFIN"));
		if (repassesColl.isEmpty()) {
			return;
		}

		Collection<WrapperVO> repassesAbertosColl = new ArrayList<>();
		Collection<WrapperVO> repassesBaixadosColl = new ArrayList<>();
		BigDecimal valorRepasseBaixado = BigDecimal.ZERO;
		DynamicVO firstRepasseVO = null;

		for (WrapperVO repasseVO : repassesColl) {
			if (repasseVO.get("DHBAIXA") != null) {
				// Missing values count as zero, so a settled transfer without `VLRBAIXA` adds
				// nothing.
				valorRepasseBaixado = valorRepasseBaixado.add(repasseVO.asBigDecimalOrZero("VLRBAIXA").multiply(repasseVO.asBigDecimalOrZero("RECDESP"), MathContext.DECIMAL128));
				repassesBaixadosColl.add(repasseVO);
			} else if (repasseVO.get("DHBAIXA") == null) {
				repassesAbertosColl.add(repasseVO);
			}

			// Seta como repasse principal o repasse do Proprietario
			if ((firstRepasseVO == null) && "RP".equals(repasseVO.asString("TIMORIGEM"))) {
				firstRepasseVO = (DynamicVO) repasseVO.getValueObject();
			}
		}

		if (firstRepasseVO == null) {
			firstRepasseVO = repassesColl.iterator().next();
		}

		// The copy has its key, `NUFIN`, references and contact cleared so it is inserted as a new
		// 'RP' title.
		DynamicVO repasseDifVO = ComercialUtils.duplicar("Financeiro", firstRepasseVO);
		repasseDifVO.setPrimaryKey(null);
		repasseDifVO.setProperty("NUFIN", null);
		repasseDifVO.clearReferences();
		repasseDifVO.setProperty("TIMORIGEM", "RP");
		repasseDifVO.setProperty("CODCONTATO", null);

		CompensarRepasse compensarRepLoc = new CompensarRepasse();
		// Compensa e baixa os repasses em aberto
		for (WrapperVO repasseAbertoVO : repassesAbertosColl) {
			compensarRepLoc.compensarBaixarRepasse(repasseAbertoVO);
		}

		// Se o valor baixado do repasse estiver incorreto, cria novo
		// para compensar
		if (valorRepasseBaixado.abs().compareTo(new BigDecimal("0.01")) > 0) {

			BigDecimal paramTopRep = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timtoprep");
			BigDecimal paramTopRepRecCom = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timtoprepreccom");

			String recebeDe = null;
			String repassaPara = null;

			// Se o total baixado do repasse estiver negativo (situação
			// ruim)
			if (valorRepasseBaixado.compareTo(BigDecimal.ZERO) < 0) {
				recebeDe = "L";
				repassaPara = "A";

				DynamicVO topVO = ComercialUtils.getTipoOperacao(paramTopRepRecCom);
				repasseDifVO.setProperty("CODTIPOPER", topVO.getProperty("CODTIPOPER"));
				repasseDifVO.setProperty("DHTIPOPER", topVO.getProperty("DHALTER"));
				repasseDifVO.setProperty("VLRDESDOB", NumberUtil.round(valorRepasseBaixado.abs()));
				repasseDifVO.setProperty("RECDESP", BigDecimal.ONE);
				repasseDifVO.setProperty("DESDOBDUPL", "ZZ");
				repasseDifVO.setProperty("HISTORICO", "Título para compensar repasse indevido");

				this.dwf.createEntity("Financeiro", repasseDifVO);
			} else {
				// A positive net yields a payable of the rounded amount with `RECDESP` -1, using
				// the `timtoprep` operation type.
				recebeDe = "A";
				repassaPara = "L";

				DynamicVO topVO = ComercialUtils.getTipoOperacao(paramTopRep);
				repasseDifVO.setProperty("CODTIPOPER", topVO.getProperty("CODTIPOPER"));
				repasseDifVO.setProperty("DHTIPOPER", topVO.getProperty("DHALTER"));
				repasseDifVO.setProperty("VLRDESDOB", NumberUtil.round(valorRepasseBaixado.abs()));
				repasseDifVO.setProperty("RECDESP", BigDecimal.ONE.negate());
				repasseDifVO.setProperty("HISTORICO", "Título para complementar repasse a menor");

				// A 'ZZ' `DESDOBDUPL` copied from the template is blanked here, while the
				// receivable branch sets 'ZZ'.
				if ("ZZ".equals(repasseDifVO.asString("DESDOBDUPL"))) {
					repasseDifVO.setProperty("DESDOBDUPL", "");
				}

				this.dwf.createEntity("Financeiro", repasseDifVO);
			}

			// Cria detalhamento parcela repasse complementar/compensação
			BigDecimal paramHistDtlNegRep = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtlnegrep");
			// The detail mirrors the new title. It takes the absolute rounded net, the direction
			// pair chosen above, and a text that depends on the sign. Zero cannot reach here
			// because of the one-cent check.
			DynamicVO dtlNegRepVO = DetalhamentoHelper.buildFromHistorico(paramHistDtlNegRep, repasseDifVO);
			dtlNegRepVO.setProperty("DTLRECEBEDE", recebeDe);
			dtlNegRepVO.setProperty("DTLREPASSAPARA", repassaPara);
			dtlNegRepVO.setProperty("DTLVALOR", NumberUtil.round(valorRepasseBaixado.abs()));

			String dtlComplemento = null;
			if (NumberUtil.maiorQueZero(valorRepasseBaixado)) {
				dtlComplemento = "Complemento de repasse realizado a menor";
			} else {
				dtlComplemento = "Compensação de repasse realizado a maior";
			}
			dtlComplemento += " ref. Nro único " + aluguelVO.get("NUFIN");
			dtlNegRepVO.setProperty("DTLCOMPLEMENTO", dtlComplemento);

			this.dwf.createEntity("TimDetalhamento", dtlNegRepVO);
		}
	}

	/**
	 * Counts unsettled titles of the contract with nonzero `RECDESP` and both `LINHADIGITAVEL` and
	 * `NOSSONUM` filled. It also counts contract rows whose stage is not 'EF'.
	 */
	private void validarParcelaComLinhaDigitavelSemBaixa(BigDecimal loccodigo) throws Exception {
		
		StringBuilder sqlValidaLinha = new StringBuilder();
		sqlValidaLinha.append(" SELECT COUNT(1) FROM TGFFIN ");
		sqlValidaLinha.append(" WHERE TIMCONTRATOLOC = ? ");
		sqlValidaLinha.append(" AND RECDESP <> 0 ");
		sqlValidaLinha.append(" AND DHBAIXA IS NULL ");
		sqlValidaLinha.append(" AND LINHADIGITAVEL IS NOT NULL ");
		sqlValidaLinha.append(" AND NOSSONUM IS NOT NULL ");
		BigDecimal validarParcelaComLinhaDigitavel = Query.findBigDecimal(sqlValidaLinha.toString(), new Object[] { loccodigo });
		
		StringBuilder sqlContratoNaoAtivo = new StringBuilder();
		sqlContratoNaoAtivo.append(" SELECT COUNT(1) FROM TIMLOC ");
		sqlContratoNaoAtivo.append(" WHERE LOCCODIGO = ? ");
		sqlContratoNaoAtivo.append(" AND LOCESTAGIO <> 'EF' ");
		
		BigDecimal validarContratoNaoAtivo = Query.findBigDecimal(sqlContratoNaoAtivo.toString(), new Object[] { loccodigo });
				
		// Throws only when such titles exist and no row of this code has a stage other than 'EF'.
		// Example: 2 titles with stage 'EF' fails, while a stage other than 'EF' gives a second
		// count of 1 and passes. A null count skips the check.
		if (validarParcelaComLinhaDigitavel != null && validarContratoNaoAtivo != null && validarParcelaComLinhaDigitavel.compareTo(BigDecimal.ZERO) > 0 && validarContratoNaoAtivo.compareTo(BigDecimal.ZERO) == 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01444", new MGEModelException("Não é possível finalizar contrato ativo com financeiro com linha digitável e nosso numero gerado(a) sem estar baixada."));	
		}
	}
}
