/*
 * Before each test contract 100 is rescinded with balance to use, so client 10 has that balance in
 * subdivision 1. The tests survey it, recalculate with 4000 used on open contract 300 in six
 * installments, and make the approval effective by passing back the totals the recalculation
 * returned. efetivarAprov refuses totals that disagree. The rest checks the stored approval, the
 * renegotiation it opens on contract 300 and the payables that return what was not used.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** Balance approval (TimAprovSaldoSP): what Ana gets back from rescinded contract 100 used on her open contract 300. */
public class TimAprovSaldoSPBeanTest extends ParcelasLoteTest {

	/**
	 * Uses 4000 of the balance on contract 300 in 6 installments, the first on day 10 of next
	 * month.
	 */
	private static final String CONTRATO = "<contratos><contrato nuContrato='300' vlrAproveitar='4000' qtdParc='6' dtPriParc='" + date(M10.plusMonths(1))
			+ "'/></contratos>";

	@Before
	public void rescindedWithBalanceToUse() throws Exception {
		// 6000 paid less 600 discounted leaves the 5400 the survey reports.
		save("TimRescisao", "<DLVCONTRATO>100</DLVCONTRATO><DLVVALORPAGO>6000</DLVVALORPAGO><DLVVALORDESCONTADO>600</DLVVALORDESCONTADO>"
				+ "<DLVAPROVEITHASALDO>S</DLVAPROVEITHASALDO>");
		ok("TimVendaLoteSP.efetivarRescisao", "<params rescisao='1' contrato='100'/>");
	}

	private static String params(String attributes) {
		// Left open so callers add attributes and child elements before closing with </params>;
		// the date is today, as the survey refuses past dates.
		return "<params dtSaldoAprov='" + today(0) + "' loteam='1' cliente='10' " + attributes + ">";
	}

	@Test
	public void balanceOfTheRescindedContractIsUsedOnTheOpenOne() throws Exception {
		Element saldo = ok("TimAprovSaldoSP.levantSaldoAprov", params("") + "</params>");
		assertEquals("5400.00", saldo.getAttributeValue("vlrTotalAproveitar"));
		assertEquals("100", saldo.getChild("cancelado").getAttributeValue("contrato"));
		Element aberto = saldo.getChild("aberto");
		assertEquals("300", aberto.getAttributeValue("contrato"));
		BigDecimal pendente = new BigDecimal(aberto.getAttributeValue("vlrPendente"));

		Element recalculo = ok("TimAprovSaldoSP.recalcularValores", params("") + CONTRATO + "</params>");
		// Of the 5400, 4000 is used and 5400 − 4000 = 1400 is to be returned.
		assertEquals("4000.00", recalculo.getAttributeValue("vlrTotalAproveitado"));
		assertEquals("1400.00", recalculo.getAttributeValue("vlrTotalRestituir"));
		// What contract 300 still refinances is its pending value less the 4000 used.
		assertEquals(pendente.subtract(new BigDecimal("4000")).toString(), recalculo.getChild("aberto").getAttributeValue("vlrRefinanc"));

		// Totals passed back exactly as the recalculation reported them.
		String totais = "vlrTotalAberto='" + recalculo.getAttributeValue("vlrTotalAberto") + "' vlrTotalPendente='" + pendente + "' vlrTotalAproveitado='4000'"
				+ " vlrTotalRestante='" + recalculo.getAttributeValue("vlrTotalRestante") + "' vlrTotalCancelado='" + recalculo.getAttributeValue("vlrTotalCancelado")
				+ "' vlrTotalAproveitar='5400.00'";
		// Changing vlrTotalAproveitar to 5000 makes the totals disagree, so effectuation fails.
		assertHas(error("TimAprovSaldoSP.efetivarAprov", params(totais.replace("vlrTotalAproveitar='5400.00'", "vlrTotalAproveitar='5000'")) + CONTRATO
				+ "</params>"), "diferença no calculo");

		// The new approval record's number comes back as nuReg.
		assertEquals("1", ok("TimAprovSaldoSP.efetivarAprov", params(totais) + CONTRATO + "</params>").getAttributeValue("nuReg"));

		Map<String, Object> registro = rows("SELECT APSVLRTOTALAPROVEITADO, APSVLRTOTALRESTITUIR, APSNURENEG FROM TIMAPS").get(0);
		assertAmount("4000", (BigDecimal) registro.get("APSVLRTOTALAPROVEITADO"));
		assertAmount("1400", (BigDecimal) registro.get("APSVLRTOTALRESTITUIR"));
		// One row for the rescinded contract, and one for the open contract with 4000 used.
		assertEquals(1, rows("SELECT APOCONTRATO FROM TIMAPO WHERE APOCONTRATO = 100").size());
		assertEquals(1, rows("SELECT APRCONTRATO FROM TIMAPR WHERE APRCONTRATO = 300 AND APRAPROVEITADO = 4000").size());
		// the devolution is split in what is used (paid into the renegotiation of contract 300) and what is left to return
		Map<String, Object> reneg = rows("SELECT LVRCONTRATO, LVRESTAGIO, LVRVLPAGORENEGOC, LVRQTDPARCELAS, LVRFINCOMPENSAMORT FROM TIMLVR").get(0);
		assertEquals("AB", reneg.get("LVRESTAGIO"));
		assertAmount("4000", (BigDecimal) reneg.get("LVRVLPAGORENEGOC"));
		// The compensating title the renegotiation points to carries the 4000 used.
		assertAmount("4000", number("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = " + reneg.get("LVRFINCOMPENSAMORT")));
		// The other DR payables (RECDESP = -1) of the same renegotiation add up to the 1400 to
		// return.
		assertAmount("1400", number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMORIGEM = 'DR' AND RECDESP = -1 AND NURENEG = " + registro.get("APSNURENEG")
				+ " AND NUFIN <> " + reneg.get("LVRFINCOMPENSAMORT")));
	}

	@Test
	public void approvalRefusesPastDatesAndUsingMoreThanIsPending() throws Exception {
		// Yesterday is refused as the survey date.
		assertHas(error("TimAprovSaldoSP.levantSaldoAprov", "<params dtSaldoAprov='" + today(-1) + "' loteam='1' cliente='10'/>"), "igual ou maior que a data de hoje");
		// 99000 is more than contract 300 has pending.
		assertHas(error("TimAprovSaldoSP.recalcularValores", params("") + CONTRATO.replace("4000", "99000") + "</params>"), "não pode ser maior que o valor pendente");
	}
}
