/*
 * Exercises the TimMFDSP services for invoices of miscellaneous services on lot sale contract 100,
 * using data and helpers inherited from ParcelasLoteTest. The gerar helper saves one TimMFD record
 * and generates its invoice with two installments. The tests then inspect the invoice header and
 * installments, the refusal to edit afterwards, removal blocked by a printed slip or a settled
 * installment, and a due date change that embeds interest and fine.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

/** Invoices of miscellaneous services of a lot sale contract (TimMFDSP) and the listener of its screen. */
public class TimMFDSPBeanTest extends ParcelasLoteTest {

	/**
	 * Two installments of 300, due one and two months after M10, which add up to the record's
	 * MFDVLRNOTA of 600.
	 */
	private static final String PARCELAS = "<parcelas><parcela DTVENC='" + date(M10.plusMonths(1)) + "' VLRDESDOB='300'/><parcela DTVENC='"
			+ date(M10.plusMonths(2)) + "' VLRDESDOB='300'/></parcelas>";

	/**
	 * Saves record 1 and checks that the inclusion user (0) and timestamp were filled in on save.
	 * It then generates the invoice and returns its NUNOTA as text for each test's queries.
	 */
	private static String gerar() throws Exception {
		Element mfd = save("TimMFD", "<MFDDESCRICAO>Assessoria na escritura</MFDDESCRICAO><MFDPRODUTO>LT</MFDPRODUTO><MFDMODNOTA>900</MFDMODNOTA>"
				+ "<MFDPARCEIRO>10</MFDPARCEIRO><MFDVLRNOTA>600</MFDVLRNOTA><MFDCONTRATOLTV>100</MFDCONTRATOLTV>");
		assertEquals("0", mfd.getChildText("MFDUSUINCLUIU"));
		assertNotNull(mfd.getChildText("MFDDHINCLUSAO"));
		return ok("TimMFDSP.gerarMFD", "<params mfd='1'>" + PARCELAS + "</params>").getAttributeValue("nuNota");
	}

	@Test
	public void invoiceOfTheContractWithItsInstallmentsAndItsRemoval() throws Exception {
		String nuNota = gerar();

		Map<String, Object> nota = rows("SELECT NUMNOTA, CODPARC, VLRNOTA, STATUSNOTA, TIMORIGEM, TIMCONTRATOLTV, CODPROJ, CODCENCUS FROM TGFCAB WHERE NUNOTA = " + nuNota).get(0);
		assertEquals("L", nota.get("STATUSNOTA")); // confirmed, as the model asks
		assertEquals(new BigDecimal("501"), nota.get("NUMNOTA"));
		assertEquals("MF", nota.get("TIMORIGEM"));
		assertEquals(new BigDecimal("100"), nota.get("TIMCONTRATOLTV"));
		assertEquals(new BigDecimal("5"), nota.get("CODPROJ")); // the subdivision's project
		assertEquals(new BigDecimal("300"), nota.get("CODCENCUS")); // the agency's lot cost centre
		// Each installment takes the record's MFDDESCRICAO as its history, and index 0 is the
		// earlier due date.
		List<Map<String, Object>> parcelas = rows("SELECT NUFIN, DTVENC, VLRDESDOB, HISTORICO, TIMORIGEM FROM TGFFIN WHERE NUNOTA = " + nuNota + " ORDER BY DTVENC");
		assertEquals(2, parcelas.size());
		assertEquals("Assessoria na escritura", parcelas.get(0).get("HISTORICO"));
		assertAmount("300", (BigDecimal) parcelas.get(1).get("VLRDESDOB"));
		assertEquals(nuNota, number("SELECT MFDNUNOTA FROM TIMMFD").toString());
		// Once MFDNUNOTA is set, the record can no longer be changed, and the refusal message
		// points to the generated invoice.
		assertHas(refused("save", "TimMFD", "<MFDCODIGO>1</MFDCODIGO><MFDVLRNOTA>700</MFDVLRNOTA>"), "depois de gerada a nota");

		sql("UPDATE TGFFIN SET NOSSONUM = '77' WHERE NUFIN = " + parcelas.get(0).get("NUFIN")); // its slip printed
		// With a printed slip, removerMFD removes nothing and returns the blocking installment
		// under parcelas, so both installments still exist.
		Element baixada = ok("TimMFDSP.removerMFD", "<params mfd='1'/>").getChild("parcelas");
		assertEquals(parcelas.get(0).get("NUFIN").toString(), baixada.getChild("parcela").getAttributeValue("NUFIN"));
		assertEquals(2, rows("SELECT NUFIN FROM TGFFIN WHERE NUNOTA = " + nuNota).size());

		sql("UPDATE TGFFIN SET NOSSONUM = NULL");
		// With no slip left, removal deletes the installments and the invoice header and clears
		// the link held on the record.
		ok("TimMFDSP.removerMFD", "<params mfd='1'/>");

		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN WHERE NUNOTA = " + nuNota).size());
		assertEquals(0, rows("SELECT NUNOTA FROM TGFCAB WHERE NUNOTA = " + nuNota).size());
		assertEquals(null, number("SELECT MFDNUNOTA FROM TIMMFD"));
	}

	@Test
	public void removalListsASettledInstallmentWhoseSlipWasNeverPrinted() throws Exception {
		String nuNota = gerar();
		// The earlier installment is marked settled today while its NOSSONUM stays null.
		sql("UPDATE TGFFIN SET DHBAIXA = TRUNC(SYSDATE) WHERE NUFIN = (SELECT MIN(NUFIN) FROM TGFFIN WHERE NUNOTA = " + nuNota + ")");

		Element baixada = ok("TimMFDSP.removerMFD", "<params mfd='1'/>").getChild("parcelas").getChild("parcela");

		// The settled installment is listed with today's date, its NOSSONUM attribute holds the
		// text null, and again nothing is removed.
		assertEquals(today(0), baixada.getAttributeValue("DHBAIXA"));
		assertEquals("null", baixada.getAttributeValue("NOSSONUM"));
		assertEquals(2, rows("SELECT NUFIN FROM TGFFIN WHERE NUNOTA = " + nuNota).size());
	}

	@Test
	public void postponingAnInstallmentAddsInterestAndFine() throws Exception {
		String nuNota = gerar();
		BigDecimal nuFin = number("SELECT MIN(NUFIN) FROM TGFFIN WHERE NUNOTA = " + nuNota);

		// Moves the first installment, due one month after M10, 15 days later.
		ok("TimMFDSP.alterarVencimento", "<params dtvenc='" + date(M10.plusMonths(1).plusDays(15)) + "' nufins='" + nuFin + "'/>");

		// Worked: 300 x 1% x 15/30 = 1.50 interest, 300 x 2% = 6.00 fine, and 300 + 1.50 + 6.00 =
		// 307.50 as the new value.
		Map<String, Object> parcela = rows("SELECT DTVENC, VLRDESDOB, VLRJUROEMBUT, VLRMULTAEMBUT FROM TGFFIN WHERE NUFIN = " + nuFin).get(0);
		assertAmount("1.50", (BigDecimal) parcela.get("VLRJUROEMBUT")); // 1% a month for 15 days
		assertAmount("6.00", (BigDecimal) parcela.get("VLRMULTAEMBUT")); // 2%
		assertAmount("307.50", (BigDecimal) parcela.get("VLRDESDOB"));
		// NUFIN 1012 is refused by alterarVencimento, gerarMFD needs at least one installment, and
		// a record without a contract cannot be saved.
		assertHas(error("TimMFDSP.alterarVencimento", "<params dtvenc='" + today(10) + "' nufins='1012'/>"), "Não é permitido utilizar esta rotina");
		assertHas(error("TimMFDSP.gerarMFD", "<params mfd='1'><parcelas/></params>"), "pelo menos uma parcela");
		assertHas(refused("save", "TimMFD", "<MFDPRODUTO>LT</MFDPRODUTO><MFDMODNOTA>900</MFDMODNOTA>"), "Contrato de venda de lote");
	}
}
