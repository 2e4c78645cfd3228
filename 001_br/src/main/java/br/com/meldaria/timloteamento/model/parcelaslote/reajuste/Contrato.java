/*
 * Runs one readjustment of a lot-sale contract's open receivable installments in three public
 * steps, each called separately in its own session and transaction. vincular checks that enough
 * index quotations exist for the period and records a TimReajusteContrato row in stage PE. That
 * row holds the accumulated index rate and, for non-Price contracts, the interest rate.
 * reajustarParcelas later reads that row back, writes TimDetalhamentoLoteamento rows per
 * installment, recalculates each installment, moves the contract's readjust dates forward and sets
 * stage RE. cancelarReajuste deletes those rows, restores the dates, re-blocks installments and
 * sets stage CN.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.sac.SACRapidoHelper;
import br.com.meldaria.timloteamento.model.bo.DetalhaLoteamBO;
import br.com.meldaria.timloteamento.model.parcelaslote.ContratoVO;
import br.com.meldaria.timloteamento.model.parcelaslote.CorretorParcelaVencerHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaFinancInfo;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.DefinidorFinanc;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves one contract and one readjust number. The index helper and three system
 * parameters are read once at construction and never refreshed afterwards.
 */
class Contrato {
	/**
	 * Entity facade used for every lookup, insert and delete here; these run inside whichever
	 * session and transaction the calling public method has opened.
	 */
	private final EntityFacadeW dwf = EntityFacadeW.newDWF();
	private final BigDecimal nroReajuste;
	private final WrapperVO contratoVO;
	private final Timestamp dtReajuste;
	private final CorretorParcelaVencerHelper corrVencerHelper;
	private final CorretorParcelaVencer corrVencer;
	/**
	 * Null until reajustarParcelas or cancelarReajuste stores the record they receive; the private
	 * persist, SAC and blocking helpers read it from here.
	 */
	private WrapperVO reajusteCtVO;
	private boolean lancarSAC;
	private boolean permiteAttParcAberta;

	/**
	 *
	 * @param nroReajuste
	 *            número do reajuste
	 * @param contratoVO
	 *            um contrato(doloteamento) para que ele seja reajustado.
	 */
	public Contrato(BigDecimal nroReajuste, WrapperVO contratoVO) throws Exception {
		// The readjust date is the contract's next-readjust date as read now; every detail period
		// and installment filter later uses this captured value, not what the contract holds
		// afterwards.
		this.dtReajuste = contratoVO.asTimestamp("LTVPROXREAJUSTE");
		this.nroReajuste = nroReajuste;
		this.contratoVO = contratoVO;
		this.corrVencer = new CorretorParcelaVencer();
		// The helper works out index quotations for the period ending at dtReajuste; pro rata is
		// off and indices are counted per month, and these settings have to be in place before
		// inicializar is called below.
		this.corrVencerHelper = new CorretorParcelaVencerHelper(new ContratoVO(contratoVO), dtReajuste);
		this.corrVencerHelper.setProRata(false);
		this.corrVencerHelper.setIndicesPorQtdMes(true);
		// A non-zero timsubmrind parameter moves the base date for the quotation search back by
		// that many months, so a value of 2 starts the search two months before dtReajuste; zero
		// keeps the helper's own base date.
		BigDecimal qtdMesesSubtratir = MGEParameters.requiredAsBigDecimal("mge.timlte",
				"br.com.meldaria.timloteamento.parametro.timsubmrind");
		if (BigDecimal.ZERO.compareTo(qtdMesesSubtratir) != 0)
			this.corrVencerHelper.setDtBaseBuscaIndice(TimTimeUtils.addMonths(dtReajuste,qtdMesesSubtratir.negate().intValue()));
		this.corrVencerHelper.inicializar();
		// Both flags are read once: lancarSAC decides whether SAC occurrences are raised on apply
		// and cancel, and permiteAttParcAberta widens the installment search to any open
		// installment that has a due date.
		this.lancarSAC = MGEParameters.requiredAsBoolean("mge.timlte","br.com.meldaria.timloteamento.parametro.timlansacre");
		permiteAttParcAberta = MGEParameters.requiredAsBoolean("mge.timlte","br.com.meldaria.timloteamento.parametro.timperatparabec");
	}

	/**
	 * Creates the pending (PE) readjust record inside its own transaction. It throws the
	 * registered error TIM_E00191 when the helper found fewer index quotations than months to
	 * accumulate, for example 11 quotations for a 12-month period. The session is closed in
	 * finally whether the block succeeds or throws.
	 */
	public void vincular() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					Collection<BigDecimal> indices = corrVencerHelper.getIndices();
					BigDecimal qtdMeses = corrVencerHelper.getQtdMeses();
					if (indices.size() < qtdMeses.intValue()) {
						StringBuilder msg = new StringBuilder();
						msg.append("Não existem cotações suficientes ");
						msg.append("para o índice de código:\"%s\" e descrição:\"%s\" ");
						msg.append("na tabela de cotações do sistema para calcular o reajuste ");
						msg.append("do contrato de código:\"%s\" ");
						msg.append("no período de:\"%s\" ");
						msg.append("até:\"%s\".\n");
						msg.append("Quantidade de índices necessários:\"%s\". ");
						msg.append("Quantidade de índices encontrados para o período:\"%s\".");
						// Defaults shown in the message when no Moeda row matches the helper's
						// currency code.
						BigDecimal codMoeda = BigDecimal.ZERO;
						String nomeMoeda = "NÃO INFORMADA";
						Collection moedasColl = dwf.findByFinder("Moeda","CODMOEDA=?",
								corrVencerHelper.getCodMoeda());
						if (moedasColl.size() > 0) {
							DynamicVO indiceVO = (DynamicVO) moedasColl.iterator().next();
							codMoeda = indiceVO.asBigDecimal("CODMOEDA");
							nomeMoeda = indiceVO.asString("NOMEMOEDA");
						}
						// The seven parameters fill the seven %s placeholders in order: currency
						// code and name, contract, period start and end, months required and
						// quotations found.
						List params = new ArrayList();
						params.add(codMoeda);
						params.add(nomeMoeda);
						params.add(contratoVO.asBigDecimal("LTVCODIGO"));
						params.add(TimeUtils.formataDDMMYYYY(corrVencerHelper.getDtInicio()));
						params.add(TimeUtils.formataDDMMYYYY(corrVencerHelper.getDtFinal()));
						params.add(qtdMeses);
						params.add(indices.size());
						MGEModelException e = new MGEModelException(String.format(msg.toString(), params.toArray()));
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00191", e);
					}

					BigDecimal indice = corrVencerHelper.getCodMoeda();
					BigDecimal txIGPM = corrVencerHelper.getIndiceIGPMAcum();
					// Interest is accumulated only for non-Price (gradient) contracts; for Price
					// contracts txJuro stays null and RCVTXJUROACM is never set.
					boolean ehPrice = corrVencerHelper.ehPrice();
					BigDecimal txJuro = null;
					if (!ehPrice) {
						txJuro = corrVencerHelper.getIndiceJuroAcum();
					}

					DynamicVO reajusteCtVO = dwf.getDefaultValueObjectInstance("TimReajusteContrato");
					reajusteCtVO.setProperty("RCVCONTRATO",contratoVO.asBigDecimal("LTVCODIGO"));
					reajusteCtVO.setProperty("RCVREAJUSTE",nroReajuste);
					reajusteCtVO.setProperty("RCVESTAGIO","PE");
					reajusteCtVO.setProperty("RCVTABELAPRICE",ehPrice ? "S" : "N");
					reajusteCtVO.setProperty("RCVINDICE",indice);
					// Stored as a percentage rounded to 5 decimals, so an accumulated factor of
					// 0.0412345678 becomes 4.12346; reajustarParcelas divides by 100 again and
					// works with 0.0412346, not the helper's exact value.
					reajusteCtVO.setProperty("RCVTXINDICEACM",BigDecimalUtil.getRounded(txIGPM.multiply(BigDecimal.valueOf(100)),5));
					reajusteCtVO.setProperty("RCVQTDMESES",qtdMeses);
					// Keeps both contract dates as they were before this readjust;
					// cancelarReajuste restores the contract from these two fields.
					reajusteCtVO.setProperty("RCVDTREAJUSTE",contratoVO.getProperty("LTVPROXREAJUSTE"));
					reajusteCtVO.setProperty("RCVDTULTREAJUSTE",contratoVO.getProperty("LTVDTULTREAJUSTE"));
					if (!ehPrice) {
						reajusteCtVO.setProperty("RCVTXJUROACM",BigDecimalUtil.getRounded(txJuro.multiply(BigDecimal.valueOf(100)),5));
					}

					dwf.createEntity("TimReajusteContrato",reajusteCtVO);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Applies a record created by vincular. Price installments get amortization and interest rows
	 * computed from the installment's totals, and gradient installments get correction and
	 * interest on the installment value. Bank-financed (FB) installments get a correction and, for
	 * gradient, interest on the corrected value. Exceptions do not reach the caller; the outcome
	 * is read from RCVESTAGIO and RCVLOG.
	 */
	public void reajustarParcelas(final WrapperVO reajusteCtVO) {
		// Must be set before the transaction runs, because the private helpers read the record
		// from this field rather than from a parameter.
		this.reajusteCtVO = reajusteCtVO;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Timeout is disabled for this session, which may cover many installments plus
			// ten-second pauses between retries.
			hnd.setCanTimeout(false);
			// tenta novamente (até 10 vezes) quando o lançamento do SAC falha
			for (int attempts = 0;; attempts ++){
				try {
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							DynamicVO indiceVO = dwf.findEntityByPrimaryKey("Moeda",(Object) reajusteCtVO.getProperty("RCVINDICE"));
							boolean ehPrice = reajusteCtVO.asBoolean("RCVTABELAPRICE");
							// Turns the stored percentage back into a factor with 64 decimals,
							// e.g. 4.12346 becomes 0.0412346.
							BigDecimal txIGPM = BigDecimalUtil.divide(reajusteCtVO.asBigDecimal("RCVTXINDICEACM"),BigDecimal.valueOf(100),64);
							Collection<Map<String, BigDecimal>> finColl = buscarParcelasReajustar(contratoVO.asBigDecimal("LTVCODIGO"));
							Collection<Map<String, BigDecimal>> finBancoColl = buscarParcelasBancoReajustar(contratoVO.asBigDecimal("LTVCODIGO"));
							// With no installment of either kind only a log message is saved; the
							// stage is left unchanged and the contract dates are not moved.
							if (finColl.isEmpty() && finBancoColl.isEmpty()) {
								reajusteCtVO.setProperty("RCVLOG","Nenhuma parcela foi encontrada.");
								reajusteCtVO.persist();
								return;
							}

							try {
								// The listener-bypass property is raised while detail rows are
								// written and installments recalculated, and lowered in finally so
								// it is not left raised in the session after a failure; the bank
								// installment loop below runs after it is lowered.
								JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",Boolean.valueOf(true));
								// Rounded total (value + interest + amortization) of a reference
								// Price installment; it stays null until the first Price
								// installment is processed.
								BigDecimal oldVlrDesdob = null;
								for (Map<String, BigDecimal> finVO : finColl) {
									BigDecimal nuFin = finVO.get("NUFIN");
									if (ehPrice) {
										ParcelaFinancInfo parcInfo = new ParcelaFinancInfo(nuFin);
										BigDecimal juro = parcInfo.buscarTotalJuro();
										BigDecimal amort = parcInfo.buscarTotalAmort();
										PriceResult priceResult = corrVencer.calcReajustePrice(txIGPM,juro,amort);
										// For the first Price installment the else branch only
										// records its rounded total as the reference; later
										// installments are compared with it.
										if (oldVlrDesdob != null) {
											// diferença de um centavo por arredondamento é compensada no juro ou na amortização
											BigDecimal dif = BigDecimalUtil.getRounded((BigDecimal) finVO.get("VLRDESDOB"), 2)
													.add(BigDecimalUtil.getRounded(priceResult.getJuro(),2))
													.add(BigDecimalUtil.getRounded(priceResult.getAmortizacao(), 2)).subtract(oldVlrDesdob);
											// When the totals differ by exactly one cent, the cent
											// is moved between interest and amortization according
											// to their digits beyond the second decimal. With
											// interest 50.007 and amortization 100.006 on a
											// 1000.00 value, the total is 1150.02 against 1150.01,
											// so dif is +0.01. Interest's remainder 0.007 beats
											// 0.006, so interest becomes 49.997, which rounds to
											// 50.00 and restores 1150.01. At -0.01 the cent goes
											// to the smaller remainder, or to amortization when
											// the remainders are equal.
											if (dif.abs().compareTo(new BigDecimal("0.01")) == 0) {
												juro = priceResult.getJuro().subtract(BigDecimalUtil.truncate(priceResult.getJuro(), 2));
												amort = priceResult.getAmortizacao().subtract(BigDecimalUtil.truncate(priceResult.getAmortizacao(), 2));
												if (dif.compareTo(BigDecimal.ZERO)>0) {
													if (juro.compareTo(amort)>0) {
														priceResult.setJuro(priceResult.getJuro().subtract(dif));
													} else {
														priceResult.setAmortizacao(priceResult.getAmortizacao().subtract(dif));
													}
												} else {
													if (juro.compareTo(amort)<0) {
														priceResult.setJuro(priceResult.getJuro().subtract(dif));
													} else {
														priceResult.setAmortizacao(priceResult.getAmortizacao().subtract(dif));
													}
												}
											}else if(dif.abs().compareTo(new BigDecimal("0.01")) > 0){
												// A difference above one cent makes this installment
												// the new reference; a zero difference, or a
												// one-cent difference just compensated, keeps the
												// old reference.
												oldVlrDesdob = BigDecimalUtil.getRounded((BigDecimal) finVO.get("VLRDESDOB"), 2)
														.add(BigDecimalUtil.getRounded(priceResult.getJuro(),2))
														.add(BigDecimalUtil.getRounded(priceResult.getAmortizacao(), 2));
											} 
										}else{
											oldVlrDesdob = BigDecimalUtil.getRounded((BigDecimal) finVO.get("VLRDESDOB"), 2)
													.add(BigDecimalUtil.getRounded(priceResult.getJuro(),2))
													.add(BigDecimalUtil.getRounded(priceResult.getAmortizacao(), 2));
										}
										// Persists the adjusted result, so any compensated cent
										// ends up in the stored detail values.
										persistirAjustePrice(nuFin, priceResult,indiceVO);
									} else {
										// For gradient contracts RCVTXJUROACM was set by vincular;
										// it is converted back to a factor the same way as the
										// index rate.
										BigDecimal txJuro = BigDecimalUtil.divide(reajusteCtVO.asBigDecimal("RCVTXJUROACM"),BigDecimal.valueOf(100),64);
										GradienteResult gradienteResult =corrVencer.calcReajusteGradiente(txIGPM,txJuro,finVO.get("VLRDESDOB"));
										persistirAjusteGradiente(nuFin, gradienteResult,indiceVO);
									}
									// Each installment is recalculated right after its own detail
									// rows are created, while the bypass property is still raised.
									DetalhaLoteamBO.recalcularParcela(nuFin,null);
								}
							} finally {
								JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",Boolean.valueOf(false));
							}
							for (Map<String, BigDecimal> finVO : finBancoColl) {
								BigDecimal nuFin = finVO.get("NUFIN");
								BigDecimal vlrDesdob = (BigDecimal) finVO.get("VLRDESDOB");
								// Bank installments use the index factor directly: an open value
								// of 1000.00 with factor 0.05 gets a correction of 50.00.
								BigDecimal vlrCorrMonet = vlrDesdob.multiply(txIGPM);
								StringBuilder complCorrMonet = new StringBuilder();
								complCorrMonet.append("Correção monetária utilizando índice \"");
								complCorrMonet.append(indiceVO.asString("NOMEMOEDA"));
								complCorrMonet.append("\" % ");
								complCorrMonet.append(BigDecimalUtil.formatCurrency(
												reajusteCtVO.asBigDecimal("RCVTXINDICEACM"),5));
								complCorrMonet.append(" de reajuste sobre o valor R$ ");
								complCorrMonet.append(BigDecimalUtil.formatCurrency(vlrDesdob,2));
								complCorrMonet.append(" .");
								persistAjusteFinancBanco(nuFin, vlrCorrMonet,complCorrMonet.toString());
								if (!ehPrice) {
									BigDecimal txJuro = BigDecimalUtil.divide(reajusteCtVO.asBigDecimal("RCVTXJUROACM"),BigDecimal.valueOf(100),64);
									// Interest is charged on the corrected value, so with an
									// interest factor of 0.01 the same installment gets (1000.00 +
									// 50.00) × 0.01 = 10.50.
									BigDecimal vlrBaseJuro = vlrDesdob.add(vlrCorrMonet);
									BigDecimal vlrJuro = vlrBaseJuro.multiply(txJuro);
									StringBuilder complJuro = new StringBuilder();
									complJuro.append("Juros de ");
									complJuro.append(BigDecimalUtil.formatCurrency(reajusteCtVO
													.asBigDecimal("RCVTXJUROACM"),5));
									complJuro.append("% (");
									complJuro.append(BigDecimalUtil.formatCurrency(contratoVO
													.asBigDecimal("LTVMAISJUROS"),8));
									complJuro.append("% ao mês) aplicado sobre o valor R$ ");
									complJuro.append(BigDecimalUtil.formatCurrency(vlrBaseJuro,2));
									complJuro.append(" .");
									persistAjusteFinancBanco(nuFin, vlrJuro,complJuro.toString());
								}
							}
							// The SAC occurrence is raised inside the transaction and before the
							// contract dates move; a SACException here is what makes the retry
							// loop run the whole block again.
							if (lancarSAC) {
								lancarSACReajuste(indiceVO);
							}
							// Moves the contract's readjust dates in memory and may unblock
							// installments; the contract is persisted only afterwards, and stage
							// RE is written last.
							liberarProxParcelas();
							contratoVO.persist();
							reajusteCtVO.setProperty("RCVESTAGIO", "RE");
							reajusteCtVO.persist();
						}
					});
					// Reached only when the transaction block completes, ending the retry loop.
					break;
				} catch (SACException exc) {
					if(attempts >= 10)
						throw exc;
					// Between retries the message is printed, the thread pauses ten seconds and
					// the contract is reloaded before the block runs again.
					System.err.println(ExceptionNavigator.getLastNotEmptyMessage(exc));
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						Thread.sleep(10000);
					}
					contratoVO.reloadVO();
				}
			}
		} catch (Exception exc) {
			// Any failure, including a SACException after the last retry, is printed and written
			// to the readjust record with stage PE in a separate transaction, so the readjust can
			// be applied again; an error while writing it is only printed.
			exc.printStackTrace();
			try {
				reajusteCtVO.setProperty("RCVLOG",
						ExceptionNavigator.getLastNotEmptyMessage(exc));
				reajusteCtVO.setProperty("RCVESTAGIO", "PE");
				reajusteCtVO.persistInNewTran();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Undoes an applied readjust in one transaction. Every open receivable installment of origin
	 * FI, FB or PI with a detail row tagged with this readjust number loses those rows and is
	 * recalculated. Installments are then re-blocked, the contract's dates restored and the record
	 * moved to stage CN. On failure the message is logged and the stage set back to RE in a
	 * separate transaction; exceptions do not reach the caller.
	 */
	public void cancelarReajuste(final WrapperVO reajusteCtVO) {
		// Set first, since bloquearParcelasAnteriores reads the readjust dates from this field.
		this.reajusteCtVO = reajusteCtVO;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					StringBuilder sqlCancelar = new StringBuilder();
					sqlCancelar.append(" SELECT NUFIN ");
					sqlCancelar.append(" FROM TGFFIN ");
					sqlCancelar.append(" WHERE RECDESP = 1 ");
					sqlCancelar.append(" AND DHBAIXA IS NULL  ");
					sqlCancelar.append(" AND TIMORIGEM IN('FI','FB','PI') ");
					sqlCancelar.append(" AND TIMCONTRATOLTV = ? ");
					sqlCancelar.append(" AND EXISTS ( ");
					sqlCancelar.append(" \tSELECT NULL ");
					sqlCancelar.append(" \tFROM TIMLDT ");
					sqlCancelar.append(" \tWHERE LDTPARCELA = NUFIN ");
					sqlCancelar.append(" \tAND LDTREAJUSTE = ? ");
					sqlCancelar.append(" ) ");
					ResultSetVisitor rset = Query.execute(sqlCancelar.toString(),
									new Object[] {contratoVO.asBigDecimal("LTVCODIGO"), nroReajuste });
					try {
						JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",Boolean.valueOf(true));
						for (Map<String, Object> row : rset.getRows()) {
							BigDecimal nuFin = (BigDecimal) row.get("NUFIN");
							// Deletes only this readjust's rows for the installment, leaving rows
							// of other readjusts, before the installment is recalculated.
							dwf.removeByCriteria(new FinderWrapper(
									"TimDetalhamentoLoteamento",
									" LDTPARCELA = ? AND LDTREAJUSTE = ? ",
									new Object[] {nuFin, nroReajuste}));
							DetalhaLoteamBO.recalcularParcela(nuFin,null);
						}
					} finally {
						JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",Boolean.valueOf(false));
					}
					// Runs before the contract is persisted because it writes the restored
					// readjust dates onto the contract.
					bloquearParcelasAnteriores();
					if (lancarSAC) {
						lancarSACReajusteCancelado();
					}
					contratoVO.persist();
					reajusteCtVO.setProperty("RCVESTAGIO", "CN");
					reajusteCtVO.persist();
				}

			});
		} catch (Exception exc) {
			exc.printStackTrace();
			try {
				reajusteCtVO.setProperty("RCVLOG",
						ExceptionNavigator.getLastNotEmptyMessage(exc));
				reajusteCtVO.setProperty("RCVESTAGIO", "RE");
				reajusteCtVO.persistInNewTran();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Raises a SAC occurrence from the model in parameter timcmodrjst, linked to this contract
	 * with origin VL, stating that readjust nroReajuste was cancelled.
	 */
	private void lancarSACReajusteCancelado() throws Exception {
		BigDecimal sacModCOD =
			MGEParameters
				.requiredAsBigDecimal(
						"mge.timlte",
						"br.com.meldaria.timloteamento.parametro.timcmodrjst");
		Map<String,Object> props = new HashMap<String, Object>();
		props.put("SACVENDALOTE",contratoVO.asBigDecimal("LTVCODIGO"));
		props.put("SACORIGEM","VL");
		props.put("SACOCORRENCIA","Reajuste de nº "
				+ nroReajuste
				+ " referente a uma atualização de parcelas, foi cancelado.");
		SACRapidoHelper.lancarSACModelo(sacModCOD,props);
	}

	/**
	 * Builds the occurrence text from the readjust record: the index name and accumulated
	 * percentage, plus for gradient the accumulated interest and the contract's monthly rate
	 * LTVMAISJUROS. It then raises the text with the same SAC model as the cancellation.
	 */
	private void lancarSACReajuste(DynamicVO indiceVO) throws Exception {
		boolean ehPrice = reajusteCtVO.asBoolean("RCVTABELAPRICE");
		StringBuilder ocorrencia = new StringBuilder();
		if (ehPrice) {
			ocorrencia.append("Atualização utilizando tabela PRICE. ");
			ocorrencia.append(indiceVO.asString("NOMEMOEDA"));
			ocorrencia.append(" % aplicado : ");
			ocorrencia.append(BigDecimalUtil.formatCurrency(
							reajusteCtVO.asBigDecimal("RCVTXINDICEACM"),5));
			ocorrencia.append("%");

		} else {
			ocorrencia.append("Atualização utilizando tabela GRADIENTE. ");
			ocorrencia.append(indiceVO.asString("NOMEMOEDA"));
			ocorrencia.append(" % aplicado : ");
			ocorrencia.append(BigDecimalUtil.formatCurrency(
							reajusteCtVO.asBigDecimal("RCVTXINDICEACM"),5));
			ocorrencia.append("% e juros de ");
			ocorrencia.append(BigDecimalUtil.formatCurrency(
							reajusteCtVO.asBigDecimal("RCVTXJUROACM"),5));
			ocorrencia.append("% (");
			ocorrencia.append(BigDecimalUtil.formatCurrency(
							contratoVO.asBigDecimal("LTVMAISJUROS"),8));
			ocorrencia.append("% ao mês).");
		}
		BigDecimal sacModCOD =
			MGEParameters
				.requiredAsBigDecimal(
						"mge.timlte",
						"br.com.meldaria.timloteamento.parametro.timcmodrjst");
		Map<String,Object> props = new HashMap<String, Object>();
		props.put("SACVENDALOTE",contratoVO.asBigDecimal("LTVCODIGO"));
		props.put("SACORIGEM","VL");
		props.put("SACOCORRENCIA",ocorrencia.toString());
		SACRapidoHelper.lancarSACModelo(sacModCOD,props);
	}

	/**
	 * Returns NUFIN and VLRDESDOB of the contract's open receivable installments of origin FI or
	 * PI. With permiteAttParcAberta any such installment with a due date qualifies; otherwise only
	 * those whose original due date, compared by day, is on or after dtReajuste. Callers read both
	 * columns as BigDecimal.
	 */
	private Collection<Map<String, BigDecimal>> buscarParcelasReajustar(BigDecimal ltvCodigo) throws Exception {
		StringBuilder sqlReajustar = new StringBuilder();
		sqlReajustar.append(" SELECT NUFIN,VLRDESDOB ");
		sqlReajustar.append(" FROM TGFFIN ");
		sqlReajustar.append(" WHERE RECDESP = 1  ");
		sqlReajustar.append(" AND TIMCONTRATOLTV = ?  ");
		sqlReajustar.append(" AND TIMORIGEM IN('FI','PI') ");
		sqlReajustar.append(" AND DHBAIXA IS NULL ");
		ResultSetVisitor rset = null;
		if (permiteAttParcAberta){
			sqlReajustar.append(" AND DTVENC IS NOT NULL");
			rset = Query.execute(sqlReajustar.toString(),new Object[] { ltvCodigo });
		}else{
			sqlReajustar.append(" AND TIMTRUNCDAY(DTVENCINIC) >= TIMTRUNCDAY(?)");
			rset = Query.execute(sqlReajustar.toString(),new Object[] { ltvCodigo,dtReajuste });
		}
		return (Collection<Map<String, BigDecimal>>) (Collection) rset.getRows();
	}

	/**
	 * Same filters as buscarParcelasReajustar but for origin FB only; these installments are
	 * written through persistAjusteFinancBanco.
	 */
	private Collection<Map<String, BigDecimal>> buscarParcelasBancoReajustar(BigDecimal ltvCodigo) throws Exception {
		StringBuilder sqlBancoReajustar = new StringBuilder();
		sqlBancoReajustar.append(" SELECT NUFIN,VLRDESDOB ");
		sqlBancoReajustar.append(" FROM TGFFIN ");
		sqlBancoReajustar.append(" WHERE RECDESP = 1 ");
		sqlBancoReajustar.append(" AND TIMCONTRATOLTV = ? ");
		sqlBancoReajustar.append(" AND TIMORIGEM = 'FB' ");
		sqlBancoReajustar.append(" AND DHBAIXA IS NULL ");
		ResultSetVisitor rset = null;
		if (permiteAttParcAberta){
			sqlBancoReajustar.append(" AND DTVENC IS NOT NULL");
			rset = Query.execute(sqlBancoReajustar.toString(),new Object[] { ltvCodigo });
		}else{
			sqlBancoReajustar.append(" AND TIMTRUNCDAY(DTVENCINIC) >= TIMTRUNCDAY(?)");
			rset = Query.execute(sqlBancoReajustar.toString(),new Object[] { ltvCodigo,dtReajuste });
		}
		return (Collection<Map<String, BigDecimal>>) (Collection) rset.getRows();
	}

	/**
	 * Writes one interest detail row unless the amount rounds to 0.00; a negative amount is still
	 * written. The row covers the RCVQTDMESES months ending at dtReajuste and carries the readjust
	 * number so cancelarReajuste can find it. Its receive/pass-on fields are set by
	 * DetalhaLoteamBO before creation.
	 */
	private void persistDetalhJuro(BigDecimal nufin, BigDecimal juro,String complemento) throws Exception {
		if (BigDecimal.ZERO.compareTo(BigDecimalUtil
				.getRounded(juro, 2)) == 0) {
			return;
		}
		DynamicVO detalhaJuroVO = dwf
				.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
		DefinidorFinanc modelo = new DefinidorFinanc();
		modelo.juro(detalhaJuroVO);
		BigDecimal qtdMeses = reajusteCtVO.asBigDecimal("RCVQTDMESES");
		Timestamp dtInicio = TimTimeUtils.addMonths(dtReajuste,qtdMeses.negate().intValue());
		detalhaJuroVO.setProperty("LDTDTINIC", dtInicio);
		detalhaJuroVO.setProperty("LDTDTFIM", dtReajuste);
		detalhaJuroVO.setProperty("LDTPARCELA", nufin);
		detalhaJuroVO.setProperty("LDTVALOR", BigDecimalUtil.getRounded(juro, 2));
		detalhaJuroVO.setProperty("LDTREAJUSTE", nroReajuste);
		detalhaJuroVO.setProperty("LDTCOMPLEMENTO", complemento);
		DetalhaLoteamBO.definirRecebeRepassa(detalhaJuroVO);
		dwf.createEntity("TimDetalhamentoLoteamento", detalhaJuroVO);
	}

	/**
	 * Builds one description shared by both rows, with the accumulated percentage at 2 decimals (0
	 * when null). It writes an amortization row only when amortization does not round to zero,
	 * then passes interest to persistDetalhJuro, which applies its own zero check.
	 */
	private void persistirAjustePrice(BigDecimal nufin,PriceResult priceResult,DynamicVO indiceVO) throws Exception {
		BigDecimal qtdMeses = reajusteCtVO.asBigDecimal("RCVQTDMESES");
		String nomeMoeda = indiceVO.asString("NOMEMOEDA");
		StringBuilder complemento = new StringBuilder();
		complemento.append("índice ");
		complemento.append(nomeMoeda);
		complemento.append(" acumulado de ");
		complemento.append(qtdMeses);
		complemento.append(" meses (");
		complemento.append(BigDecimalUtil.formatCurrency(
				reajusteCtVO.asBigDecimalOrZero("RCVTXINDICEACM"),2));
		complemento.append("%).");
		if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getRounded(
				priceResult.getAmortizacao(),2)) != 0) {
			DynamicVO detalhaAmortVO = dwf
					.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
			DefinidorFinanc modelo = new DefinidorFinanc();
			modelo.amort(detalhaAmortVO);
			Timestamp dtInicio = TimTimeUtils.addMonths(dtReajuste,qtdMeses.negate().intValue());
			detalhaAmortVO.setProperty("LDTDTINIC", dtInicio);
			detalhaAmortVO.setProperty("LDTDTFIM", dtReajuste);
			detalhaAmortVO.setProperty("LDTPARCELA", nufin);
			detalhaAmortVO.setProperty("LDTVALOR", BigDecimalUtil
					.getRounded(priceResult.getAmortizacao(),2));
			detalhaAmortVO.setProperty("LDTREAJUSTE", nroReajuste);
			detalhaAmortVO.setProperty("LDTCOMPLEMENTO","Detalhamento de amortização utilizando " +complemento);
			DetalhaLoteamBO.definirRecebeRepassa(detalhaAmortVO);
			dwf.createEntity("TimDetalhamentoLoteamento", detalhaAmortVO);
		}
		persistDetalhJuro(nufin, priceResult.getJuro(),
							"Detalhamento de juros utilizando "+complemento);
	}

	/**
	 * Writes a monetary correction row when the correction does not round to zero, describing
	 * index, months and percentage at 2 decimals. It then writes an interest row through
	 * persistDetalhJuro whose text shows the accumulated interest and the contract's monthly rate.
	 */
	private void persistirAjusteGradiente(BigDecimal nufin, GradienteResult gradienteResult,DynamicVO indiceVO) throws Exception {
		if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getRounded(
				gradienteResult.getCorrecao(),2)) != 0) {
			DynamicVO detalhaCorrMonet = dwf
					.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
			DefinidorFinanc modelo = new DefinidorFinanc();
			modelo.corrMonet(detalhaCorrMonet);
			BigDecimal qtdMeses = reajusteCtVO.asBigDecimal("RCVQTDMESES");
			Timestamp dtInicio = TimTimeUtils.addMonths(dtReajuste,qtdMeses.negate().intValue());
			detalhaCorrMonet.setProperty("LDTDTINIC", dtInicio);
			detalhaCorrMonet.setProperty("LDTDTFIM", dtReajuste);
			detalhaCorrMonet.setProperty("LDTPARCELA", nufin);
			detalhaCorrMonet.setProperty("LDTVALOR", BigDecimalUtil
					.getRounded(gradienteResult.getCorrecao(),2));
			detalhaCorrMonet.setProperty("LDTREAJUSTE", nroReajuste);
			StringBuilder complemento = new StringBuilder();
			complemento.append("Índice ");
			complemento.append(indiceVO.asString("NOMEMOEDA"));
			complemento.append(" de ");
			complemento.append(reajusteCtVO.asBigDecimal("RCVQTDMESES"));
			complemento.append(" meses (");
			complemento.append(BigDecimalUtil.formatCurrency(
					reajusteCtVO.asBigDecimal("RCVTXINDICEACM"),2));
			complemento.append("%).");
			detalhaCorrMonet.setProperty("LDTCOMPLEMENTO", complemento
					.toString());
			DetalhaLoteamBO.definirRecebeRepassa(detalhaCorrMonet);
			dwf.createEntity("TimDetalhamentoLoteamento", detalhaCorrMonet);
		}
		StringBuilder complemento = new StringBuilder();
		complemento.append("Juros de ");
		complemento.append(BigDecimalUtil.formatCurrency(
				reajusteCtVO.asBigDecimal("RCVTXJUROACM"),5));
		complemento.append("% (");
		complemento.append(BigDecimalUtil.formatCurrency(
				contratoVO.asBigDecimal("LTVMAISJUROS"),8));
		complemento.append("% ao mês).");
		persistDetalhJuro(nufin, gradienteResult.getJuro(),complemento.toString());
	}

	/**
	 * Writes a bank-financing detail row; unlike the other writers it skips any value rounding
	 * below 0.01, so zero and negative amounts produce no row, and it builds the row with newVO
	 * instead of a default-value instance.
	 */
	private void persistAjusteFinancBanco(BigDecimal nufin,BigDecimal vlrCorr,String complemento) throws Exception {
		if (BigDecimal.valueOf(.01).compareTo(
				BigDecimalUtil.getRounded(vlrCorr, 2)) > 0) {
			return;
		}
		DynamicVO detalhaJuroVO = dwf.newVO("TimDetalhamentoLoteamento");
		DefinidorFinanc modelo = new DefinidorFinanc();
		modelo.financBanco(detalhaJuroVO);
		BigDecimal qtdMeses = reajusteCtVO.asBigDecimal("RCVQTDMESES");
		Timestamp dtInicio = TimTimeUtils.addMonths(dtReajuste,qtdMeses.negate().intValue());
		detalhaJuroVO.setProperty("LDTDTINIC", dtInicio);
		detalhaJuroVO.setProperty("LDTDTFIM", dtReajuste);
		detalhaJuroVO.setProperty("LDTPARCELA", nufin);
		detalhaJuroVO.setProperty("LDTVALOR", BigDecimalUtil.getRounded(vlrCorr, 2));
		detalhaJuroVO.setProperty("LDTREAJUSTE", nroReajuste);
		detalhaJuroVO.setProperty("LDTCOMPLEMENTO", complemento);
		DetalhaLoteamBO.definirRecebeRepassa(detalhaJuroVO);
		dwf.createEntity("TimDetalhamentoLoteamento", detalhaJuroVO);
	}

	/**
	 * Sets the contract's last readjust to the record's RCVDTREAJUSTE and its next readjust to
	 * that date plus LTVPERIODICIDADE months with time cleared, e.g. 12 months later for a
	 * periodicity of 12. The contract is changed in memory only; reajustarParcelas persists it.
	 */
	private void liberarProxParcelas() throws Exception {
		BigDecimal qtdMeses = contratoVO.asBigDecimal("LTVPERIODICIDADE");
		Timestamp dtReajuste = reajusteCtVO.asTimestamp("RCVDTREAJUSTE");
		Timestamp dtNewProxReajuste = TimeUtils.clearTime(TimTimeUtils.addMonths(dtReajuste, qtdMeses.intValue()));
		contratoVO.setProperty("LTVDTULTREAJUSTE", dtReajuste);
		contratoVO.setProperty("LTVPROXREAJUSTE", dtNewProxReajuste);
		StringBuilder sqlQtdEntrada = new StringBuilder();
		sqlQtdEntrada.append(" SELECT COUNT(*) QTD  ");
		sqlQtdEntrada.append(" FROM TGFFIN  ");
		sqlQtdEntrada.append(" WHERE TIMCONTRATOLTV = ?  ");
		sqlQtdEntrada.append(" AND RECDESP = 1  ");
		sqlQtdEntrada.append(" AND TIMORIGEM IN ('PD','PC')  ");
		sqlQtdEntrada.append(" AND DHBAIXA IS NULL  ");
		ResultSetVisitor rset = Query.execute(sqlQtdEntrada.toString(), contratoVO.getProperty("LTVCODIGO"));
		// Unblocking happens only when the contract has no open PD or PC installments. Blocked
		// FI/PI installments whose original due date is on or after the readjust date and whose
		// due date is before the new next-readjust date are then set to N and saved one by one.
		if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) >= 0) {
			StringBuilder whereDesbloq = new StringBuilder();
			whereDesbloq.append(" RECDESP = 1 ");
			whereDesbloq.append(" AND TIMCONTRATOLTV = ? ");
			whereDesbloq.append(" AND TIMORIGEM IN('FI','PI') ");
			whereDesbloq.append(" AND DHBAIXA IS NULL ");
			whereDesbloq.append(" AND NVL(TIMBLOQUEADA, 'N') = 'S' ");
			whereDesbloq.append(" AND TIMTRUNCDAY(DTVENCINIC) >= TIMTRUNCDAY(?) ");
			whereDesbloq.append(" AND TIMTRUNCDAY(DTVENC) < TIMTRUNCDAY(?) ");
			FinderWrapper finder = new FinderWrapper("Financeiro", whereDesbloq.toString(),
					new Object[] {contratoVO.asBigDecimal("LTVCODIGO"), dtReajuste, dtNewProxReajuste });
			Collection<WrapperVO> parcelaColl = dwf.findByDynamicFinder(finder);
			for (WrapperVO parcelaVO : parcelaColl) {
				parcelaVO.setProperty("TIMBLOQUEADA", "N");
				parcelaVO.persist();
			}
		}
	}

	/**
	 * Reverses liberarProxParcelas: the contract's dates return to the record's RCVDTREAJUSTE and
	 * RCVDTULTREAJUSTE, in memory only. Unblocked FI/PI installments from the restored readjust
	 * date up to before this.dtReajuste get the blocking flag VendaLoteHelper returns.
	 */
	private void bloquearParcelasAnteriores() throws Exception {
		// this.dtReajuste was read from the contract at construction, so after an applied readjust
		// it is the later next-readjust date and ends the range to re-block; the local dtReajuste
		// below shadows the field.
		Timestamp dtProxReajuste = this.dtReajuste;
		Timestamp dtReajuste = reajusteCtVO.asTimestamp("RCVDTREAJUSTE");
		Timestamp dtUltReajuste = reajusteCtVO.asTimestamp("RCVDTULTREAJUSTE");
		contratoVO.setProperty("LTVDTULTREAJUSTE", dtUltReajuste);
		contratoVO.setProperty("LTVPROXREAJUSTE", dtReajuste);
		List params = new ArrayList();
		params.add(contratoVO.getProperty("LTVCODIGO"));
		params.add(dtReajuste);
		params.add(dtProxReajuste);
		StringBuilder whereBloquear = new StringBuilder();
		whereBloquear.append("  RECDESP = 1 ");
		whereBloquear.append("  AND TIMCONTRATOLTV = ? ");
		whereBloquear.append("  AND TIMORIGEM IN('FI','PI') ");
		whereBloquear.append("  AND DHBAIXA IS NULL ");
		whereBloquear.append("  AND NVL(TIMBLOQUEADA, 'N') = 'N' ");
		whereBloquear.append("  AND TIMTRUNCDAY(DTVENCINIC) >= TIMTRUNCDAY(?) ");
		whereBloquear.append("  AND TIMTRUNCDAY(DTVENC) < TIMTRUNCDAY(?) ");
		FinderWrapper finder = new FinderWrapper("Financeiro", whereBloquear.toString(),
				params.toArray());
		Collection<WrapperVO> parcelaColl = dwf
				.findByDynamicFinder(finder);
		for (WrapperVO parcelaVO : parcelaColl) {
			parcelaVO.setProperty("TIMBLOQUEADA", VendaLoteHelper.validarBloqueioParcelas());
			parcelaVO.persist();
		}
	}

}
