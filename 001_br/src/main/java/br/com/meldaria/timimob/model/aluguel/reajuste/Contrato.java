/*
 * Applies one numbered rent adjustment to a single rental contract. vincular compounds the
 * contract's index over its adjustment interval and saves a per-contract record in stage PE.
 * reajustarParcelas later reads that stored rate and creates a detail entry for each selected
 * installment. It then raises the current rent, optionally logs a SAC occurrence, moves the
 * contract's adjustment dates forward, unblocks the next period's installments and sets stage RE.
 * cancelarReajuste reverses this: it removes the details, restores the dates, blocks the
 * installments again, divides the rent back and sets stage CN. Each public method runs in one
 * transaction on the top-most session handle, and the fields reajusteCtVO and indiceVO are filled
 * during those calls for the private helpers to use.
 */
package br.com.meldaria.timimob.model.aluguel.reajuste;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.LocacaoBO;
import br.com.meldaria.timimob.model.utils.IndiceQtdMes2Provider;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.indice.AcumuladorIndices2;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Command;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.timimob.model.utils.sac.SACRapidoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Classe responsável por representar o contrato aguardando a atualização a efetuar.
 */
class Contrato {

	/**
	 * Entity facade shared by every lookup, creation and native command in this class.
	 */
	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	/** Número do reajuste considerado atual */
	private BigDecimal nroReajuste;
	/** Data base de reajuste do contrato */
	private Timestamp dtReajuste;
	/** Indica se as alterações de contrato devem gerar ocorrência de SAC. */
	private boolean altContratoGeraSAC = MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timlanscrj");
	/** Contrato em questão */
	private WrapperVO contratoVO;
	/** Registro do reajuste deste contrato. */
	private WrapperVO reajusteCtVO;
	/**
	 * Objeto referente ao indexador.
	 */
	private DynamicVO indiceVO;		
	
	/**
	 * Construtor.
	 * @param nroReajuste Número do reajuste vigente
	 * @param contratoVO Contrato para o qual será efetuado a reajuste.
	 */
	public Contrato(BigDecimal nroReajuste, WrapperVO contratoVO) throws Exception {
		// Captured once from LOCDATABASE, so it keeps the original base date even after
		// liberarProxParcelas writes a new LOCDATABASE onto the contract; it serves as the period
		// end and the start of the unblocked range.
		this.dtReajuste = contratoVO.asTimestamp("LOCDATABASE");
		this.nroReajuste = nroReajuste;
		this.contratoVO = contratoVO;
	}

	/**
	 * Vincula o contrato ao reajuste, registrando a taxa de correção acumulada do indexador.
	 */
	public void vincular() {
		// The whole link is one transaction; any exception is only printed, so a failure leaves no
		// reajuste record and the caller is not told.
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					LocacaoBO locBO = new LocacaoBO(contratoVO);
					int qtdMeses = locBO.calcQtdMesesReajuste();
					BigDecimal codMoeda = contratoVO.asBigDecimal("LOCINDEXADOR");
					// Fetches the index values of the contract's indexer for qtdMeses months from
					// dtReajuste and compounds them into a fractional rate.
					Collection<BigDecimal> indiceColl = new IndiceQtdMes2Provider(codMoeda, dtReajuste).buscarIndices(BigDecimal.valueOf(qtdMeses));
					BigDecimal txCorr = new AcumuladorIndices2(indiceColl).getAcumuladoComposto();
					
					DynamicVO reajusteCtVO = dwf.getDefaultValueObjectInstance("TimReajusteLocContrato");
					reajusteCtVO.setProperty("RLCCONTRATO", contratoVO.asBigDecimal("LOCCODIGO"));
					reajusteCtVO.setProperty("RLCREAJUSTE", nroReajuste);
					reajusteCtVO.setProperty("RLCESTAGIO", "PE");
					// The fractional rate is stored as a percentage rounded to 5 decimals, for
					// example 0.0451234 becomes 4.51234; reajustarParcelas and cancelarReajuste
					// divide it back by 100.
					reajusteCtVO.setProperty("RLCTXCORR", BigDecimalUtil.getRounded(txCorr.multiply(BigDecimal.valueOf(100)), 5));
					reajusteCtVO.setProperty("RLCQTDMESES", BigDecimal.valueOf(qtdMeses));
					reajusteCtVO.setProperty("RLCINDICE", codMoeda);
					dwf.createEntity("TimReajusteLocContrato", reajusteCtVO);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Efetua o reajuste das parcelas do contrato.
	 * @param reajusteCtVO Registro do reajuste do contrato.
	 */
	public void reajustarParcelas(final WrapperVO reajusteCtVO) {
		// Kept in the field because lancarSACReajuste reads the stored rate from it.
		this.reajusteCtVO = reajusteCtVO;
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					
					// Loaded before the loop because both the message here and
					// reajusteAluguelProRata read NOMEMOEDA from indiceVO.
					indiceVO = dwf.findEntityByPrimaryKey("Moeda", contratoVO.asBigDecimal("LOCINDEXADOR"));
					
					// Turns the stored percentage back into a fraction with scale 64, for example
					// 4.51234 becomes 0.0451234.
					BigDecimal txCorr = BigDecimalUtil.divide(reajusteCtVO.asBigDecimal("RLCTXCORR"), BigDecimal.valueOf(100), 64);
					Collection<Map<String, BigDecimal>> finColl = buscarParcelasReajustar(contratoVO.asBigDecimal("LOCCODIGO"));
					
					// With no rows, only the log is saved; the stage stays as it was and the rent
					// and contract dates are left untouched.
					if(finColl.isEmpty()) {
						reajusteCtVO.setProperty("RLCLOG", "Nenhuma parcela foi encontrada.");
						reajusteCtVO.persist();
						return;
					}
					
					StringBuilder msg = new StringBuilder();
					
					Iterator<Map<String, BigDecimal>> it = finColl.iterator();
					Map<String, BigDecimal> finMap;
					while (it.hasNext()) {
						finMap = it.next();
						
						// a primeira parcela pode ser reajustada proporcionalmente aos dias
						if(MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timatuaalupror") && finColl.iterator().next() == finMap ) {
							// The row is treated as the first when it is the same object that a
							// new iterator returns first; continue skips the standard entry, so
							// that installment gets only the pro-rata detail.
							reajusteAluguelProRata(finMap, txCorr);
							continue;
						}
						
						// The builder is reused, so it is cleared for each installment.
						msg.setLength(0);
						msg.append("Reajuste ref. ao período");
						msg.append(" de " + TimeUtils.formataDDMMYYYY(contratoVO.getProperty("LOCULTIMOREAJUSTE")));
						msg.append(" até " + TimeUtils.formataDDMMYYYY(TimTimeUtils.addDays(dtReajuste, -1)));
						msg.append(" (Nro " + nroReajuste);
						msg.append(", " + indiceVO.asString("NOMEMOEDA") + ": " + BigDecimalUtil.formatCurrency(txCorr.multiply(BigDecimal.valueOf(100)), 5) + "%)");
						// Correction is VALORBASE times the fractional rate, for example 1500.00 ×
						// 0.0451234 = 67.6851, which persistDetalhCorr stores rounded to 2
						// decimals.
						persistDetalhCorr(finMap, finMap.get("VALORBASE").multiply(txCorr), msg.toString());
					}
					
					// Rent is raised once per contract after all details, using the full rate and
					// not the pro-rata one.
					atualizarValorAluguel(txCorr);

					if(altContratoGeraSAC) {
						lancarSACReajuste();
					}

					// Must run after the details are created, because it overwrites
					// LOCULTIMOREAJUSTE, which the messages and DTLDTINIC use as the period start.
					liberarProxParcelas();
					
					// The contract is persisted only after liberarProxParcelas has set its new
					// date fields.
					contratoVO.persist();
					
					// RE marks the adjustment as applied; a failed cancelarReajuste also returns
					// the record to RE.
					reajusteCtVO.setProperty("RLCESTAGIO", "RE");
					reajusteCtVO.persist();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// On failure the last non-empty exception message is logged and the stage returned
				// to PE in a separate transaction, so this record is saved apart from the failed
				// block.
				reajusteCtVO.setProperty("RLCLOG", ExceptionNavigator.getLastNotEmptyMessage(e));
				reajusteCtVO.setProperty("RLCESTAGIO", "PE");
				reajusteCtVO.persistInNewTran();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Cancela o reajuste deste contrato;
	 * @param reajusteCtVO Objeto com dados do reajuste.
	 */
	public void cancelarReajuste(final WrapperVO reajusteCtVO) {
		this.reajusteCtVO = reajusteCtVO;

		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					// The adjustment date comes from the TimReajusteLocacao header of this run's
					// number.
					Timestamp dtReajustado = dwf.findByPK("TimReajusteLocacao", nroReajuste).asTimestamp("RLODHREAJUSTE");
					
					// Verificando se o reajuste em questão é realmente o último para o contrato
					if(contratoVO.asTimestamp("LOCULTIMOREAJUSTE") == null || 
						TimTimeUtils.truncMonth(contratoVO.asTimestamp("LOCULTIMOREAJUSTE")).compareTo(TimTimeUtils.truncMonth(dtReajustado)) != 0) {
						// Only the month is compared, so any day in the same month as the run's
						// date passes; a null last-adjustment date is rejected too.
						throw  (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00541",new MGEModelException("É possível cancelar apenas o último reajuste do contrato."));
						
					}
					
					if(reajusteCtVO.asBoolean("RLCBLOQUEADO")) {
						// RLCBLOQUEADO set on the record stops the cancellation with an error.
						throw  (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00542",new MGEModelException("Não é possível cancelar, pois houve alteração manual de valor após este reajuste."));	
					}
					
					// Removendo detalhamento para este reajuste
					FinderWrapper finder = new FinderWrapper("TimDetalhamento", " DTLREAJUSTE = ? ", nroReajuste);
					// Removes every detail row whose DTLREAJUSTE equals this run's number.
					dwf.removeByCriteria(finder);
					
					// Restores the previous dates and blocks the installments before the rent is
					// reversed.
					bloquearParcelasAnteriores();
					
					BigDecimal txCorr = BigDecimalUtil.divide(reajusteCtVO.asBigDecimal("RLCTXCORR"), BigDecimal.valueOf(100), 64);
					
					// The rent is divided by one plus the same stored rate that raised it.
					atualizarValorAluguel(txCorr, true);
					
					if(altContratoGeraSAC) {
						lancarSACReajusteCancelado();
					}
					
					contratoVO.persist();

					// CN marks the adjustment as cancelled.
					reajusteCtVO.setProperty("RLCESTAGIO", "CN");
					reajusteCtVO.persist();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reajusteCtVO.setProperty("RLCLOG", ExceptionNavigator.getLastNotEmptyMessage(e));
				// On failure the record goes back to RE, the applied stage, with the error message
				// in RLCLOG.
				reajusteCtVO.setProperty("RLCESTAGIO", "RE");
				reajusteCtVO.persistInNewTran();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
	}

	/**
	 * Atualiza o valor atual do aluguel da última negociação ativa.
	 * @param txCorr Taxa do reajuste
	 */
	private void atualizarValorAluguel(BigDecimal txCorr) throws Exception {
		atualizarValorAluguel(txCorr, false);
	}
	/**
	 * Atualiza o valor atual do aluguel da última negociação ativa.
	 * @param txCorr Taxa do reajuste
	 * @param cancelando Indica se está cancelando o reajuste
	 */
	private void atualizarValorAluguel(BigDecimal txCorr, boolean cancelando) throws Exception {
		// Orders by latest end date, then highest counter, so that together with max one result
		// only one negotiation is changed.
		StringBuilder sqlOrderBy = new StringBuilder();
		sqlOrderBy.append(" LCRDATATERMINO DESC, ");
		sqlOrderBy.append(" LCRCONTADOR DESC ");
		
		FinderWrapper finderUltAtiva = new FinderWrapper("TimNegociacao", "LCRCONTRATO=? AND LCRESTAGIO IN ('JU','EF')", contratoVO.get("LOCCODIGO"));
		finderUltAtiva.setOrderBy(sqlOrderBy.toString());
		finderUltAtiva.setMaxResults(1);

		Collection<WrapperVO> negociacaoColl = dwf.findByFinder(finderUltAtiva);
		
		// With no JU or EF negotiation nothing is changed and no error is raised.
		if (negociacaoColl.size() > 0) {
			WrapperVO negociacaoVO = negociacaoColl.iterator().next();
			// A negotiation with no current rent yet starts from its original rent
			// LCRVALORALUGUEL.
			if(negociacaoVO.get("LCRVALORALUGUELATUAL") == null) {
				negociacaoVO.set("LCRVALORALUGUELATUAL", negociacaoVO.get("LCRVALORALUGUEL"));
			}		
			
			BigDecimal vlrAluguelCorrigido = negociacaoVO.asBigDecimalOrZero("LCRVALORALUGUELATUAL");
			
			// atualização do valor
			if(!cancelando) {
				// Example: 1200.00 × (1 + 0.0451234) = 1254.14808, stored as 1254.15.
				vlrAluguelCorrigido = NumberUtil.round(negociacaoVO.asBigDecimalOrZero("LCRVALORALUGUELATUAL").multiply(txCorr.add(BigDecimal.ONE)), 2);
			}
			else {
				// Example: 1254.15 / 1.0451234 ≈ 1200.0018, stored as 1200.00; because of rounding
				// the result may differ by a cent from the value before the adjustment.
				vlrAluguelCorrigido = NumberUtil.divideAndRound(negociacaoVO.asBigDecimalOrZero("LCRVALORALUGUELATUAL"), txCorr.add(BigDecimal.ONE), 2);
			}
			negociacaoVO.set("LCRVALORALUGUELATUAL", vlrAluguelCorrigido);
			negociacaoVO.persist();
		}
	}
	

	/**
	 * Lança SAC para cancelamento do reajuste.
	 */
	private void lancarSACReajusteCancelado() throws Exception {
		// The SAC model code is a required parameter, and the occurrence is raised with origin CL
		// against this contract.
		BigDecimal sacModCOD = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcmodrjst");
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("SACLOCACAO", contratoVO.asBigDecimal("LOCCODIGO"));
		props.put("SACORIGEM", "CL");
		props.put("SACOCORRENCIA", "Reajuste de nº " + nroReajuste + " referente a uma atualização de parcelas, foi cancelado.");
		SACRapidoHelper.lancarSACModelo(sacModCOD, props);
	}
	
	/**
	 * Lança SAC com ocorrência dos dados de reajuste do contrato.
	 */
	private void lancarSACReajuste() throws Exception {
		BigDecimal sacModCOD = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcmodrjst");
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("SACLOCACAO", contratoVO.asBigDecimal("LOCCODIGO"));
		props.put("SACORIGEM", "CL");
		// Reads the percentage from reajusteCtVO, so the field must already be set by
		// reajustarParcelas.
		props.put("SACOCORRENCIA", "Reajuste de contrato (taxa de reajuste " + BigDecimalUtil.formatCurrency(reajusteCtVO.asBigDecimal("RLCTXCORR"), 5) + "%)");
		SACRapidoHelper.lancarSACModelo(sacModCOD, props);
	}
	
	/**
	 * Busca parcelas a serem reajustadas.
	 * @param locCodigo Código do contrato de locação.
	 * @return Collection contendo as linhas das parcelas a serem reajustadas.
	 */
	@SuppressWarnings("unchecked")
	private Collection<Map<String, BigDecimal>> buscarParcelasReajustar(BigDecimal locCodigo) throws Exception {
		// data base para as parcelas a serem reajustadas
		Timestamp dtReajuste = this.dtReajuste;
		// When the parameter is on, the base date becomes the first day of the following month:
		// the month is truncated, then one month is added.
		if (MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timrjalapm")) {
			// data reajuste passa a ser o primeiro dia do mês seguinte ao informado;
			dtReajuste = TimTimeUtils.addMonths(TimTimeUtils.truncMonth(dtReajuste), 1);
		}

		// The SQL comes from parcelas_reajustar.sql loaded beside this class, bound to the
		// contract code and base date; callers read VALORBASE, TIMCONTRATOLOC, TIMNEGOCIACAO,
		// TIMORIGEM and NUFIN from each row.
		return (Collection<Map<String, BigDecimal>>) (Collection<?>) Query.findRows(SqlUtil.loadSql(Contrato.class, "parcelas_reajustar.sql"), new Object[]{locCodigo , dtReajuste});
	}
	
	/**
	 * Persiste o detalhamento para o reajuste.
	 * @param corr Valor do reajuste
	 * @param complemento Complemento para registro
	 * @param finMap Linha associada a parcela.
	 */
	private void persistDetalhCorr(Map<String, BigDecimal> finMap, BigDecimal corr, String complemento) throws Exception {
		
		// não lançar correções de valor inferior ou igual a zero.
		if(BigDecimal.ZERO.compareTo(BigDecimalUtil.getRounded(corr, 2)) >= 0)
			return;
		
		// buscar tipo de histórico de cobrança para detelhamento.
		DynamicVO hcbVO = dwf.findEntityByPrimaryKey("TimTipoDetalhamento", MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtlmreal"));
		// Receiving, pass-through, history, interest, IRRF, admin-fee and guarantee settings are
		// copied from the detail type named by a required parameter.
		DynamicVO detaCorrVO = dwf.getDefaultValueObjectInstance("TimDetalhamento");
		detaCorrVO.setProperty("DTLRECEBEDE", hcbVO.getProperty("HCBRECEBEDE"));
		detaCorrVO.setProperty("DTLREPASSAPARA", hcbVO.getProperty("HCBREPASSAPARA"));
		detaCorrVO.setProperty("DTLHISTORICO", hcbVO.getProperty("HCBCODIGO"));
		detaCorrVO.setProperty("DTLJUROSMULTA", hcbVO.getProperty("HCBJUROS"));
		detaCorrVO.setProperty("DTLIRRF", hcbVO.getProperty("HCBIRRF"));
		detaCorrVO.setProperty("DTLTAXAADM", hcbVO.getProperty("HCBADM"));
		detaCorrVO.setProperty("DTLGARANTIDO", hcbVO.getProperty("HCBGARANTIDO"));
		// These keys link the detail to the installment row returned by buscarParcelasReajustar.
		detaCorrVO.setProperty("DTLCONTRATOLOC", finMap.get("TIMCONTRATOLOC"));
		detaCorrVO.setProperty("DTLNEGOCIACAO", finMap.get("TIMNEGOCIACAO"));
		detaCorrVO.setProperty("DTLORIGEM", finMap.get("TIMORIGEM"));
		detaCorrVO.setProperty("DTLPARCELA", finMap.get("NUFIN"));
		detaCorrVO.setProperty("DTLPARCEIRO", null);
		detaCorrVO.setProperty("DTLCONTATO", null);
		detaCorrVO.setProperty("DTLREAJUSTE", nroReajuste);
		detaCorrVO.setProperty("DTLCOMPLEMENTO", complemento);
		// Saved with the same 2-decimal rounding used by the zero check, so a correction such as
		// 0.004 is skipped.
		detaCorrVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(corr, 2));
		detaCorrVO.setProperty("DLTRECALCIRRF", "S");
		
		// datas de referencia
		detaCorrVO.setProperty("DTLDTINIC", contratoVO.getProperty("LOCULTIMOREAJUSTE"));
		// The period ends on the day before the base date.
		detaCorrVO.setProperty("DTLDTFIM", TimTimeUtils.addDays(dtReajuste, -1));
		
		dwf.createEntity("TimDetalhamento", detaCorrVO);
	}
	
	/**
	 * Atualiza as datas de reajuste do contrato e libera as parcelas até o próximo reajuste.
	 */
	private void liberarProxParcelas() throws Exception {
		// The applied base date becomes the last adjustment date, and the next date computed by
		// LocacaoBO becomes the new LOCDATABASE.
		contratoVO.setProperty("LOCULTIMOREAJUSTE", dtReajuste);
		Timestamp dtProxReajuste = new LocacaoBO(contratoVO).calcProxReajuste();
		contratoVO.setProperty("LOCDATABASE", dtProxReajuste);
		
		// libera parcelas à vencer até o próximo reajuste.
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TGFFIN ");
		sql.append(" SET TIMBLOQUEADA = 'N' ");
		sql.append(" WHERE RECDESP = 1 ");
		sql.append(" AND TIMCONTRATOLOC = ? ");
		sql.append(" AND TIMORIGEM = 'AL' ");
		sql.append(" AND DHBAIXA IS NULL ");
		sql.append(" AND NVL(TIMBLOQUEADA, 'N') = 'S' ");
		sql.append(" AND NVL(TIMORIGRENEG, 'N') = 'N' ");
		sql.append(" AND TimTruncDay(DTVENCINIC) >= TimTruncDay(?) ");
		sql.append(" AND TimTruncDay(DTVENCINIC) < TimTruncDay(?) ");
		// Unblocks this contract's open, non-renegotiated AL rows with RECDESP = 1 whose initial
		// due day falls from dtReajuste up to, but not including, the next adjustment date.
		Command.execute(dwf.getDWF(), sql.toString(), new Object[]{contratoVO.asBigDecimal("LOCCODIGO"), dtReajuste, dtProxReajuste});
	}
	
	/**
	 * Restaura as datas de reajuste anteriores do contrato e bloqueia as parcelas já reajustadas.
	 */
	private void bloquearParcelasAnteriores() throws Exception {
		LocacaoBO locBO = new LocacaoBO(contratoVO);
		// If the contract has no first-adjustment start date, the start date of the last active
		// negotiation is used and saved on the contract.
		Timestamp dtInicPriReajuste = contratoVO.asTimestamp("LOCDTINICPRIREAJUSTE");
		
		if (dtInicPriReajuste == null) {
			DynamicVO negVO = locBO.ultimaNegociacaoAtiva();
			if (negVO != null) {
				dtInicPriReajuste = negVO.asTimestamp("LCRDATAINICIO");
				contratoVO.setProperty("LOCDTINICPRIREAJUSTE", dtInicPriReajuste);
			}
		}
		
		if(dtInicPriReajuste != null) {
			dtInicPriReajuste = TimeUtils.clearTime(dtInicPriReajuste);
		}

		Timestamp dtReajusteAnterior = TimeUtils.clearTime(contratoVO.asTimestamp("LOCULTIMOREAJUSTE"));
		// Steps the previous last date back by one adjustment interval, for example 12 months, and
		// the next check keeps it from going before the first-adjustment start.
		Timestamp dtUltReajuste = TimTimeUtils.addMonths(dtReajusteAnterior, -locBO.calcQtdMesesReajuste());

		if (dtInicPriReajuste != null && dtUltReajuste.compareTo(dtInicPriReajuste) < 0) {
			dtUltReajuste = dtInicPriReajuste;
		}
		
		contratoVO.setProperty("LOCULTIMOREAJUSTE", dtUltReajuste);
		// The old last-adjustment date becomes the base date again.
		contratoVO.setProperty("LOCDATABASE", dtReajusteAnterior);
		
		// bloqueia parcelas à vencer.
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE TGFFIN ");
		sql.append(" SET TIMBLOQUEADA = 'S' ");
		sql.append(" WHERE RECDESP = 1 ");
		sql.append(" AND TIMCONTRATOLOC = ? ");
		sql.append(" AND TIMORIGEM = 'AL' ");
		sql.append(" AND DHBAIXA IS NULL ");
		sql.append(" AND NVL(TIMBLOQUEADA, 'N') = 'N' ");
		sql.append(" AND NVL(TIMORIGRENEG, 'N') = 'N' ");
		sql.append(" AND TimTruncDay(DTVENCINIC) >= TimTruncDay(?) ");
		sql.append(" AND TimTruncDay(DTVENCINIC) < TimTruncDay(?) ");
		// Blocks the open rows due from the old last date up to dtReajuste; when this object was
		// built after the adjustment, dtReajuste holds the next date liberarProxParcelas stored,
		// so the range matches the one unblocked.
		Command.execute(dwf.getDWF(), sql.toString(), new Object[]{contratoVO.asBigDecimal("LOCCODIGO"), dtReajusteAnterior, dtReajuste});
	}


	
	/**
	 * Faz o reajuste aluguel proporcioanl a quantidade de dias
	 * @param finMap Linha associada a parcela
	 * @param txCorr Taxa do Rejuste
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void reajusteAluguelProRata(Map<String, BigDecimal> finMap, BigDecimal txCorr) throws Exception {
		
		// Takes the first JU or EF negotiation with no ordering; next() throws
		// NoSuchElementException when there is none.
		Collection<DynamicVO> negociacaoVoColl = (Collection<DynamicVO>) (Collection<?>) dwf.findByFinder("TimNegociacao", "this.LCRCONTRATO = ? AND this.LCRESTAGIO IN('EF','JU')", contratoVO.asBigDecimal("LOCCODIGO"));
		DynamicVO negociacaoVO = negociacaoVoColl.iterator().next();
	
		BigDecimal diaVencimento = negociacaoVO.asBigDecimal("LCRDIAVENC");
		Timestamp dataUltimoReajuste = contratoVO.asTimestamp("LOCULTIMOREAJUSTE");
		int diaUltimoReajuste = TimeUtils.getDay(dataUltimoReajuste);
		
		// Due day minus the day of the month of the last adjustment date, for example 10 − 25 =
		// −15.
		BigDecimal diferencaDiasRata = diaVencimento.subtract(BigDecimal.valueOf(diaUltimoReajuste));
		
		BigDecimal newTxCorr = BigDecimal.ZERO;
		
		// Equal days keep the full rate; otherwise the rate is |difference| × txCorr / 30, for
		// example 15 × 0.0451234 / 30 = 0.0225617.
		if(diferencaDiasRata.compareTo(BigDecimal.ZERO) == 0) {
			newTxCorr = txCorr;
		} 
		else if(diferencaDiasRata.compareTo(BigDecimal.ZERO) < 0) {
			newTxCorr = (diferencaDiasRata.multiply(BigDecimal.ONE.negate())).multiply(BigDecimalUtil.divide(txCorr, BigDecimal.valueOf(30), 64));
		}
		else {
			newTxCorr = diferencaDiasRata.multiply(BigDecimalUtil.divide(txCorr, BigDecimal.valueOf(30), 64));
		}

		StringBuilder msg = new StringBuilder();
		msg.setLength(0);
		msg.append("Reajuste ref. ao período");
		msg.append(" de " + TimeUtils.formataDDMMYYYY(contratoVO.getProperty("LOCULTIMOREAJUSTE")));
		msg.append(" até " + TimeUtils.formataDDMMYYYY(TimTimeUtils.addDays(dtReajuste, -1)));
		msg.append(" (Nro " + nroReajuste);
		msg.append(", " + indiceVO.asString("NOMEMOEDA") + ": " + BigDecimalUtil.formatCurrency(newTxCorr.multiply(BigDecimal.valueOf(100)), 5) + "%");
		// The message shows the signed difference, so −15 appears as "-15 dias".
		msg.append(" proporcional a " + diferencaDiasRata + " dias)");		
		// indiceVO must already be loaded, which reajustarParcelas does before calling this
		// method.
		persistDetalhCorr(finMap, finMap.get("VALORBASE").multiply(newTxCorr), msg.toString());		
	}
}
