/*
 * Keeps rental-installment detail records (TimDetalhamento) and the Financeiro titles tied to them
 * consistent. A detail can generate a payable title, and later edits flow both ways: detail edits
 * go to the title, and title edits go back to the details or become complement details on rent
 * installments. The session property ATUALIZANDO_DTL_DESPESA is set while title-side changes are
 * written into details, so the detail-to-title propagation skips those writes instead of echoing
 * them back. Other routines move a detail onto a standalone title with an offsetting detail and
 * reverse that, cancel generated payables, and undo a compensation settlement.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.utils.CompensacaoFinanceiraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DespesaVinculadaHelper {
	/**
	 * Session key set to true by atualizarDetalhamentosDespesa while it persists details;
	 * atualizarFinanceiroDespesa reads it and returns at once, so a title edit that updates a
	 * detail does not trigger a write back to the same title.
	 */
	private static final String ATUALIZANDO_DTL_DESPESA = DespesaVinculadaHelper.class.getName() + ".atualizando.dtl.despesa";
	private static final String ATUALIZANDO_FIN_DESPESA = DespesaVinculadaHelper.class.getName() + ".atualizando.fin.despesa";

	/**
	 * Facade shared by all instance methods; the static methods create their own facade instead.
	 */
	private EntityFacadeW dwf;

	public DespesaVinculadaHelper() {
		this.dwf = EntityFacadeW.newDWF();

	}

	/**
	 * Cria despesas baseadas nos detalhamentos.
	 */

	public void incluirFinDespesaAluguel(WrapperVO aluguelVO, WrapperVO dtlOrigDespVO) throws Exception {

		EntityFacadeW dwfFacade = this.dwf;

		// The detail type, looked up by DTLHISTORICO, decides whether generation is allowed
		// (HCBGERADESP) and supplies the nature code and history label for the new title.
		WrapperVO tipoDtlAluguelVO = dwfFacade.findByPK("TimTipoDetalhamento", dtlOrigDespVO.asBigDecimal("DTLHISTORICO"));
		// Every check below throws a registered MGEModelException with its own code, so nothing is
		// created unless all of them pass.
		if (!tipoDtlAluguelVO.asBoolean("HCBGERADESP"))
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00049", new MGEModelException("Este Tipo de Detalhamento não está parametrizado para geração de despesas."));

		// Only details whose DTLREPASSAPARA is "A" may generate a payable.
		if (!"A".equals(dtlOrigDespVO.asString("DTLREPASSAPARA")))
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00050", new MGEModelException("Não é possível gerar despesa para detalhamentos que não são repassados à Administradora."));

		// The partner and due date become CODPARC and the title dates, so both must be filled.
		if (dtlOrigDespVO.getProperty("DTLPARCDESP") == null || dtlOrigDespVO.getProperty("DTLDTVENCDESP") == null)
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00051", new MGEModelException("Não é possível gerar despesa com os campos 'Parceiro para despesa' e 'Dt. Vencimento Despesa' vazios."));

		// A detail already linked through DTLFINDESP cannot get a second title.
		if (dtlOrigDespVO.getProperty("DTLFINDESP") != null)
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00052", new MGEModelException("Não é permitido gerar nova despesa de detalhamento que já possui despesa vinculada."));

		if (tipoDtlAluguelVO.getProperty("HCBNATUREZA") == null)
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00053", new MGEModelException("Não é possível gerar despesa com o campo 'Natureza' do Tipo de Detalhamento vazio."));

		DynamicVO finDespVO = dwfFacade.newVO("Financeiro");

		finDespVO.setProperty("CODNAT", tipoDtlAluguelVO.asBigDecimal("HCBNATUREZA"));
		finDespVO.setProperty("HISTORICO", "Contas a pagar gerada para o detalhamento de " + tipoDtlAluguelVO.asString("HCBHISTORICO") + " no aluguel " + aluguelVO.asBigDecimal("NUFIN") + ".");

		finDespVO.setProperty("CODPROJ", aluguelVO.asBigDecimal("CODPROJ"));
		finDespVO.setProperty("CODTIPOPER", aluguelVO.asBigDecimal("CODTIPOPER"));
		finDespVO.setProperty("DHTIPOPER", aluguelVO.asTimestamp("DHTIPOPER"));
		finDespVO.setProperty("CODTIPTIT", aluguelVO.asBigDecimal("CODTIPTIT"));
		finDespVO.setProperty("CODCENCUS", aluguelVO.asBigDecimal("CODCENCUS"));
		finDespVO.setProperty("CODCTABCOINT", aluguelVO.asBigDecimal("CODCTABCOINT"));

		finDespVO.setProperty("CODPARC", dtlOrigDespVO.asBigDecimal("DTLPARCDESP"));
		finDespVO.setProperty("VLRDESDOB", dtlOrigDespVO.asBigDecimal("DTLVALOR"));
		// The detail's due date is used for DTNEG, DTVENC and DTVENCINIC alike.
		finDespVO.setProperty("DTNEG", dtlOrigDespVO.asTimestamp("DTLDTVENCDESP"));
		finDespVO.setProperty("DTVENC", dtlOrigDespVO.asTimestamp("DTLDTVENCDESP"));
		finDespVO.setProperty("DTVENCINIC", dtlOrigDespVO.asTimestamp("DTLDTVENCDESP"));
		// RECDESP -1 marks the title as payable; the rent installments queried in this class use
		// RECDESP = 1.
		finDespVO.setProperty("RECDESP", java.math.BigDecimal.ONE.negate());
		finDespVO.setProperty("CODEMP", aluguelVO.asBigDecimal("CODEMP"));
		finDespVO.setProperty("CODBCO", aluguelVO.asBigDecimal("CODBCO"));
		// NUMNOTA receives the contract number, so the title can be found by contract.
		finDespVO.setProperty("NUMNOTA", aluguelVO.asBigDecimal("TIMCONTRATOLOC"));

		finDespVO.setProperty("TIMCONTRATOLOC", aluguelVO.asBigDecimal("TIMCONTRATOLOC"));
		finDespVO.setProperty("TIMNEGOCIACAO", aluguelVO.asBigDecimal("TIMNEGOCIACAO"));
		// Origin "DV" is also used by desvincularParcelas; buscarDtlsDespOrigem filters on the
		// origin of the detail's parent installment, not on this title.
		finDespVO.setProperty("TIMORIGEM", "DV");

		dwfFacade.createEntity("Financeiro", finDespVO);

		// NUFIN is read back from the VO after createEntity and stored on the detail; persisting
		// it makes the DTLFINDESP check above reject a second generation.
		dtlOrigDespVO.setProperty("DTLFINDESP", finDespVO.getProperty("NUFIN"));
		dtlOrigDespVO.persist();
	}

	/**
	 * Pushes a detail's partner, due date and value changes onto its linked payable title.
	 */
	public void atualizarFinanceiroDespesa(DynamicVO detalhamentoDespVO, ModifingFields modFields) throws Exception {
		// True only while atualizarDetalhamentosDespesa is running, so the change came from the
		// title itself and needs no copy back.
		boolean atualizandoFinDesp = JapeSession.getPropertyAsBoolean(ATUALIZANDO_DTL_DESPESA, false);
		if (atualizandoFinDesp) {
			return;
		}

		// Assumes the detail already has DTLFINDESP; the title is loaded by that key.
		WrapperVO finDespVO = this.dwf.findByPK("Financeiro", detalhamentoDespVO.asBigDecimal("DTLFINDESP"));

		BigDecimal qtdDtlsDespesa = getQtdDtlsDespOrigem(finDespVO.asBigDecimal("NUFIN"));
		// A title shared by several details cannot take a single detail's partner, value or date.
		// Example: two details linked, count 2 compares above 1, so editing DTLVALOR on either one
		// throws TIM_E00054.
		if (qtdDtlsDespesa.compareTo(BigDecimal.ONE) > 0 && modFields.isModifingAny("DTLPARCDESP,DTLVALOR,DTLDTVENCDESP"))
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E00054",
					new Exception("Não é possível alterar os campos " + MetaUtil.listFields("TimDetalhamento", "DTLPARCDESP,DTLVALOR,DTLDTVENCDESP".split(",")) + " para detalhamentos vinculados à uma despesa, que está vinculada a mais de um detalhamento."));

		// Printed, settled or remitted titles are frozen for the same three fields; changes to
		// other detail fields still pass.
		if ((FinanceiroUtil.isTituloImpresso(finDespVO) || FinanceiroUtil.isAluguelBaixado(finDespVO)) && modFields.isModifingAny("DTLPARCDESP,DTLVALOR,DTLDTVENCDESP"))
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00055",
					new MGEModelException("Não é possível alterar o valor de um título impresso, baixado, ou com o campo 'Nro Remessa' preenchido."));

		// Only fields actually being modified are copied, and the title is persisted only if at
		// least one was. DTLDTVENCDESP updates DTVENC only; DTNEG and DTVENCINIC keep their
		// values.
		boolean salvar = false;
		if (modFields.isModifing("DTLPARCDESP")) {
			finDespVO.setProperty("CODPARC", modFields.getNewValue("DTLPARCDESP"));
			salvar = true;
		}
		if (modFields.isModifing("DTLDTVENCDESP")) {
			finDespVO.setProperty("DTVENC", modFields.getNewValue("DTLDTVENCDESP"));
			salvar = true;
		}
		if (modFields.isModifing("DTLVALOR")) {
			finDespVO.setProperty("VLRDESDOB", modFields.getNewValue("DTLVALOR"));
			salvar = true;
		}
		if (salvar) {
			finDespVO.persist();
		}

	}

	/**
	 * Without modified-field information nothing is checked. Otherwise RECDESP may not change
	 * while any detail under an AL, AV or FC installment points to this title.
	 */
	public void validarFinanceiroDespesa(DynamicVO finDespVO, ModifingFields finDespModFields) throws Exception {
		if (finDespModFields != null) {
			Collection<WrapperVO> dtlsDespOrigem = buscarDtlsDespOrigem(finDespVO.asBigDecimal("NUFIN"));

			if (!dtlsDespOrigem.isEmpty() && finDespModFields.isModifing("RECDESP")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00056",
						new MGEModelException("Não é possível alterar o campo 'Receita/Despesa' de um título vinculado à um detalhamento. Cancele o financeiro pela tela 'Aluguéis e Repasses'. "));
			}
		}
	}

	/**
	 * Reverse of atualizarFinanceiroDespesa: takes an edit on a payable title and applies it to
	 * the details that generated it. The details are looked up by buscarDtlsDespOrigem and handled
	 * differently for one linked detail and for several.
	 */
	public void atualizarDetalhamentosDespesa(DynamicVO finDespVO, ModifingFields finDespModFields) throws Exception {
		try {

			// Raised before any detail is persisted so that their change events do not write back
			// into this title; the finally block resets it to false on any exit.
			JapeSession.putProperty(ATUALIZANDO_DTL_DESPESA, true);

			if (finDespModFields != null) {

				Collection<WrapperVO> dtlsDespOrigemColl = buscarDtlsDespOrigem(finDespVO.asBigDecimal("NUFIN"));

				if (dtlsDespOrigemColl.size() > 0) {
					// Single linked detail: whether it can be edited directly depends on the state
					// of its rent installment (DTLPARCELA).
					if (dtlsDespOrigemColl.size() == 1) {
						WrapperVO dtlOrigemVO = dtlsDespOrigemColl.iterator().next();
						WrapperVO finOrigemVO = this.dwf.findByPK("Financeiro", dtlOrigemVO.get("DTLPARCELA"));

						// Open installment: value, partner and due date are copied onto the
						// detail, each only when the title's new value differs from the detail's.
						if (!FinanceiroUtil.isTituloImpresso(finOrigemVO) && !FinanceiroUtil.isAluguelBaixado(finOrigemVO)) {
							boolean salvar = false;
							if (finDespModFields.isModifing("VLRDESDOB") && dtlOrigemVO.asBigDecimal("DTLVALOR").compareTo(finDespVO.asBigDecimal("VLRDESDOB")) != 0) {
								dtlOrigemVO.setProperty("DTLVALOR", finDespVO.asBigDecimal("VLRDESDOB"));
								salvar = true;
							}
							if (finDespModFields.isModifing("CODPARC") && dtlOrigemVO.asBigDecimal("DTLPARCDESP").compareTo(finDespVO.asBigDecimal("CODPARC")) != 0) {
								dtlOrigemVO.setProperty("DTLPARCDESP", finDespVO.asBigDecimal("CODPARC"));
								salvar = true;
							}
							if (finDespModFields.isModifing("DTVENC") && dtlOrigemVO.asTimestamp("DTLDTVENCDESP").compareTo(finDespVO.asTimestamp("DTVENC")) != 0) {
								dtlOrigemVO.setProperty("DTLDTVENCDESP", finDespVO.asTimestamp("DTVENC"));
								salvar = true;
							}

							if (salvar) {
								dtlOrigemVO.persist();
							}
						} else if (finDespModFields.isModifing("VLRDESDOB")) {

							java.math.BigDecimal nufinProxParcela = buscarNufinProximoAluguel(finOrigemVO.asBigDecimal("NUFIN"));
							if (nufinProxParcela == null)
								throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00057", new MGEModelException("Não foi possível identificar o próximo aluguel do contrato. Verifique as parcelas disponíveis e tente novamente."));
							// Difference between the title's new value and the detail's current
							// value. Example: detail 100.00, title changed to 130.00, complement
							// 30.00; changed to 80.00, complement -20.00, which
							// clonarDtlDespParaProximoAluguel stores as 20.00 on the inverted
							// side.
							java.math.BigDecimal valor = finDespVO.asBigDecimal("VLRDESDOB").subtract(dtlOrigemVO.asBigDecimal("DTLVALOR"));
							clonarDtlDespParaProximoAluguel(dtlOrigemVO, nufinProxParcela, valor);
						}
					} else if (dtlsDespOrigemColl.size() > 1) {
						if (finDespModFields.isModifing("CODPARC") || finDespModFields.isModifing("DTVENC")) {
							for (WrapperVO dtlOrigemVO : dtlsDespOrigemColl) {
								boolean salvar = false;
								if (finDespModFields.isModifing("CODPARC") && dtlOrigemVO.asBigDecimal("DTLPARCDESP").compareTo(finDespVO.asBigDecimal("CODPARC")) != 0) {
									dtlOrigemVO.setProperty("DTLPARCDESP", finDespVO.asBigDecimal("CODPARC"));
									salvar = true;
								}
								if (finDespModFields.isModifing("DTVENC") && dtlOrigemVO.asTimestamp("DTLDTVENCDESP").compareTo(finDespVO.asTimestamp("DTVENC")) != 0) {
									dtlOrigemVO.setProperty("DTLDTVENCDESP", finDespVO.asTimestamp("DTVENC"));
									salvar = true;
								}
								if (salvar) {
									dtlOrigemVO.persist();
								}
							}
						}

						// A value change counts only when it no longer matches the net total of
						// the details (side "A" positive, others negative).
						if (finDespModFields.isModifing("VLRDESDOB")) {
							java.math.BigDecimal vlrDesdobDespesa = (java.math.BigDecimal) finDespModFields.getNewValue("VLRDESDOB");
							java.math.BigDecimal totalDespesaAluguel = getTotalDtlsDespOrigem(dtlsDespOrigemColl);
							if (vlrDesdobDespesa.compareTo(totalDespesaAluguel) != 0) {
								// The difference is new minus old title value, not new minus
								// detail total. Example: 300.00 changed to 330.00 gives 30.00.
								java.math.BigDecimal diffValor = ((java.math.BigDecimal) finDespModFields.getNewValue("VLRDESDOB")).subtract((java.math.BigDecimal) finDespModFields.getOldValue("VLRDESDOB"));

								// For each rent installment that is still open (receivable, not
								// settled, no bank number, no remittance), sums the signed values
								// of its details linked to this title and takes the highest detail
								// code as the one to clone.
								StringBuilder sqlTotalAbertoDtlOrigem = new StringBuilder();
								sqlTotalAbertoDtlOrigem.append(" SELECT ");
								sqlTotalAbertoDtlOrigem.append(" 	SUM(DTL.DTLVALOR * CASE WHEN DTL.DTLREPASSAPARA = 'A' THEN 1 ELSE -1 END) DTLVALOR, ");
								sqlTotalAbertoDtlOrigem.append(" 	MAX(DTL.DTLCODIGO) DTLCODIGO, ");
								sqlTotalAbertoDtlOrigem.append(" 	DTL.DTLPARCELA ");
								sqlTotalAbertoDtlOrigem.append(" FROM TIMDTL DTL ");
								sqlTotalAbertoDtlOrigem.append(" INNER JOIN TGFFIN FIN ON FIN.NUFIN = DTL.DTLPARCELA ");
								sqlTotalAbertoDtlOrigem.append(" WHERE DTL.DTLFINDESP = ? ");
								sqlTotalAbertoDtlOrigem.append(" AND FIN.RECDESP = 1 ");
								sqlTotalAbertoDtlOrigem.append(" AND FIN.DHBAIXA IS NULL ");
								sqlTotalAbertoDtlOrigem.append(" AND (FIN.NOSSONUM IS NULL AND FIN.NUMREMESSA IS NULL) ");
								sqlTotalAbertoDtlOrigem.append(" GROUP BY DTL.DTLPARCELA ");
								ResultSetVisitor rsetTotalAbertoDtlOrigem = Query.execute(sqlTotalAbertoDtlOrigem.toString(), finDespVO.asBigDecimal("NUFIN"));

								// No open installment remains, so the whole difference goes to the
								// next rent installment after the first linked detail's
								// installment.
								if (rsetTotalAbertoDtlOrigem.getRows().isEmpty()) {
									WrapperVO dtlOrigemVO = dtlsDespOrigemColl.iterator().next();

									java.math.BigDecimal nufinProxParcela = buscarNufinProximoAluguel(dtlOrigemVO.asBigDecimal("DTLPARCELA"));
									if (nufinProxParcela == null)
										throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00057", new MGEModelException("Não foi possível identificar o próximo aluguel do contrato. Verifique as parcelas disponíveis e tente novamente."));
									clonarDtlDespParaProximoAluguel(dtlOrigemVO, nufinProxParcela, diffValor);
								} else {
									// Splits the difference in proportion to each open
									// installment's signed total. Example: totals 100 and 200, sum
									// 300, difference 30, giving 100/300*30 = 10 and 200/300*30 =
									// 20, each rounded to two decimals when cloned.
									java.math.BigDecimal vlrTotLiberado = BigDecimal.ZERO;
									for (Map<String, Object> rowTotalDtlOrigem : rsetTotalAbertoDtlOrigem.getRows()) {
										vlrTotLiberado = vlrTotLiberado.add((java.math.BigDecimal) rowTotalDtlOrigem.get("DTLVALOR"));
									}

									for (Map<String, Object> rowTotalDtlOrigem : rsetTotalAbertoDtlOrigem.getRows()) {
										java.math.BigDecimal dtlValor = (java.math.BigDecimal) rowTotalDtlOrigem.get("DTLVALOR");
										java.math.BigDecimal valor = dtlValor.divide(vlrTotLiberado, MathContext.DECIMAL64).multiply(diffValor, MathContext.DECIMAL64);
										WrapperVO dtlOrigemVO = this.dwf.findByPK("TimDetalhamento", new Object[] { rowTotalDtlOrigem.get("DTLPARCELA"), rowTotalDtlOrigem.get("DTLCODIGO") });
										// Here the complement is added to that same open
										// installment, not to a following one.
										clonarDtlDespParaProximoAluguel(dtlOrigemVO, dtlOrigemVO.asBigDecimal("DTLPARCELA"), valor);
									}
								}
							}
						}
					}
				}

			}
		} finally {
			JapeSession.putProperty(ATUALIZANDO_DTL_DESPESA, false);
		}
	}

	/**
	 * Order matters: the repasse must not be generated yet, the detail type must equal the
	 * compensation type held by RepassesAluguelHelper, and an acerto number must exist. Only after
	 * these checks is the settlement undone and the detail removed.
	 */
	public void cancelarCompensacao(WrapperVO dtlCompensacaoVO) throws Exception {
		RepassesAluguelHelper helper = new RepassesAluguelHelper();
		java.math.BigDecimal paramtipoDtlcomp = helper.paramHisDtlComRep;
		java.math.BigDecimal dtlHistorico = dtlCompensacaoVO.asBigDecimal("DTLHISTORICO");
		java.math.BigDecimal dtlNuAcerto = dtlCompensacaoVO.asBigDecimal("DTLNUACERTO");
		if (dtlCompensacaoVO.getProperty("DTLDHGERREPASSE") != null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00058", new MGEModelException(" É necessário cancelar o repasse desta parcela para cancelar esta compensação."));
		}

		if (paramtipoDtlcomp.compareTo(dtlHistorico) != 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00059", new MGEModelException("Este tipo de detalhamento não é de compensação de repasse."));
		}
		if (dtlCompensacaoVO.getProperty("DTLNUACERTO") == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00060", new MGEModelException("Este detalhamento de compensação não pode ser cancelado, pois não possui um nro de acerto vinculado."));
		}
		desfazerCompensacao(dtlNuAcerto);
		dtlCompensacaoVO.remove();
	}

	private void clonarDtlDespParaProximoAluguel(DynamicVO dtlOrigemVO, java.math.BigDecimal nuFinDestino, java.math.BigDecimal dtlValor) throws Exception {
		// Rounded first, so amounts below half a cent become zero and produce no clone. Example:
		// 0.004 rounds to 0.00 and nothing is created.
		dtlValor = BigDecimalUtil.getRounded(dtlValor, 2);
		if (dtlValor.compareTo(BigDecimal.ZERO) != 0) {
			DynamicVO novaDetaVO = DetalhamentoHelper.duplicar(dtlOrigemVO);
			// The code is cleared so that the clone does not reuse the origin's key when it is
			// created under the target installment.
			novaDetaVO.setProperty("DTLCODIGO", null);
			novaDetaVO.setProperty("DTLPARCELA", nuFinDestino);

			// The clone stays linked to the same payable, partner and due date as its origin.
			novaDetaVO.setProperty("DTLFINDESP", dtlOrigemVO.getProperty("DTLFINDESP"));
			novaDetaVO.setProperty("DTLPARCDESP", dtlOrigemVO.getProperty("DTLPARCDESP"));
			novaDetaVO.setProperty("DTLDTVENCDESP", dtlOrigemVO.getProperty("DTLDTVENCDESP"));

			// Two independent flips: the first puts the clone on side "A" whatever the origin had,
			// and the second reverses that for a negative amount, since the stored value is always
			// its absolute value. Example: -12.50 from an "A" origin is flipped once and stored as
			// 12.50.
			if (!"A".equals(novaDetaVO.asString("DTLREPASSAPARA"))) {
				DetalhamentoHelper.inverterRecebeRepassa(novaDetaVO);
			}

			if (dtlValor.compareTo(BigDecimal.ZERO) < 0) {
				DetalhamentoHelper.inverterRecebeRepassa(novaDetaVO);
			}

			novaDetaVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(dtlValor.abs(), 2));
			// The complement text records the payable NUFIN, which ties the clone to the title
			// edit that produced it.
			Object dtlDescricao = "Complemento de valor. NUFIN: " + dtlOrigemVO.asBigDecimal("DTLFINDESP");
			novaDetaVO.setProperty("DTLCOMPLEMENTO", dtlDescricao);

			this.dwf.createEntity("TimDetalhamento", novaDetaVO);
		}
	}

	/**
	 * Returns the NUFIN of the earliest later rent installment of the same contract and
	 * negotiation that can still receive a detail. It must have origin AL or FC, be receivable and
	 * unsettled, have no full or partial repasse, no bank number or remittance, and not come from
	 * a renegotiation. Callers treat null as none found and raise TIM_E00057.
	 */
	private java.math.BigDecimal buscarNufinProximoAluguel(java.math.BigDecimal nuFinAluguel) throws Exception {
		DynamicVO aluguelVO = this.dwf.findByPK("Financeiro", nuFinAluguel);

		StringBuilder sqlProxParcela = new StringBuilder();
		sqlProxParcela.append(" SELECT ");
		sqlProxParcela.append(" 	FIN.NUFIN ");
		sqlProxParcela.append(" FROM TGFFIN FIN ");
		sqlProxParcela.append(" WHERE FIN.TIMORIGEM IN('AL','FC') ");
		sqlProxParcela.append(" AND FIN.RECDESP = 1 ");
		sqlProxParcela.append(" AND FIN.DHBAIXA IS NULL ");
		sqlProxParcela.append(" AND FIN.TIMDHGERREPASSE IS NULL ");
		sqlProxParcela.append(" AND FIN.TIMDHGERREPPARCIAL IS NULL ");
		// Strictly later than the given installment's initial due date (date part only), so the
		// given installment itself is never returned; ORDER BY puts the nearest one first.
		sqlProxParcela.append(" AND FIN.DTVENCINIC > onlydate(?) ");
		sqlProxParcela.append(" AND FIN.TIMCONTRATOLOC = ? ");
		sqlProxParcela.append(" AND FIN.TIMNEGOCIACAO = ? ");
		sqlProxParcela.append(" AND FIN.NOSSONUM IS NULL ");
		sqlProxParcela.append(" AND FIN.NUMREMESSA IS NULL ");
		sqlProxParcela.append(" AND nullValue(FIN.TIMORIGRENEG,'N') = 'N' ");
		sqlProxParcela.append(" ORDER BY FIN.DTVENCINIC ");

		Object[] paramsProxAluguel = new Object[] { aluguelVO.asTimestamp("DTVENCINIC"), aluguelVO.asBigDecimal("TIMCONTRATOLOC"), aluguelVO.asBigDecimal("TIMNEGOCIACAO") };
		return Query.findBigDecimal(sqlProxParcela.toString(), paramsProxAluguel);
	}

	/**
	 * Signed value of a detail: positive when DTLREPASSAPARA is "A", negative otherwise, with a
	 * null value read as zero.
	 */
	private BigDecimal getValorLiquidoDtlDesp(WrapperVO dtlOrigemVO) throws Exception {
		BigDecimal valorSomar = BigDecimal.ZERO;
		if ("A".equals(dtlOrigemVO.asString("DTLREPASSAPARA"))) {
			valorSomar = dtlOrigemVO.asBigDecimalOrZero("DTLVALOR");
		} else {
			valorSomar = dtlOrigemVO.asBigDecimalOrZero("DTLVALOR").negate();
		}
		return valorSomar;
	}

	@SuppressWarnings("unchecked")
	private Collection<WrapperVO> buscarDtlsDespOrigem(BigDecimal nuFinDespesa) throws Exception {
		StringBuilder sqlDespOrig = new StringBuilder();
		sqlDespOrig.append(" SELECT D.DTLPARCELA,D.DTLCODIGO ");
		sqlDespOrig.append(" FROM TGFFIN F ");
		sqlDespOrig.append(" INNER JOIN TIMDTL D ON D.DTLPARCELA = F.NUFIN ");
		sqlDespOrig.append(" WHERE F.TIMORIGEM IN ('AL','AV','FC') ");
		sqlDespOrig.append(" AND D.DTLFINDESP = ? ");

		List<Map<String, Object>> rows = Query.findRows(sqlDespOrig.toString(), nuFinDespesa);

		Collection<WrapperVO> dtlsDespColl = new ArrayList<WrapperVO>();
		for (Map<String, Object> row : rows) {
			dtlsDespColl.add(this.dwf.findByPK("TimDetalhamento", new Object[] { row.get("DTLPARCELA"), row.get("DTLCODIGO") }));
		}

		return dtlsDespColl;
	}

	/**
	 * Net total of the details, rounded by NumberUtil. Example: side "A" 100.00 plus another side
	 * 30.00 gives 70.00.
	 */
	private BigDecimal getTotalDtlsDespOrigem(Collection<WrapperVO> dtlsDespOrigemColl) throws Exception {
		BigDecimal valorTotalDespesa = BigDecimal.ZERO;
		for (WrapperVO dtlOrigemVO : dtlsDespOrigemColl) {
			valorTotalDespesa = valorTotalDespesa.add(getValorLiquidoDtlDesp(dtlOrigemVO));
		}
		return NumberUtil.round(valorTotalDespesa);
	}

	/**
	 * Returned as BigDecimal for the compareTo check in atualizarFinanceiroDespesa.
	 */
	private BigDecimal getQtdDtlsDespOrigem(BigDecimal nuFinDespesa) throws Exception {
		return new BigDecimal(buscarDtlsDespOrigem(nuFinDespesa).size());
	}

	/**
	 * Desvincula um detalhamento do financeiro original, gerando uma parcela
	 * avulsa e um detalhamento de compensação no financeiro original.
	 *
	 * @return NUFIN da parcela avulsa gerada
	 */
	public static BigDecimal desvincularParcelas(BigDecimal dtlParcelaOrig, BigDecimal dtlCodigoOrig) throws Exception {
		// Static, so it uses its own facade rather than the instance field.
		EntityFacadeW dwfFacade = EntityFacadeW.newDWF();

		// Required parameter with the detail type used for the offsetting detail; its absence
		// stops the routine before anything is written.
		BigDecimal paramDtlConpensDtl = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtldesvinc");

		// Recupera os VOs originais
		WrapperVO finOrigVO = dwfFacade.findEntityByPrimaryKey("Financeiro", dtlParcelaOrig);
		WrapperVO dtlOrigVO = dwfFacade.findEntityByPrimaryKey("TimDetalhamento", new Object[] { dtlParcelaOrig, dtlCodigoOrig });

		// Recupera a negociacao para parametrizar a despesa
		AlugueisNegociacaoHelper alugueisNegociacaoHelper = new AlugueisNegociacaoHelper();
		Negociacao negociacao = alugueisNegociacaoHelper.getNegociacao(finOrigVO.asBigDecimal("TIMCONTRATOLOC"), finOrigVO.asBigDecimal("TIMNEGOCIACAO"));

		// The new title copies the original's accounting fields and dates, but with VLRDESDOB zero
		// and origin "DV".
		DynamicVO newFinDespVO = dwfFacade.getDefaultValueObjectInstance("Financeiro");
		newFinDespVO.setProperty("CODPARC", finOrigVO.asBigDecimal("CODPARC"));
		newFinDespVO.setProperty("CODNAT", finOrigVO.asBigDecimal("CODNAT"));
		newFinDespVO.setProperty("CODPROJ", finOrigVO.asBigDecimal("CODPROJ"));
		newFinDespVO.setProperty("CODTIPOPER", finOrigVO.asBigDecimal("CODTIPOPER"));
		newFinDespVO.setProperty("CODTIPTIT", finOrigVO.asBigDecimal("CODTIPTIT"));
		newFinDespVO.setProperty("DHTIPOPER", finOrigVO.asTimestamp("DHTIPOPER"));
		newFinDespVO.setProperty("CODCENCUS", finOrigVO.asBigDecimal("CODCENCUS"));
		newFinDespVO.setProperty("CODCTABCOINT", finOrigVO.asBigDecimal("CODCTABCOINT"));
		newFinDespVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
		newFinDespVO.setProperty("DTENTSAI", TimeUtils.clearTime(TimeUtils.getNow()));
		newFinDespVO.setProperty("DTNEG", finOrigVO.asTimestamp("DTNEG"));
		newFinDespVO.setProperty("DTVENC", finOrigVO.asTimestamp("DTVENC"));
		newFinDespVO.setProperty("DTVENCINIC", finOrigVO.asTimestamp("DTVENCINIC"));
		newFinDespVO.setProperty("CODEMP", finOrigVO.asBigDecimal("CODEMP"));
		newFinDespVO.setProperty("CODBCO", finOrigVO.asBigDecimal("CODBCO"));
		newFinDespVO.setProperty("NUMNOTA", finOrigVO.asBigDecimal("NUMNOTA"));
		newFinDespVO.setProperty("SERIENOTA", finOrigVO.asString("SERIENOTA"));
		newFinDespVO.setProperty("HISTORICO", "Parcela avulsa gerada pela desvinculação de detalhamentos do financeiro " + finOrigVO.asBigDecimal("NUFIN"));

		newFinDespVO.setProperty("TIMCONTRATOLOC", finOrigVO.asBigDecimal("TIMCONTRATOLOC"));
		newFinDespVO.setProperty("TIMNEGOCIACAO", finOrigVO.asBigDecimal("TIMNEGOCIACAO"));
		newFinDespVO.setProperty("TIMTXADMGERALU", finOrigVO.asString("TIMTXADMGERALU"));
		newFinDespVO.setProperty("VLRVENDOR", finOrigVO.asBigDecimal("VLRVENDOR"));
		newFinDespVO.setProperty("TIMORIGEM", "DV");
		// Direction follows the detail: DTLRECEBEDE "I" makes it receivable (1), anything else
		// payable (-1).
		newFinDespVO.setProperty("RECDESP", "I".equals(dtlOrigVO.asString("DTLRECEBEDE")) ? BigDecimal.ONE : BigDecimal.ONE.negate());
		// Installment number is one past the negotiation's first installment.
		newFinDespVO.setProperty("TIMPARCELA", new BigDecimal(negociacao.getParcelaIni() + 1));

		dwfFacade.createEntity("Financeiro", newFinDespVO);

		// Gera a parcela de detalhamento
		DynamicVO newDtlDespVO = dtlOrigVO.buildClone();
		newDtlDespVO.setProperty("DTLPARCELA", newFinDespVO.asBigDecimal("NUFIN"));
		newDtlDespVO.setProperty("DTLCODIGO", BigDecimal.ONE);
		dwfFacade.createEntity("TimDetalhamento", newDtlDespVO);

		// Gera o detalhamento de compensação no financeiro original
		DynamicVO newDtlOrigVO = dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
		newDtlOrigVO.setProperty("DTLPARCELA", dtlParcelaOrig);
		newDtlOrigVO.setProperty("DTLRECEBEDE", newDtlDespVO.asString("DTLREPASSAPARA"));
		newDtlOrigVO.setProperty("DTLREPASSAPARA", newDtlDespVO.asString("DTLRECEBEDE"));
		newDtlOrigVO.setProperty("DTLHISTORICO", paramDtlConpensDtl);
		newDtlOrigVO.setProperty("DTLJUROSMULTA", newDtlDespVO.asString("DTLJUROSMULTA"));
		newDtlOrigVO.setProperty("DTLTAXAADM", newDtlDespVO.asString("DTLTAXAADM"));
		newDtlOrigVO.setProperty("DTLPROPORCIONAL", newDtlDespVO.asString("DTLPROPORCIONAL"));
		newDtlOrigVO.setProperty("DTLIRRF", newDtlDespVO.asString("DTLIRRF"));
		newDtlOrigVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(newDtlDespVO.asBigDecimal("DTLVALOR"), 2));
		newDtlOrigVO.setProperty("DTLCOMPLEMENTO", "Detalhamento de compensação do valor desvinculado na parcela " + newFinDespVO.asBigDecimal("NUFIN"));
		newDtlOrigVO.setProperty("DTLDATAMOV", new Timestamp(System.currentTimeMillis()));
		newDtlOrigVO.setProperty("DTLCONTRATOLOC", finOrigVO.asBigDecimal("TIMCONTRATOLOC"));
		newDtlOrigVO.setProperty("DTLNEGOCIACAO", finOrigVO.asBigDecimal("TIMNEGOCIACAO"));
		newDtlOrigVO.setProperty("DTLORIGEM", finOrigVO.asString("TIMORIGEM"));
		newDtlOrigVO.setProperty("DTLGARANTIDO", newDtlDespVO.asString("DTLGARANTIDO"));
		// DTLCODORIGEM stores the original detail's code; revincularParcelas finds this offsetting
		// row through it and DTLPARCELA.
		newDtlOrigVO.setProperty("DTLCODORIGEM", dtlOrigVO.asBigDecimal("DTLCODIGO"));
		dwfFacade.createEntity("TimDetalhamento", newDtlOrigVO);

		// Marca no detalhamento original o numero da parcela gerada pela desvinculação
		dtlOrigVO.setProperty("DTLDESVINCULADO", newFinDespVO.asBigDecimal("NUFIN"));
		dtlOrigVO.persist();

		return newFinDespVO.asBigDecimal("NUFIN");
	}

	/**
	 * Revincula parcelas desvinculadas de detalhamentos.
	 */
	public static void revincularParcelas(BigDecimal dtlParcela, BigDecimal dtlCodigo) throws Exception {
		EntityFacadeW dwfFacade = EntityFacadeW.newDWF();

		WrapperVO dtlVO = dwfFacade.findEntityByPrimaryKey("TimDetalhamento", new Object[] { dtlParcela, dtlCodigo });

		// Limpa o vínculo com a parcela gerada pela desvinculação
		java.math.BigDecimal nuFinDespGeradoAnteriormente = dtlVO.asBigDecimal("DTLDESVINCULADO");
		// The link is cleared and persisted before the title is removed.
		dtlVO.setProperty("DTLDESVINCULADO", null);
		dtlVO.persist();

		// Remover a parcela gerada pela desvinculação
		if (nuFinDespGeradoAnteriormente != null) {
			dwfFacade.removeEntity("Financeiro", new Object[] { nuFinDespGeradoAnteriormente });
		}
		// Remover o detalhamento que desfaz o valor desvinculado
		FinderWrapper finder = new FinderWrapper("TimDetalhamento", " this.DTLCODORIGEM = ? AND this.DTLPARCELA = ? ", new Object[] { dtlVO.asBigDecimal("DTLCODIGO"), dtlVO.asBigDecimal("DTLPARCELA") });
		dwfFacade.removeByCriteria(finder);
	}

	/**
	 * Cancels every payable generated from details of one negotiation, identified by contract and
	 * negotiation.
	 */
	public void removerDespesasAlugueis(BigDecimal loccodigo, BigDecimal lcrcontador) throws Exception {
		Object[] pkNeg = { loccodigo, lcrcontador };

		FinderWrapper finderDtlsNegociacao = new FinderWrapper("TimDetalhamento", "this.DTLCONTRATOLOC = ? AND this.DTLNEGOCIACAO = ? AND this.DTLFINDESP IS NOT NULL ");
		finderDtlsNegociacao.setFinderArguments(pkNeg);
		@SuppressWarnings("unchecked")
		Collection<WrapperVO> dtlsNegociacaoColl = this.dwf.findByFinder(finderDtlsNegociacao);

		// A payable shared by several details is cancelled once. The first cancel unlinks all its
		// details, but the other VOs in this collection still carry the old DTLFINDESP in memory,
		// so this list keeps them from triggering a second removal.
		Collection<BigDecimal> nuFinsCancelados = new ArrayList<BigDecimal>();
		for (WrapperVO dtlNegDespVO : dtlsNegociacaoColl) {
			BigDecimal nuFinDesp = dtlNegDespVO.asBigDecimal("DTLFINDESP");
			if (!nuFinsCancelados.contains(nuFinDesp)) {
				cancelarFinDespesaAluguel(dtlNegDespVO);
				nuFinsCancelados.add(nuFinDesp);
			}
		}
	}

	/**
	 * Variant that unlinks every detail pointing to the title, with no origin filter and no
	 * accumulation check, then removes the title.
	 */
	public void cancelarFinDespesaAluguelExtinto(WrapperVO dtlOrigemDespVO) throws Exception {
		if (dtlOrigemDespVO.getProperty("DTLFINDESP") != null) {
			BigDecimal nuFinDesp = dtlOrigemDespVO.asBigDecimal("DTLFINDESP");

			@SuppressWarnings("unchecked")
			Collection<WrapperVO> dtlsDespColl = this.dwf.findByFinder("TimDetalhamento", "DTLFINDESP = ?", nuFinDesp);
			for (WrapperVO dtlOrigVO : dtlsDespColl) {
				dtlOrigVO.setProperty("DTLFINDESP", null);
				dtlOrigVO.persist();
			}

			this.dwf.removeEntity("Financeiro", new Object[] { nuFinDesp });
		}
	}

	public void cancelarFinDespesaAluguel(DynamicVO dtlOrigemDespVO) throws Exception {
		// The cast requires the DynamicVO to actually be a WrapperVO; any other implementation
		// raises ClassCastException.
		cancelarFinDespesaAluguel((WrapperVO) dtlOrigemDespVO);
	}

	public void cancelarFinDespesaAluguel(WrapperVO dtlOrigemDespVO) throws Exception {
		if (dtlOrigemDespVO.getProperty("DTLFINDESP") != null) {
			BigDecimal nuFinDesp = dtlOrigemDespVO.asBigDecimal("DTLFINDESP");
			// A detail that originated an accumulation (DTLORIGRENEG "S") blocks the cancellation,
			// both for the given detail and for the other details found below.
			if ("S".equals(dtlOrigemDespVO.getProperty("DTLORIGRENEG"))) {
				String msg = "Não é possível cancelar financeiro vinculado %s de um detalhamento [%s:%s] origem de acúmulo.";
				msg = String.format(msg, dtlOrigemDespVO.get("DTLFINDESP"), dtlOrigemDespVO.get("DTLPARCELA"), dtlOrigemDespVO.get("DTLCODIGO"));
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00061", new MGEModelException(msg));
			}
			// Only details under AL, AV or FC installments are found and unlinked before the title
			// is removed.
			Collection<WrapperVO> dtlsDespOrigemOutros = buscarDtlsDespOrigem(dtlOrigemDespVO.asBigDecimal("DTLFINDESP"));
			for (WrapperVO dtlOrigVO : dtlsDespOrigemOutros) {
				if ("S".equals(dtlOrigVO.getProperty("DTLORIGRENEG"))) {
					String msg = "Não é possível cancelar financeiro vinculado %s de um detalhamento [%s:%s] origem de acúmulo.";
					msg = String.format(msg, dtlOrigVO.get("DTLFINDESP"), dtlOrigVO.get("DTLPARCELA"), dtlOrigVO.get("DTLCODIGO"));
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00061", new MGEModelException(msg));
				}
				dtlOrigVO.setProperty("DTLFINDESP", null);
				dtlOrigVO.persist();
			}
			this.dwf.removeEntity("Financeiro", new Object[] { nuFinDesp });
		}
	}

	/**
	 * Desfaz a compensação de repasses para que eles possam ser modificados
	 * novamente.
	 *
	 * @param dtlNuAcerto Número do acerto referente
	 */
	private void desfazerCompensacao(BigDecimal dtlNuAcerto) throws Exception {
		// Opened later inside the try, so the finally block receives null if the finder fails
		// first.
		JdbcWrapper jdbcWrapper = null;
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		// Localizando dados da parcela de compensação de despesa
		FinderWrapper finder = new FinderWrapper("Financeiro", " RECDESP = -1 AND NUCOMPENS = ? ", new Object[] { dtlNuAcerto });
		@SuppressWarnings("unchecked")
		Collection<WrapperVO> finColl = this.dwf.findByFinder(finder);
		if (finColl.isEmpty()) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00062", new MGEModelException("Não foi possível localizar título de despesa do acerto de nro:" + dtlNuAcerto));
		} else if (finColl.size() > 1) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00063", new MGEModelException("Foi localizado mais de um título de despesa para o acerto de nro:" + dtlNuAcerto));
		} else {
			BigDecimal nufin = (finColl.iterator().next()).asBigDecimal("NUFIN");

			try {
				// Session flag for the financial compensation routines, set true for the whole
				// operation and reset to false in finally.
				JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.valueOf(true));

				jdbcWrapper = dwfFacade.getJdbcWrapper();
				jdbcWrapper.openSession();

				NativeSql nativeSql = new NativeSql(jdbcWrapper);
				// A scrollable result is required because the same rows are read twice, once to
				// reverse and once to rebuild.
				nativeSql.setReuseStatements(true);
				nativeSql.setScrollableResult(true);

				// Compensation rows (TIPACERTO 'C') of the acerto. A row is kept if it has
				// NUFINORIG, or if no row for the same NUFIN has one; results are sorted by NUFIN
				// descending.
				nativeSql.appendSql("SELECT DISTINCT FRE.NUACERTO, FRE.NUFIN, FRE.NUFINORIG ");
				nativeSql.appendSql(" FROM TGFFRE FRE ");
				nativeSql.appendSql(" WHERE FRE.NUACERTO = :NUACERTO ");
				nativeSql.appendSql(" AND FRE.TIPACERTO = 'C' ");
				nativeSql.appendSql(" AND ((FRE.NUFINORIG IS NOT NULL) ");
				nativeSql.appendSql(" OR NOT EXISTS(SELECT 1 FROM TGFFRE F ");
				nativeSql.appendSql(" 	WHERE F.NUACERTO = FRE.NUACERTO ");
				nativeSql.appendSql(" 	AND F.NUFIN = FRE.NUFIN ");
				nativeSql.appendSql(" 	AND F.NUFINORIG IS NOT NULL)) ");
				nativeSql.appendSql(" ORDER BY FRE.NUFIN DESC");

				nativeSql.setNamedParameter("NUACERTO", dtlNuAcerto);

				ResultSet rSet = nativeSql.executeQuery();

				JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.valueOf(true));

				CompensacaoFinanceiraHelper.estornarCompensacao(rSet, dwfFacade, dtlNuAcerto);

				// Rewinds the cursor that estornarCompensacao has consumed, so recomporCompensacao
				// sees the same rows.
				rSet.beforeFirst();

				CompensacaoFinanceiraHelper.recomporCompensacao(rSet, dwfFacade, dtlNuAcerto);
				rSet.close();

				// After the settlement is reversed, the acerto rows, the payable's details and the
				// payable itself are deleted.
				dwfFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ?", new Object[] { dtlNuAcerto }));
				dwfFacade.removeByCriteria(new FinderWrapper("TimDetalhamento", "DTLPARCELA = ?", new Object[] { nufin }));
				dwfFacade.removeEntity("Financeiro", new Object[] { nufin });
			} finally {
				// The JDBC session is closed whether the steps succeed or fail.
				JdbcWrapper.closeSession(jdbcWrapper);
				JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.valueOf(false));
			}
		}
	}
}
