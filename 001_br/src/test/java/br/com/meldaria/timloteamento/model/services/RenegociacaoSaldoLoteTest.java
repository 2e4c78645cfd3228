/*
 * Renegotiates contract 100's open balance through TimVendaLoteSP. A balance survey is taken on
 * day 15 of this month, a renegotiation is saved with that open value, and the service validates,
 * makes effective or cancels it. Balloons and intermediate installments take part of the balance
 * before effectuation and lower the regular installment. The tests check the titles left in
 * TGFFIN, the stage (AB, CP, CA) and the messages the screen listeners and the service give when a
 * rule is broken.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

/** Renegotiation of a lot sale contract's balance (TimVendaLoteSP) and the listeners of its screens. */
public class RenegociacaoSaldoLoteTest extends ParcelasLoteTest {

	/**
	 * Service parameters for renegotiation 1 of contract 100, the only one any test creates.
	 */
	private static final String CONTRATO = "<params reneg='1' contrato='100'/>";

	/** The balance of contract 100 on day 15: installments 7 to 9 overdue, 10 to 12 to fall due. */
	private static Element levantamento() throws Exception {
		// Returns only the result child, whose attributes hold the counts and totals the tests
		// read.
		return ok("TimVendaLoteSP.efetuarLevantamento", "<params contrato='100' dtBase='" + date(M10.plusDays(5)) + "'/>").getChild("result");
	}

	/**
	 * Saves through the screen with zero interest, dated day 15, the first new installment due on
	 * day 10 of next month; the caller gives the open value and the number of installments.
	 */
	private static Element renegociacao(BigDecimal emAberto, int parcelas) throws Exception {
		return save("TimRenegociacao", "<LVRCONTRATO>100</LVRCONTRATO><LVRDATA>" + date(M10.plusDays(5)) + "</LVRDATA><LVRVALOREMABERTO>" + emAberto
				+ "</LVRVALOREMABERTO><LVRJUROS>0</LVRJUROS><LVRMAISJUROS>0</LVRMAISJUROS><LVRQTDPARCELAS>" + parcelas + "</LVRQTDPARCELAS><LVRDTPRIPARCELA>"
				+ date(M10.plusMonths(1)) + "</LVRDTPRIPARCELA>");
	}

	@Test
	public void levantamentoCorrectsPaidOverdueAndOpenInstallments() throws Exception {
		Element result = levantamento();

		// Six paid, three overdue and three still to fall due: twelve installments in all.
		assertEquals("6", result.getAttributeValue("qtdParcPagas"));
		assertEquals("3", result.getAttributeValue("qtdParcAtraso"));
		assertEquals("3", result.getAttributeValue("qtdParcAberto"));
		BigDecimal atraso = new BigDecimal(result.getAttributeValue("totalValorAtraso"));
		BigDecimal juros = new BigDecimal(result.getAttributeValue("somaJurosMultas"));
		// Overdue total is the three overdue values (3000.00) plus their interest and fines, to a
		// cent.
		assertNear(new BigDecimal("3000.00").add(juros), atraso, "0.01");
		// The open total must be strictly greater than the overdue total plus the 3000 still to
		// fall due.
		assertEquals(1, new BigDecimal(result.getAttributeValue("totalValorAberto")).compareTo(atraso.add(new BigDecimal("3000"))));
		assertEquals(1, new BigDecimal(result.getAttributeValue("vlrTotalCorrecao")).signum()); // paid ones corrected by the index
	}

	@Test
	public void renegotiationReplacesTheOpenInstallmentsByTheBalanceAndCancellingBringsThemBack() throws Exception {
		BigDecimal emAberto = new BigDecimal(levantamento().getAttributeValue("totalValorAberto"));
		// After saving, the record is in stage AB and the value to split equals the open value
		// given.
		Element reneg = renegociacao(emAberto, 4);
		assertEquals("AB", reneg.getChildText("LVRESTAGIO"));
		assertEquals(emAberto.toString(), reneg.getChildText("LVRVLAPARCELAR"));
		ok("TimVendaLoteSP.validarReneg", CONTRATO);

		ok("TimVendaLoteSP.efetivarReneg", CONTRATO);

		// Six titles of the contract, the three overdue and three open ones, become RECDESP = 0
		// and are marked as cancelled by renegotiation 1.
		assertEquals(6, rows("SELECT NUFIN FROM TGFFIN WHERE TIMCONTRATOLTV = 100 AND RECDESP = 0 AND TIMRENEGCANCLOTE = 1").size());
		List<Map<String, Object>> novas = rows("SELECT VLRDESDOB FROM TGFFIN WHERE TIMRENEGLOTE = 1 AND RECDESP = 1 AND TIMORIGEM = 'FI' ORDER BY DTVENC");
		assertEquals(4, novas.size());
		// The four new titles sum to the open value within 0.04, a cent of rounding each.
		assertNear(emAberto, number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMRENEGLOTE = 1"), "0.04");
		// Each new title gets its own detail row.
		assertEquals(4, rows("SELECT LDTPARCELA FROM TIMLDT D INNER JOIN TGFFIN F ON F.NUFIN = D.LDTPARCELA WHERE F.TIMRENEGLOTE = 1").size());
		assertEquals("CP", rows("SELECT LVRESTAGIO FROM TIMLVR").get(0).get("LVRESTAGIO"));
		// In stage CP the record can't be changed, and removing it is refused as well.
		assertHas(refused("save", "TimRenegociacao", "<LVRCODIGO>1</LVRCODIGO><LVRCONTRATO>100</LVRCONTRATO><LVRJUROS>1</LVRJUROS>"), "não pode ser alterada");
		assertHas(refused("remove", "TimRenegociacao", "<LVRCODIGO>1</LVRCODIGO><LVRCONTRATO>100</LVRCONTRATO>"), "É permitido excluir apenas");

		ok("TimVendaLoteSP.cancelarReneg", CONTRATO);

		// Cancelling brings the open receivables back to 6000, the six original installments of
		// 1000.
		assertAmount("6000", number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 100 AND RECDESP = 1 AND DHBAIXA IS NULL"));
		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN WHERE TIMRENEGLOTE = 1 OR TIMRENEGCANCLOTE = 1").size());
		assertEquals("CA", rows("SELECT LVRESTAGIO FROM TIMLVR").get(0).get("LVRESTAGIO"));
		// A cancelled renegotiation can't be made effective again; the refusal mentions a more
		// recent one.
		assertHas(error("TimVendaLoteSP.efetivarReneg", CONTRATO), "mais recente");
	}

	@Test
	public void balloonsAndIntermediatesTakePartOfTheBalance() throws Exception {
		BigDecimal emAberto = new BigDecimal(levantamento().getAttributeValue("totalValorAberto"));
		renegociacao(emAberto, 12);

		// Three balloons of 500 every six months and three intermediates of 200 every four months,
		// against 12 installments.
		ok("TimVendaLoteSP.gerarBaloesReneg", "<params lvrcodigo='1' lvrcontrato='100' qtdbaloes='3' perbaloes='6' vlrbaloes='500'/>");
		ok("TimVendaLoteSP.gerarIntermedReneg", "<params lvrcodigo='1' lvrcontrato='100' qtdintermed='3' perintermed='4' vlrintermed='200'/>");

		assertEquals(2, rows("SELECT BARSEQ FROM TIMBAR").size()); // the third would fall after the last installment
		Map<String, Object> reneg = rows("SELECT LVRVLRTOTALBALAO, LVRVLRTOTALINTERMED, LVRVALORPARCELA FROM TIMLVR").get(0);
		// Two balloons of 500 give 1000.00, three intermediates of 200 give 600.00.
		assertEquals(new BigDecimal("1000.00"), reneg.get("LVRVLRTOTALBALAO"));
		assertEquals(new BigDecimal("600.00"), reneg.get("LVRVLRTOTALINTERMED"));
		// The regular installment is what is left after 1600 of balloons and intermediates, split
		// in 12 and rounded half up: an open value of 7600 would give 6000 / 12 = 500.00.
		assertNear(emAberto.subtract(new BigDecimal("1600")).divide(new BigDecimal("12"), 2, BigDecimal.ROUND_HALF_UP),
				(BigDecimal) reneg.get("LVRVALORPARCELA"), "0.01");

		// A simulation in 2 installments with zero rates returns two rows and keeps the
		// intermediates total.
		Element simulacao = ok("TimVendaLoteSP.simularParcelas", "<params lvrCodigo='1' lvrContrato='100' qtdParcela='2' txJuroRefinanciamento='0' txJuroReneg='0'/>")
				.getChild("result");
		assertEquals(2, simulacao.getChildren("row").size());
		assertEquals("600.00", simulacao.getAttributeValue("LVRVLRTOTALINTERMED"));

		ok("TimVendaLoteSP.efetivarReneg", CONTRATO);

		// Three PI titles come from the intermediates and 12 FI from the regular installments.
		assertEquals(3, rows("SELECT NUFIN FROM TGFFIN WHERE TIMRENEGLOTE = 1 AND TIMORIGEM = 'PI'").size());
		assertEquals(12, rows("SELECT NUFIN FROM TGFFIN WHERE TIMRENEGLOTE = 1 AND TIMORIGEM = 'FI'").size());
		// All new titles together stay within 0.12 of the open value.
		assertNear(emAberto, number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMRENEGLOTE = 1"), "0.12");
	}

	@Test
	public void balloonAndIntermediateListenersKeepThemWithinTheInstallments() throws Exception {
		// Six installments from day 10 of next month put the last one six months ahead.
		renegociacao(new BigDecimal("6000"), 6);
		String baloes = "<BARRENEG>1</BARRENEG><BARCONTRATO>100</BARCONTRATO><BARVALOR>100</BARVALOR><BARDTVENC>";

		// The first balloon, three months ahead, is accepted; a second on the same date is
		// refused.
		save("TimBalaoReneg", baloes + date(M10.plusMonths(3)) + "</BARDTVENC>");
		assertHas(refused("save", "TimBalaoReneg", baloes + date(M10.plusMonths(3)) + "</BARDTVENC>"), "mais de uma parcela balão");
		// Nine months ahead falls after the sixth and last installment, so it is refused.
		assertHas(refused("save", "TimBalaoReneg", baloes + date(M10.plusMonths(9)) + "</BARDTVENC>"), "não pode ser posterior");
		// An intermediate due on day 10 of this month is before the first installment, so it is
		// refused.
		assertHas(refused("save", "TimIntermedReneg", "<INRRENEG>1</INRRENEG><INRCONTRATO>100</INRCONTRATO><INRVALOR>100</INRVALOR><INRDTVENC>"
				+ date(M10) + "</INRDTVENC>"), "igual ou posterior");
		// Only the accepted balloon counts in the record's total.
		assertEquals(new BigDecimal("100.00"), number("SELECT LVRVLRTOTALBALAO FROM TIMLVR"));

		// With LTVGEROUPARCS at 'N', a new renegotiation of the contract is refused.
		sql("UPDATE TIMLTV SET LTVGEROUPARCS = 'N' WHERE LTVCODIGO = 100");
		assertHas(refused("save", "TimRenegociacao", "<LVRCONTRATO>100</LVRCONTRATO>"), "Não foram geradas parcelas");
	}

	@Test
	public void efetivarRefusesMissingDownPaymentsAndOpenCommissions() throws Exception {
		renegociacao(new BigDecimal("6000"), 4);
		// A paid value of 500 requires down-payment installments: without them efetivarReneg
		// fails, and with one of 400 it fails because the sum differs.
		sql("UPDATE TIMLVR SET LVRVLPAGORENEGOC = 500");
		assertHas(error("TimVendaLoteSP.efetivarReneg", CONTRATO), "parcelas de entrada");
		assertHas(error("TimVendaLoteSP.efetivarReneg", "<params reneg='1' contrato='100'><parcelasEntrada><parcela DTVENC='" + date(M10.plusDays(5))
				+ "' VLRDESDOB='400'/></parcelasEntrada></params>"), "não é igual ao total de entrada");

		// A title of origin PD in the contract blocks renegotiation, and none of the failed calls
		// changes the open receivables of 6000.
		sql("UPDATE TGFFIN SET TIMORIGEM = 'PD' WHERE NUFIN = 1012");
		assertHas(error("TimVendaLoteSP.efetivarReneg", CONTRATO), "Não é permitido renegociar contrato com parcelas de tipo");
		assertAmount("6000", number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 100 AND RECDESP = 1 AND DHBAIXA IS NULL"));
	}
}
