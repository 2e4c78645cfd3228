/*
 * Loads and recomputes the figures of a contract still being paid. The caller builds it with the
 * contract number, approval date, a DadosRefinanc source and the current installment value. It
 * must then call levantarDados, which fetches the refinancing terms and the open and paid
 * balances, before calcularValores, which reads the pending amount, vlrAproveitar, rate and count
 * set there. Between the two calls vlrAproveitar may be changed, and calcularValores then sets the
 * amount to refinance and the new installment.
 */
package br.com.meldaria.timloteamento.model.aprovsaldo;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.TipoTabela;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.LevantamentoSaldoHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.CalcParcelaDefault;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.DadosRefinanc;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.ICalcParcela;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ContratoAberto extends Contrato {
	private java.sql.Timestamp dtAprovSaldo;
	private BigDecimal txJuroReneg;
	private DadosRefinanc dadosRefinanc;

	/**
	 * vlrDesdob becomes vlrParc, which levantarDados later copies into vlrParcReneg.
	 */
	public ContratoAberto(BigDecimal nuContrato, java.sql.Timestamp dtAprovSaldo, DadosRefinanc dadosRefinanc, BigDecimal vlrDesdob) {
		this.dtAprovSaldo = dtAprovSaldo;
		this.dadosRefinanc = dadosRefinanc;
		setNuContrato(nuContrato);
		setVlrParc(vlrDesdob);
	}

	/**
	 * Sets the rate, PRICE flag and installment count from DadosRefinanc. It then takes totals
	 * from a LevantamentoSaldoHelper run on the approval date: vlrTotal is open plus paid, and
	 * vlrPendente is the open part.
	 */
	public void levantarDados() throws Exception {
		dadosRefinanc.buscarDados();
		txJuroReneg = dadosRefinanc.getTxJuro();
		setPrice(dadosRefinanc.getTipoTabela().equals(TipoTabela.PRICE));
		setQtdParc(dadosRefinanc.getQtdParc());

		LevantamentoSaldoHelper levantSaldo = new LevantamentoSaldoHelper(getNuContrato(), dtAprovSaldo);
		levantSaldo.efetuarLevantamento();

		//Valor em aberto do contrato na data do levantamento
		BigDecimal vlrFinanc = levantSaldo.getTotalValorAberto();
		if (!isPrice()) {
			//Valor em aberto * (1 + TxJuro)
			vlrFinanc = vlrFinanc.multiply(getTxJuroReneg().add(BigDecimal.ONE));
		}
		setVlrTotal(BigDecimalUtil.getRounded(levantSaldo.getTotalValorAberto().add(levantSaldo.getTotalValorPago()), 2));
		setVlrPendente(BigDecimalUtil.getRounded(levantSaldo.getTotalValorAberto(), 2));
		setDtPriParc(dtAprovSaldo);
		// Nothing is carried over yet, so the whole pending amount is to be refinanced and the
		// installment stays as it was until calcularValores runs.
		setVlrAproveitar(BigDecimal.ZERO);
		setVlrRefinanc(getVlrPendente());
		setVlrParcReneg(getVlrParc());
	}

	public void calcularValores() throws Exception {
		// Example: pending 1000.00 with 300.00 to carry gives 700.00. Carrying 1200.00 gives
		// -200.00 and the error below.
		BigDecimal vlrRefinanc = BigDecimalUtil.getRounded(getVlrPendente().subtract(getVlrAproveitar()), 2);

		//Valor a aproveitar não pode ser maior que o valor pendente
		if (BigDecimal.ZERO.compareTo(vlrRefinanc) > 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01070", new MGEModelException("Valor a aproveitar do contrato nº(" + getNuContrato() + ") não pode ser maior que o valor pendente disponível."));
		}

		BigDecimal vlrParcReneg = BigDecimal.ZERO;

		//Caso tenha valor a refinanciar
		if (BigDecimal.ZERO.compareTo(vlrRefinanc) < 0) {
			// Rebuilds the table type for CalcParcelaDefault from the flag set in levantarDados.
			GenericDefineTipoTabela defineTipoTab = new GenericDefineTipoTabela(isPrice());

			ICalcParcela calculadorParcela = new CalcParcelaDefault(defineTipoTab, vlrRefinanc, getTxJuroReneg());
			vlrParcReneg = BigDecimalUtil.getRounded(calculadorParcela.calcVlrParcela(getQtdParc()), 2);

			//Valor da parcela não poderá ser zero
			if (BigDecimal.ZERO.compareTo(vlrParcReneg) >= 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01071", new MGEModelException("Valor da parcela renegociada (" + BigDecimalUtil.formatCurrency(vlrParcReneg, 2) + ") não pode ser menor ou igual a zero."));
			}
		}

		// Fields are written only after both checks pass, so a thrown error leaves the previous
		// values in place.
		setVlrRefinanc(vlrRefinanc);
		setVlrParcReneg(vlrParcReneg);
	}

	public BigDecimal getTxJuroReneg() {
		return txJuroReneg;
	}
}
