/*
 * Calculates and validates the money fields of a renegotiation record held in a DynamicVO. It
 * works out the interest fee on the open amount, the amount to refinance after the down payment,
 * the discount and any bank closing difference, and the present value of the intermediate and
 * balloon installments. It also works out the regular installment value. The static entry point
 * loads the record by its two-part key, runs the refinance, fee and installment steps in that
 * order, then persists it. calcVlrTxJuroReneg, calcVlrRefinanc, calcularVlrParcela and
 * validarCamposObrig only act while LVRESTAGIO is "AB". The installment lists discount values when
 * the contract resolves to the PRICE table and keep face value otherwise.
 */
package br.com.meldaria.timloteamento.model.bo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.DefineTipoTabela;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.IDefineTipoTabela;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.TipoTabela;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenegociacaoBO {

	/**
	 * Facade shared by every lookup of the contract and of the intermediate and balloon rows.
	 */
	private EntityFacadeW dwf = EntityFacadeW.newDWF();

	/**
	 * Renegotiation record that every method reads and writes in place; only calcularRenegociacao
	 * persists it.
	 */
	private DynamicVO vo;

	public RenegociacaoBO(DynamicVO vo) {
		this.vo = vo;
	}

	/**
	 * Fee is the LVRJUROS percentage applied to the open amount and rounded to 2 places, e.g. 2 on
	 * 10000 gives 200.00.
	 */
	public void calcVlrTxJuroReneg() throws Exception {
		if ("AB".equals(this.vo.asString("LVRESTAGIO"))) {
			BigDecimal txReneg = BigDecimalUtil.divide(this.vo.asBigDecimalOrZero("LVRJUROS"), BigDecimal.valueOf(100L),
					64);
			BigDecimal vlrTotalAberto = this.vo.asBigDecimalOrZero("LVRVALOREMABERTO");
			this.vo.setProperty("LVRTXRENEG", BigDecimalUtil.getRounded(txReneg.multiply(vlrTotalAberto), 2));
		}
	}

	public void calcVlrRefinanc() throws Exception {

		if ("AB".equals(this.vo.asString("LVRESTAGIO"))) {

			// The factor is 1 plus the rate, so the open amount grows by the interest before
			// deductions. Example: open 10000, rate 2, amortization 1000 and discount 200 give
			// 10000 * 1.02 - 1000 - 200 = 9000.
			BigDecimal txReneg = BigDecimalUtil.divide(this.vo.asBigDecimalOrZero("LVRJUROS"), BigDecimal.valueOf(100L),
					64).add(BigDecimal.ONE);
			BigDecimal vlrTotalAberto = this.vo.asBigDecimalOrZero("LVRVALOREMABERTO");
			BigDecimal vlrAmort = this.vo.asBigDecimalOrZero("LVRVLPAGORENEGOC");
			BigDecimal vlrDesconto = this.vo.asBigDecimalOrZero("LVRDESCONTO");

			// vlr_financiar = valor_total_aberto * tx_reneg - amortizacao - desconto_vista
			BigDecimal vlrRefinanc = vlrTotalAberto.multiply(txReneg).subtract(vlrAmort).subtract(vlrDesconto);

			// Difference = current bank value minus closed value. A negative difference is first
			// set against the refinanced amount and any excess goes to LVRVLRBANCODEVOLVER.
			// Example: difference -500 and refinanced 300 give 200 to return and 0 refinanced. A
			// zero or positive difference is simply added to the refinanced amount.
			if ("S".equals(this.vo.asString("LVRFECHAMENTOBANCO"))) {
				BigDecimal vlrBancoAtual = this.vo.asBigDecimalOrZero("LVRVLRBANCOATUAL");
				BigDecimal vlrBancoFechado = this.vo.asBigDecimalOrZero("LVRVLRBANCOFECHADO");
				BigDecimal vlrBancoDif = NumberUtil.round(vlrBancoAtual.subtract(vlrBancoFechado));
				this.vo.setProperty("LVRVLRBANCODIFER", vlrBancoDif);
				if (BigDecimal.ZERO.compareTo(vlrBancoDif) > 0) {// Se diferença for negativa
					// When the refinanced amount is already negative, the whole difference is
					// returned and the refinanced amount is left as it is.
					if (BigDecimal.ZERO.compareTo(vlrRefinanc) > 0) {// Se o refinanciado for negativo
						this.vo.setProperty("LVRVLRBANCODEVOLVER", NumberUtil.round(vlrBancoDif.abs()));
					} else if (vlrBancoDif.abs().compareTo(vlrRefinanc) >= 0) {// Se o valor da dif banco for maior ou
																				// igual ao refinanciado
						this.vo.setProperty("LVRVLRBANCODEVOLVER",
								NumberUtil.round(vlrBancoDif.abs().subtract(vlrRefinanc)));
						vlrRefinanc = BigDecimal.ZERO;
					} else {
						this.vo.setProperty("LVRVLRBANCODEVOLVER", BigDecimal.ZERO);
						vlrRefinanc = vlrRefinanc.add(vlrBancoDif);
					}
				} else {
					this.vo.setProperty("LVRVLRBANCODEVOLVER", BigDecimal.ZERO);
					vlrRefinanc = vlrRefinanc.add(vlrBancoDif);
				}

			} else {
				// Without bank closing, the four bank fields are cleared so values from an earlier
				// edit do not feed the validation.
				this.vo.setProperty("LVRVLRBANCOATUAL", null);
				this.vo.setProperty("LVRVLRBANCOFECHADO", null);
				this.vo.setProperty("LVRVLRBANCODIFER", null);
				this.vo.setProperty("LVRVLRBANCODEVOLVER", null);
			}

			BigDecimal vlrBalaoTotal = BigDecimal.ZERO;
			BigDecimal vlrIntermedTotal = BigDecimal.ZERO;

			// Balloon and intermediate totals are only computed when more than one cent is left to
			// refinance; otherwise they stay zero.
			if (vlrRefinanc.doubleValue() > 0.01) {
				vlrBalaoTotal = calcularBalaoTotal();
				vlrIntermedTotal = calcularIntermedTotal();
			}

			this.vo.setProperty("LVRVLAPARCELAR", NumberUtil.round(vlrRefinanc));
			this.vo.setProperty("LVRVLRTOTALBALAO", NumberUtil.round(vlrBalaoTotal));
			this.vo.setProperty("LVRVLRTOTALINTERMED", NumberUtil.round(vlrIntermedTotal));
		}
	}

	/**
	 * Uses LVRMAISJUROS rather than LVRJUROS. It reads LVRVLAPARCELAR and the two totals that
	 * calcVlrRefinanc writes, so it must run after it. The balance sent to the helper is the
	 * amount to pay in installments minus intermediates and balloons, e.g. 9000 - 1000 - 2000 =
	 * 6000 over LVRQTDPARCELAS installments.
	 */
	public void calcularVlrParcela() throws Exception {
		if ("AB".equals(this.vo.asString("LVRESTAGIO"))) {
			// The contract is needed only so DefineTipoTabela can decide between PRICE and another
			// table type.
			DynamicVO contratoVO = (DynamicVO) this.dwf.findByPK("TimContratoVendaLote", this.vo.getProperty("LVRCONTRATO"));
			IDefineTipoTabela defineTipoTab = new DefineTipoTabela(contratoVO, this.vo);

			BigDecimal txJuro = BigDecimalUtil.divide(this.vo.asBigDecimalOrZero("LVRMAISJUROS"), BigDecimal.valueOf(100L),
					64);

			boolean ehPrice = TipoTabela.PRICE.equals(defineTipoTab.getTipoTabela());
			BigDecimal saldo = this.vo.asBigDecimalOrZero("LVRVLAPARCELAR")
					.subtract(this.vo.asBigDecimalOrZero("LVRVLRTOTALINTERMED"))
					.subtract(this.vo.asBigDecimalOrZero("LVRVLRTOTALBALAO"));
			BigDecimal vlrParcela = VendaLoteHelper.calcularValorParcela(ehPrice, saldo, txJuro,
					this.vo.asInt("LVRQTDPARCELAS"));

			this.vo.setProperty("LVRVALORPARCELA", NumberUtil.round(vlrParcela));
		}
	}

	/**
	 * Order matters: calcularVlrParcela depends on the amount and totals written by
	 * calcVlrRefinanc, and nothing is stored until persist.
	 */
	public static void calcularRenegociacao(BigDecimal lvrcodigo, BigDecimal ltvcodigo) throws Exception {

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		WrapperVO renegVO = (WrapperVO) dwf.findByPK("TimRenegociacao", new Object[] { lvrcodigo, ltvcodigo });
		RenegociacaoBO renegBO = new RenegociacaoBO((DynamicVO) renegVO);

		renegBO.calcVlrRefinanc();
		renegBO.calcVlrTxJuroReneg();
		renegBO.calcularVlrParcela();

		renegVO.persist();
	}

	/**
	 * Sums the present values (VLRAMORT) of the intermediates; with no rows the total is zero.
	 */
	public BigDecimal calcularIntermedTotal() throws Exception {
		List<Map<String, Object>> intermedColl = calcularParcelasIntermed();
		BigDecimal total = BigDecimal.ZERO;
		for (Map<String, Object> intermed : intermedColl) {
			total = total.add((BigDecimal) intermed.get("VLRAMORT"));
		}
		return total;
	}

	/**
	 * Builds one map per intermediate row of this renegotiation and contract, in finder order.
	 * Under PRICE, each value is divided by (1 + rate) raised to the month count that
	 * getDifferenceInMonths gives between its due date and the base date. For example, a rate of 1
	 * with a count of 3 turns 1000 into about 970.59, with about 29.41 as VLRJURO. Other tables
	 * keep face value and a zero interest.
	 */
	public List<Map<String, Object>> calcularParcelasIntermed() throws Exception {
		DynamicVO contratoVO = (DynamicVO) this.dwf.findByPK("TimContratoVendaLote", this.vo.getProperty("LVRCONTRATO"));
		BigDecimal txJuro = BigDecimalUtil.divide(this.vo.asBigDecimalOrZero("LVRMAISJUROS"), BigDecimal.valueOf(100L),
				64);
		boolean ehPrice = TipoTabela.PRICE.equals((new DefineTipoTabela(contratoVO, this.vo)).getTipoTabela());

		// Base date is one month before the first installment, so each due date is discounted from
		// that point.
		Timestamp dtBaseDescap = TimTimeUtils.addMonths(this.vo.asTimestamp("LVRDTPRIPARCELA"), -1);

		Collection<WrapperVO> intermedColl = this.dwf.findByFinder("TimIntermedReneg",
				"INRRENEG=? AND INRCONTRATO=?", new Object[] { this.vo.getProperty("LVRCODIGO"), this.vo.getProperty("LVRCONTRATO") });

		List<Map<String, Object>> result = new ArrayList<>();

		// TIMPARCELA numbers the intermediates 1, 2, 3 and so on, in the order the finder returns
		// them.
		int n = 1;
		for (WrapperVO intermedVO : intermedColl) {
			BigDecimal vlrPresente;
			if (ehPrice) {
				vlrPresente = NumberUtil
						.divide(BigDecimal.ONE,
								BigDecimal.valueOf(Math.pow(txJuro.add(BigDecimal.ONE).doubleValue(), TimTimeUtils
										.getDifferenceInMonths(intermedVO.asTimestamp("INRDTVENC"), dtBaseDescap))))
						.multiply(intermedVO.asBigDecimalOrZero("INRVALOR"));
			} else {
				vlrPresente = intermedVO.asBigDecimalOrZero("INRVALOR");
			}

			Map<String, Object> intermed = new HashMap<>();
			intermed.put("DTVENC", intermedVO.asTimestamp("INRDTVENC"));
			intermed.put("DTVENCINIC", intermedVO.asTimestamp("INRDTVENC"));
			intermed.put("VLRDESDOB", intermedVO.asBigDecimalOrZero("INRVALOR"));
			intermed.put("VLRAMORT", NumberUtil.round(vlrPresente));
			intermed.put("VLRJURO", NumberUtil.round(intermedVO.asBigDecimalOrZero("INRVALOR").subtract(vlrPresente)));
			intermed.put("TIMPARCELA", BigDecimal.valueOf(n));
			intermed.put("TIMTIPOINTERMED", intermedVO.get("INRTIPOINTERMED"));
			result.add(intermed);
			n++;
		}

		return result;
	}

	/**
	 * Same sum as calcularIntermedTotal, over the balloons that calcularParcelasBaloes keeps.
	 */
	public BigDecimal calcularBalaoTotal() throws Exception {
		List<Map<String, Object>> baloes = calcularParcelasBaloes();
		BigDecimal total = BigDecimal.ZERO;
		for (Map<String, Object> balao : baloes) {
			total = total.add((BigDecimal) balao.get("VLRAMORT"));
		}
		return total;
	}

	/**
	 * Discounts balloons as the intermediates are discounted, but it returns an empty list when
	 * there are no installments, skips balloons past the last installment month and sets no
	 * TIMPARCELA.
	 */
	public List<Map<String, Object>> calcularParcelasBaloes() throws Exception {
		List<Map<String, Object>> baloes = new ArrayList<>();

		if (this.vo.asInt("LVRQTDPARCELAS") <= 0) {
			return baloes;
		}

		DynamicVO contratoVO = (DynamicVO) this.dwf.findByPK("TimContratoVendaLote", this.vo.getProperty("LVRCONTRATO"));
		BigDecimal txJuro = BigDecimalUtil.divide(this.vo.asBigDecimalOrZero("LVRMAISJUROS"), BigDecimal.valueOf(100L),
				64);
		boolean ehPrice = TipoTabela.PRICE.equals((new DefineTipoTabela(contratoVO, this.vo)).getTipoTabela());
		Timestamp dtBaseDescap = TimTimeUtils.addMonths(this.vo.asTimestamp("LVRDTPRIPARCELA"), -1);
		// Last due date is the first one plus count - 1 months, e.g. a first installment in March
		// with 12 installments ends in February.
		Timestamp dtVencUltima = TimTimeUtils.addMonths(this.vo.asTimestamp("LVRDTPRIPARCELA"),
				this.vo.asInt("LVRQTDPARCELAS") - 1);

		Collection<WrapperVO> baloesColl = this.dwf.findByFinder("TimBalaoReneg", "BARRENEG=? AND BARCONTRATO=?",
				new Object[] { this.vo.getProperty("LVRCODIGO"), this.vo.getProperty("LVRCONTRATO") });
		for (WrapperVO balaoVO : baloesColl) {
			// Months are compared after truncation, so a balloon later in the same month as the
			// last installment is still kept.
			if (TimTimeUtils.truncMonth(balaoVO.asTimestamp("BARDTVENC"))
					.after(TimTimeUtils.truncMonth(dtVencUltima))) {// Se a parcela balao for posterior a última parcela do
																	// parcelamento
				continue;
			}

			BigDecimal vlrPresente;
			if (ehPrice) {
				vlrPresente = NumberUtil
						.divide(BigDecimal.ONE,
								BigDecimal.valueOf(Math.pow(txJuro.add(BigDecimal.ONE).doubleValue(), TimTimeUtils
										.getDifferenceInMonths(balaoVO.asTimestamp("BARDTVENC"), dtBaseDescap))))
						.multiply(balaoVO.asBigDecimalOrZero("BARVALOR"));
			} else {
				vlrPresente = balaoVO.asBigDecimalOrZero("BARVALOR");
			}

			Map<String, Object> balao = new HashMap<>();
			balao.put("DTVENC", balaoVO.asTimestamp("BARDTVENC"));
			balao.put("DTVENCINIC", balaoVO.asTimestamp("BARDTVENC"));
			balao.put("VLRDESDOB", balaoVO.asBigDecimalOrZero("BARVALOR"));
			balao.put("VLRAMORT", NumberUtil.round(vlrPresente));
			balao.put("VLRJURO", NumberUtil.round(balaoVO.asBigDecimalOrZero("BARVALOR").subtract(vlrPresente)));
			baloes.add(balao);
		}

		return baloes;
	}

	/**
	 * Checks run in a fixed order and the first failure throws, so only one error is reported at a
	 * time.
	 */
	public void validarCamposObrig() throws Exception {

		if ("AB".equals(this.vo.asString("LVRESTAGIO"))) {
			// Allows down to -0.01 so rounding leftovers from calcVlrRefinanc are not rejected.
			if (this.vo.asDouble("LVRVLAPARCELAR") < -0.01D) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01684", new MGEModelException(
						"O valor do campo " + MetaUtil.label("TimRenegociacao", "LVRVLAPARCELAR") + " não pode ser menor que R$ (-0,01)."));
			}

			// Installment, date and balloon rules only apply when there is a positive amount to
			// pay in installments.
			if (this.vo.asDouble("LVRVLAPARCELAR") > 0.0D) {
				BigDecimal qtdParcelas = this.vo.asBigDecimalOrZero("LVRQTDPARCELAS");
				BigDecimal vlrParcela = this.vo.asBigDecimalOrZero("LVRVALORPARCELA");
				BigDecimal vlrSaldoFinanc = this.vo.asBigDecimalOrZero("LVRVLAPARCELAR")
						.subtract(this.vo.asBigDecimalOrZero("LVRVLRTOTALBALAO"))
						.subtract(this.vo.asBigDecimalOrZero("LVRVLRTOTALINTERMED"));

				// Intermediates and balloons may not exceed the amount to finance by more than a
				// cent, unless the timnaovalvlrfin parameter is on.
				if (vlrSaldoFinanc.doubleValue() < -0.01D && !MGEParameters.asBoolean("mge.timlte",
						"br.com.meldaria.timloteamento.parametro.timnaovalvlrfin")) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01685", new MGEModelException(
							"O valor das intermediárias e/ou balões somam um valor acima do valor a financiar."));
				}

				// When a balance or any balloon remains and timrensemparc is off, both the
				// installment count and the installment value must be positive.
				if ((vlrSaldoFinanc.doubleValue() > 0.0D || this.vo.asDouble("LVRVLRTOTALBALAO") > 0.0D) && !MGEParameters.requiredAsBoolean("mge.timlte",
						"br.com.meldaria.timloteamento.parametro.timrensemparc")) {
					if (qtdParcelas.compareTo(BigDecimal.ZERO) <= 0 || vlrParcela.compareTo(BigDecimal.ZERO) <= 0) {
						EntityMetadata meta = new EntityMetadata("TimRenegociacao");
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01686", new MGEModelException(
								"É obrigatório informar os campos \"" + meta.getFieldLabelList("LVRQTDPARCELAS,LVRVALORPARCELA", "\",\"") + "\"."));
					}

					if (this.vo.asDouble("LVRVALORPARCELA") <= 0.0D && !MGEParameters.asBoolean("mge.timlte",
							"br.com.meldaria.timloteamento.parametro.timnaovalvlrfin")) {
						String msg = "O campo %s deve estar com um valor maior que zero. Valor calculado: %s";
						msg = String.format(msg, MetaUtil.label("TimRenegociacao", "LVRVALORPARCELA"),
								BigDecimalUtil.formatCurrency(this.vo.asBigDecimalOrZero("LVRVALORPARCELA"), 2));

						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00040", new MGEModelException(msg));
					}
				}
				// The first installment date must exist before the date finders below use it as a
				// parameter.
				if (this.vo.getProperty("LVRDTPRIPARCELA") == null) {
					String msg = "O campo %s é obrigatório.";
					msg = String.format(msg, MetaUtil.label("TimRenegociacao", "LVRDTPRIPARCELA"));
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00040", new MGEModelException(msg));
				}

				List<Object> params = new ArrayList<>();
				params.add(this.vo.getProperty("LVRCODIGO"));
				params.add(this.vo.getProperty("LVRCONTRATO"));
				params.add(this.vo.getProperty("LVRDTPRIPARCELA"));

				// The same three parameters feed both queries. Balloons are compared by month and
				// intermediates by full date, so a balloon may fall in the first installment's
				// month but an intermediate may not come before its day.
				Collection<WrapperVO> baloesColl = this.dwf.findByFinder("TimBalaoReneg",
						"BARRENEG=? AND BARCONTRATO=? AND TimTruncMonth(BARDTVENC) < TimTruncMonth(?)",
						params.toArray());
				Collection<WrapperVO> intermedColl = this.dwf.findByFinder("TimIntermedReneg",
						"INRRENEG=? AND INRCONTRATO=? AND INRDTVENC < ?", params.toArray());

				if (baloesColl.size() > 0) {
					String msg = "O campo %s da renegociação deve possuir uma data de mês anterior ou igual as do campo %s das parcelas balões.";
					msg = String.format(msg, MetaUtil.label("TimRenegociacao", "LVRDTPRIPARCELA"), MetaUtil.label("TimBalaoReneg", "BARDTVENC"));
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00040", new MGEModelException(msg));
				}

				if (intermedColl.size() > 0) {
					String msg = "O campo %s da renegociação deve possuir uma data anterior ou igual as do campo %s das parcelas intermediárias.";
					msg = String.format(msg, MetaUtil.label("TimRenegociacao", "LVRDTPRIPARCELA"), MetaUtil.label("TimIntermedReneg", "INRDTVENC"));
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00040", new MGEModelException(msg));
				}

				// Last due month is computed as in calcularParcelasBaloes; the balloons that
				// method would skip are rejected here instead.
				Timestamp dtVencUltima = TimTimeUtils.addMonths(this.vo.asTimestamp("LVRDTPRIPARCELA"),
						this.vo.asInt("LVRQTDPARCELAS") - 1);

				params.clear();
				params.add(this.vo.getProperty("LVRCODIGO"));
				params.add(this.vo.getProperty("LVRCONTRATO"));
				params.add(dtVencUltima);
				baloesColl = this.dwf.findByFinder("TimBalaoReneg",
						"BARRENEG=? AND BARCONTRATO=? AND TimTruncMonth(BARDTVENC) > TimTruncMonth(?)",
						params.toArray());
				if (baloesColl.size() > 0) {
					String msg = "Existe uma parcela balão com mês de vencimento (%s) posterior ao mês de vencimento (%s) da última parcela de financiamento.";
					// The message shows the due date of the first balloon the finder returns.
					msg = String.format(msg, TimeUtils.formataDDMMYYYY(((WrapperVO) baloesColl.iterator().next()).asTimestamp("BARDTVENC")),
							TimeUtils.formataDDMMYYYY(dtVencUltima));
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00040", new MGEModelException(msg));
				}
			}

			// The contract is reached through the record's relationship. The checks from here on
			// apply to every "AB" record, whatever the amount.
			DynamicVO contratoVO = this.vo.asDymamicVO("TimContratoVendaLote");

			// Switching the table is refused when the contract is already PRICE.
			if ("S".equals(contratoVO.getProperty("LTVTABELAPRICE"))
					&& "S".equals(this.vo.getProperty("LVRALTERATABELA"))) {
				EntityMetadata meta = new EntityMetadata("TimRenegociacao");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01687",
						new MGEModelException("Não é permitido marcar o campo \"" + meta.getFieldLabel("LVRALTERATABELA")
								+ "\" para uma renegociação de um contrato que já é price"));
			}
			// The remaining checks reject negative values only. Zero is allowed, and a missing
			// value reads as zero.
			if (BigDecimal.ZERO.compareTo(this.vo.asBigDecimalOrZero("LVRVLPAGORENEGOC")) > 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01688", new MGEModelException("O campo " +

						MetaUtil.label("TimRenegociacao", "LVRVLPAGORENEGOC") + " não pode ter valor negativo."));
			}

			if (BigDecimal.ZERO.compareTo(this.vo.asBigDecimalOrZero("LVRVLRBANCODEVOLVER")) > 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01689", new MGEModelException("O campo " +

						MetaUtil.label("TimRenegociacao", "LVRVLRBANCODEVOLVER") + " não pode ter valor negativo."));
			}

			if (BigDecimal.ZERO.compareTo(this.vo.asBigDecimalOrZero("LVRDESCONTO")) > 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01690", new MGEModelException("O campo " +
						MetaUtil.label("TimRenegociacao", "LVRDESCONTO") + " não pode ter valor negativo."));
			}
			if (BigDecimal.ZERO.compareTo(this.vo.asBigDecimalOrZero("LVRVALOREMABERTO")) > 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01691", new MGEModelException("O campo " +
						MetaUtil.label("TimRenegociacao", "LVRVALOREMABERTO") + " não pode ter valor negativo."));
			}

			if (BigDecimal.ZERO.compareTo(this.vo.asBigDecimalOrZero("LVRVLRBANCOATUAL")) > 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01692", new MGEModelException("O campo " +
						MetaUtil.label("TimRenegociacao", "LVRVLRBANCOATUAL") + " não pode ter valor negativo."));
			}

			if (BigDecimal.ZERO.compareTo(this.vo.asBigDecimalOrZero("LVRVLRBANCOFECHADO")) > 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01693", new MGEModelException("O campo " +
						MetaUtil.label("TimRenegociacao", "LVRVLRBANCOFECHADO") + " não pode ter valor negativo."));
			}
		}
	}
}
