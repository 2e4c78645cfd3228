/*
 * Cancels the owner and beneficiary payout titles ("repasse") generated from a rent title, in full
 * or for one of its two parts, and restores the rent title and its detail rows. The XML entry
 * point reads the request and calls the typed overload. That overload checks the request against
 * the two generation timestamps on the rent title and against the accumulation record of a
 * renegotiation. It then deletes each payout title with its details and generated notes, reversing
 * a settled one first, and finally clears timestamps and details on the rent title. One
 * JapeSession spans the whole run, and the request body's "notas" element is shared with the
 * note-removal step.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.PropertiesRollback;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

public class CancelamentoRepasseHelper {

	public static final String REPASSE_PROPRIETARIO = "RP";
	public static final String REPASSE_BENEFICIARIO = "RB";
	/**
	 * Shared by every method here, so all finds, removals and persists use the same facade.
	 */
	private EntityFacadeW dwf = EntityFacadeW.newDWF();

	public void cancelar(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuFin");
		// Each flag is true only for the exact value "S"; any other value means false.
		boolean cancelarGarantido = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "cancelaGarantido"));
		boolean cancelarParcial = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "cancelaParcial"));
		cancelar(nuFin, cancelarGarantido, cancelarParcial);
	}

	/**
	 * If both flags are false it fails at once with TIM_E01448, before any lookup.
	 */
	public void cancelar(BigDecimal nuFin, boolean cancelarGarantido, boolean cancelarParcial) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			if (!cancelarGarantido && !cancelarParcial) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01448",
						new MGEModelException("Não foi gerado repasse para este aluguel, ou ele já foi cancelado."));
			}
			WrapperVO aluguelVO = dwf.findByPK("Financeiro", nuFin);
			// The "garantido" flag comes from TIMDHGERREPPARCIAL and the "parcial" flag from
			// TIMDHGERREPASSE; the cleanup below clears the same columns for the same request
			// flags.
			boolean repassouGarantido = aluguelVO.get("TIMDHGERREPPARCIAL") != null;
			boolean repassouParcial = aluguelVO.get("TIMDHGERREPASSE") != null;
			// Checks what was generated against what is asked. With neither stamp set, nothing can
			// be cancelled. With only the parcial stamp set, the parcial flag is required. With
			// only the garantido stamp set, the garantido flag is required. With both set,
			// garantido alone is rejected, so the request is parcial alone or both together.
			if (!repassouGarantido && !repassouParcial) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01448",
						new MGEModelException("Não foi gerado repasse para este aluguel, ou ele já foi cancelado."));
			} else if (!repassouGarantido && repassouParcial) {
				if (!cancelarParcial) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01451",
							new MGEModelException("Só está disponível o cancelamento total de repasse."));
				}
			} else if (repassouGarantido && !repassouParcial) {
				if (!cancelarGarantido) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01450",
							new MGEModelException("Só está disponível o cancelamento do repasse garantido."));
				}
			} else if (repassouGarantido && repassouParcial) {
				if (!cancelarParcial && cancelarGarantido) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01449",
							new MGEModelException(
									"Só é possível fazer o cancelamento do repasse parcial ou do repasse parcial e garantido ao mesmo tempo."));
				}
			}
			// For a title created by renegotiation, each part asked for must not have been
			// generated on the accumulation record. The lookup expects at least one row, because
			// next() throws when the result is empty.
			if ("S".equals(aluguelVO.asString("TIMORIGRENEG"))) {
				WrapperVO relVO = dwf.findByFinder("TimParcelamentoAcumulo", "RELNUFIN=?", nuFin)
						.iterator().next();
				if (cancelarParcial && !cancelarGarantido) {
					if (relVO.get("RELDHGERREPASSE") != null) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01452",
								new MGEModelException(
										"Não é permitido cancelar repasse parcial, ele foi feito na origem do acumulo."));
					}
				} else if (!cancelarParcial && cancelarGarantido) {
					if (relVO.get("RELDHGERREPPARCIAL") != null) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01453",
								new MGEModelException(
										"Não é permitido cancelar repasse garantido, ele foi feito na origem do acumulo."));
					}
				} else if (cancelarParcial && cancelarGarantido) {
					if (relVO.get("RELDHGERREPASSE") != null) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01452",
								new MGEModelException(
										"Não é permitido cancelar repasse parcial, ele foi feito na origem do acumulo."));
					}
					if (relVO.get("RELDHGERREPPARCIAL") != null) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01453",
								new MGEModelException(
										"Não é permitido cancelar repasse garantido, ele foi feito na origem do acumulo."));
					}
				}
			}
			// Both flags set adds no extra filter, so every RP/RB title pointing to this rent is
			// selected. Garantido alone keeps titles whose TIMREPPARCIAL is null or 'N'. Parcial
			// alone adds TIMREPPARCIAL = 'S' only while TIMDHGERREPPARCIAL is still set on the
			// rent title.
			StringBuilder whereFinderRep = new StringBuilder(" this.TIMNUFINORIG = ? AND this.TIMORIGEM IN(?,?) ");
			if (!cancelarGarantido || !cancelarParcial) {
				if (cancelarGarantido) {
					whereFinderRep.append(" AND nullvalue(this.TIMREPPARCIAL, 'N') = 'N' ");
				} else if (cancelarParcial && aluguelVO.getProperty("TIMDHGERREPPARCIAL") != null) {
					whereFinderRep.append(" AND TIMREPPARCIAL = 'S' ");
				}
			}
			FinderWrapper finderFinanceirosRepasse = new FinderWrapper("Financeiro", whereFinderRep.toString());
			finderFinanceirosRepasse.setFinderArguments(new Object[] { nuFin, REPASSE_PROPRIETARIO, REPASSE_BENEFICIARIO });
			// Titles without a contact come first, because the CASE gives them 0 and the others 1.
			finderFinanceirosRepasse.setOrderBy(" CASE WHEN this.CODCONTATO IS NULL THEN 0 ELSE 1 END ASC ");
			Collection<WrapperVO> financeirosRepasse = dwf.findByDynamicFinder(finderFinanceirosRepasse);

			if (financeirosRepasse.isEmpty()) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01454",
						new MGEModelException("Não existem repasses para cancelar."));
			}

			// Resets the "notas" container in the request body. removerNotasTxAdmIntermed fills it
			// per title, and CACHelper.excluirNotas reads it from the context.
			ctx.getRequestBody().removeChildren("notas");
			ctx.getRequestBody().addContent(new Element("notas"));
			CACHelper cac = new CACHelper();
			StringBuilder orderByDetalhamentos = new StringBuilder();
			// Sort for the detail rows: rows with no DTLORIGCOMISSAO sort as 999999, and the CASE
			// maps DTLRECEBEDE 'L' to minus the value and DTLREPASSAPARA 'L' to plus the value.
			// MacroTranslator turns the text into the dialect the database needs.
			orderByDetalhamentos.append(" NVL(this.DTLORIGCOMISSAO,999999), ");
			orderByDetalhamentos.append(
					" (CASE WHEN this.DTLRECEBEDE =CHR(76) /* 'L' */ THEN NVL(this.DTLVALOR,0)*(-1) ");
			orderByDetalhamentos.append(
					" WHEN this.DTLREPASSAPARA = CHR(76) /* 'L' */ THEN NVL(this.DTLVALOR,0) ");
			orderByDetalhamentos.append(" ELSE 0 END) ");
			orderByDetalhamentos = MacroTranslator.translate(orderByDetalhamentos);
			for (PersistentLocalEntity financeiroRepasse : financeirosRepasse) {
				final DynamicVO financeiroRepasseVO = (DynamicVO) financeiroRepasse.getValueObject();
				// A title with zero VLRDESDOB and a DHBAIXA set is reversed before its rows are
				// deleted.
				if (NumberUtil.igualZero(financeiroRepasseVO.asBigDecimal("VLRDESDOB"))
						&& financeiroRepasseVO.asTimestamp("DHBAIXA") != null) {
					estornarFinanceiroRepasse(financeiroRepasseVO);
				}
				FinderWrapper finderDetalhamentosRepasse = new FinderWrapper("TimDetalhamento",
						"this.DTLPARCELA = ?", new Object[] { financeiroRepasseVO.asBigDecimal("NUFIN") });
				finderDetalhamentosRepasse.setOrderBy(orderByDetalhamentos.toString());
				// Details go first, then the notes, and only then the title itself.
				dwf.removeByCriteria(finderDetalhamentosRepasse);
				removerNotasTxAdmIntermed(ctx, cac, financeiroRepasseVO);
				financeiroRepasse.remove();
			}
			// Re-read after the deletions, so the flags below are cleared on the stored state.
			aluguelVO.reloadVO();
			if (cancelarGarantido) {
				aluguelVO.setProperty("TIMDHGERREPPARCIAL", null);
				// Clearing the garantido part also drops TIMREPINTELIGENTE and, when the rent is
				// still open (no DHBAIXA), TIMDTREPASSE.
				if (aluguelVO.asBigDecimal("TIMREPINTELIGENTE") != null) {
					aluguelVO.setProperty("TIMREPINTELIGENTE", null);
					if (aluguelVO.get("DHBAIXA") == null) {
						aluguelVO.setProperty("TIMDTREPASSE", null);
					}
				}
			}
			if (cancelarParcial) {
				aluguelVO.setProperty("TIMDHGERREPASSE", null);
			}
			aluguelVO.persist();
			// Clears DTLDHGERREPASSE on the matching detail rows, then deletes the payout-history
			// rows, using the same garantido/parcial split.
			removerDhGerRepasseDetalhamentosAluguel(nuFin, cancelarGarantido, cancelarParcial);
			removerDetalhamentosRepasseAluguel(nuFin, cancelarGarantido, cancelarParcial);
			// The admin-fee details are removed only when TIMTXADMGERALU is false and neither
			// generation stamp remains.
			if (!aluguelVO.asBoolean("TIMTXADMGERALU") && aluguelVO.getProperty("TIMDHGERREPASSE") == null
					&& aluguelVO.getProperty("TIMDHGERREPPARCIAL") == null) {
				removerDetalhamentosTxAdmAluguel(nuFin);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes the rent's detail rows whose history code is the admin-fee parameter timhtdtltad.
	 */
	private void removerDetalhamentosTxAdmAluguel(BigDecimal nuFin) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" this.DTLPARCELA = ?  ");
		sql.append(" AND this.DTLHISTORICO = ?  ");

		BigDecimal paramHistDtlAdm = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timhtdtltad");
		FinderWrapper finderDetalhamentosTxAdm = new FinderWrapper("TimDetalhamento", sql.toString(),
				new Object[] { nuFin, paramHistDtlAdm });
		dwf.removeByCriteria(finderDetalhamentosTxAdm);
	}

	/**
	 * Deletes the rent's detail rows carrying the owner or beneficiary payout history codes.
	 * Parcial alone limits this to rows with DTLGARANTIDO null or 'N', garantido alone to
	 * DTLGARANTIDO = 'S', and both flags to all such rows.
	 */
	private void removerDetalhamentosRepasseAluguel(BigDecimal nuFin, boolean limparGarantido,
			boolean limparParcial) throws Exception {
		StringBuilder filterSql = new StringBuilder("this.DTLPARCELA = ? AND this.DTLHISTORICO IN(?, ?) ");
		if (!limparGarantido || !limparParcial) {
			if (limparParcial) {
				filterSql.append(" AND nullvalue(this.DTLGARANTIDO, 'N') = 'N' ");
			} else if (limparGarantido) {
				filterSql.append(" AND this.DTLGARANTIDO = 'S' ");
			}
		}
		BigDecimal paramHistDetlRepasseProp = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timhisdtlreppro");
		BigDecimal paramHistDetlRepasseBen = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timhisdtlrepben");
		FinderWrapper finderDtlRepasseAluguel = new FinderWrapper("TimDetalhamento", filterSql.toString(),
				new Object[] { nuFin, paramHistDetlRepasseProp, paramHistDetlRepasseBen });
		dwf.removeByCriteria(finderDtlRepasseAluguel);
	}

	/**
	 * Nulls DTLDHGERREPASSE on the rent's detail rows, keeping the rows. It uses the same
	 * DTLGARANTIDO split as removerDetalhamentosRepasseAluguel, and persists each row one by one.
	 */
	private void removerDhGerRepasseDetalhamentosAluguel(BigDecimal nuFin, boolean limparGarantido,
			boolean limparParcial) throws Exception {
		StringBuilder filterSql = new StringBuilder(" this.DTLPARCELA = ? ");
		if (!limparGarantido || !limparParcial) {
			if (limparParcial) {
				filterSql.append(" AND nullvalue(this.DTLGARANTIDO, 'N') = 'N' ");
			} else if (limparGarantido) {
				filterSql.append(" AND this.DTLGARANTIDO = 'S' ");
			}
		}
		FinderWrapper finder = new FinderWrapper("TimDetalhamento", filterSql.toString(), nuFin);
		Collection<WrapperVO> detalhamentos = dwf.findByFinder(finder);
		for (WrapperVO dtlVO : detalhamentos) {
			dtlVO.setProperty("DTLDHGERREPASSE", null);
			dtlVO.persist();
		}
	}

	private void removerNotasTxAdmIntermed(ServiceContext ctx, CACHelper cac, DynamicVO financeiroRepasseVO)
			throws Exception {
		Collection<WrapperVO> notasColl = dwf.findByFinder("CabecalhoNota", "TIMNUFINORIG = ?",
				financeiroRepasseVO.asBigDecimal("NUFIN"));
		// Empties the list left by the previous title, so excluirNotas sees only this title's
		// notes.
		ctx.getRequestBody().getChild("notas").removeChildren("nota");
		Element nota = null;
		for (WrapperVO notaVO : notasColl) {
			// Checks each note as it is queued. One note that cannot be deleted aborts the run
			// with TIM_E01455 before excluirNotas is called for this title.
			if (!ComercialUtils.permiteExclusao(notaVO)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01455",
						new MGEModelException(String.format("Não está permitido remover a nota %s gerada no repasse.",
								new Object[] { notaVO.get("NUNOTA") })));
			}
			nota = new Element("nota");
			nota.setAttribute("NUNOTA", notaVO.asBigDecimal("NUNOTA").toString());
			ctx.getRequestBody().getChild("notas").addContent(nota);
		}
		if (notasColl.size() > 0) {
			// Properties are copied before excluirNotas and restored in finally, so changes made
			// during the note deletion do not outlive it, even when it throws.
			PropertiesRollback propertiesRollback = new PropertiesRollback();
			try {
				propertiesRollback.copyProperties();
				cac.excluirNotas(ctx);
			} finally {
				propertiesRollback.rollback();
			}
		}
	}

	/**
	 * Reverses a settled payout title through EstornoHelper on its own JDBC session. It does not
	 * recompose the title, skips the cashier-user check, and uses the title's CODCTABCOINT as the
	 * cash account.
	 */
	private void estornarFinanceiroRepasse(DynamicVO financeiroRepasseVO) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		JdbcWrapper jdbcWrapper = dwf.getJdbcWrapper();
		jdbcWrapper.openSession();
		EstornoHelper.EstornoParam params = new EstornoHelper.EstornoParam();
		params.setNuFin(financeiroRepasseVO.asBigDecimal("NUFIN"));
		params.setRecompoe(false);
		params.setTodosAntecipacao(false);
		params.setIgnorarValidacaoUsuarioCaixa(true);
		params.setResourceID(null);
		params.setContaParaCaixaAberto(financeiroRepasseVO.asBigDecimal("CODCTABCOINT"));
		EstornoHelper estornoHelper = new EstornoHelper(this.dwf.getDWF());
		estornoHelper.estornarTitulo(authInfo, this.dwf.getDWF(), jdbcWrapper, params);
		jdbcWrapper.closeSession();
	}
}
