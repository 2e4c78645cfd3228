/*
 * Tests TimContratoVendaSP.gerarNota, which makes an invoice for sale contract 1 from model
 * invoice 1 with the installments given. venda.sql and VendaListenersTest.contrato set up the
 * contract before each test. gerarNota builds the request XML from pairs of due date and value.
 * The tests check the header, item and titles written, the refusals for an installment count
 * without a negotiation type and for a zero installment, and an invoice left unconfirmed.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.timimob.dwfdata.listeners.VendaListenersTest;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The invoice of a property sale's commission, made from the model invoice through the host's commercial central. */
public class TimContratoVendaSPBeanTest extends HostTest {

	@Before
	public void contrato() throws Exception {
		TimEDISPBeanTest.load("venda.sql");
		VendaListenersTest.contrato();
	}

	static String gerarNota(String... parcelas) {
		StringBuilder sb = new StringBuilder("<params><codContratoVenda>1</codContratoVenda><codParc>7</codParc><nunotaModelo>1</nunotaModelo>"
				+ "<vlrNota>18000</vlrNota><dtNota>10/12/2026</dtNota><parcelas>");
		// Arguments are taken in pairs: even positions are due dates and odd positions values.
		for (int i = 0; i < parcelas.length; i += 2)
			sb.append("<param DTVENC='").append(parcelas[i]).append("' VLRDESDOB='").append(parcelas[i + 1]).append("'/>");
		return sb.append("</parcelas></params>").toString();
	}

	@Test
	public void gerarNotaCarriesTheContractsValuesAndItsInstallments() throws Exception {
		// The installments are sent out of date order, while the titles are read back ordered by
		// DTVENC, so January's comes first; the message is in the child spelled menssagem.
		String mensagem = ok(call("TimContratoVendaSP.gerarNota", gerarNota("10/02/2027", "9000", "10/01/2027", "9000"))).getChildText("menssagem");
		// NUNOTA is 2 because model invoice 1 is already in TGFCAB.
		assertEquals("Foi gerada a nota de Nº Único: 2. Nota Confirmada com sucesso.", mensagem);

		Map<String, Object> cab = rows("SELECT NUMNOTA, CODEMP, CODPARC, CODTIPVENDA, DTNEG, CODCID, CODPROJ, CODCENCUS, VLRNOTA, STATUSNOTA, TIMCONTRATOVENDA"
				+ " FROM TGFCAB WHERE NUNOTA = 2").get(0);
		assertEquals("121", cab.get("NUMNOTA").toString()); // the TOP's numbering
		assertEquals("1", cab.get("CODEMP").toString()); // the agency's company, and its city
		assertEquals("10", cab.get("CODCID").toString());
		assertEquals("20", cab.get("CODTIPVENDA").toString()); // the negotiation type of two installments
		assertEquals("500", cab.get("CODPROJ").toString()); // the development's project
		assertEquals("103", cab.get("CODCENCUS").toString()); // the manager broker's cost centre
		assertEquals(new BigDecimal("18000.00"), cab.get("VLRNOTA"));
		assertEquals("L", cab.get("STATUSNOTA"));
		assertEquals("1", cab.get("TIMCONTRATOVENDA").toString());
		assertEquals("500", rows("SELECT CODPROD FROM TGFITE WHERE NUNOTA = 2").get(0).get("CODPROD").toString());

		List<Map<String, Object>> fins = rows("SELECT DTVENC, VLRDESDOB, NUMNOTA, TIMPARCELA FROM TGFFIN WHERE NUNOTA = 2 ORDER BY DTVENC");
		assertEquals(2, fins.size());
		assertEquals("2027-01-10 00:00:00.0", fins.get(0).get("DTVENC").toString());
		assertEquals(new BigDecimal("9000.00"), fins.get(0).get("VLRDESDOB"));
		assertEquals("121", fins.get(1).get("NUMNOTA").toString());
		assertEquals("902", fins.get(1).get("TIMPARCELA").toString());
		// One TIMFPG row per installment.
		assertEquals(2, rows("SELECT SEQUENCIA FROM TIMFPG WHERE NUNOTA = 2").size());
	}

	@Test
	public void gerarNotaWithoutANegotiationTypeForTheInstallmentsMakesNoInvoice() throws Exception {
		// No negotiation type has three installments, and a zero installment is refused as well;
		// in both cases TGFCAB keeps only the model invoice.
		String message = error(call("TimContratoVendaSP.gerarNota", gerarNota("10/01/2027", "6000", "10/02/2027", "6000", "10/03/2027", "6000")));
		assertTrue(message, message.contains("\"Qtd. parcelas (TimImob)\" igual a (3)"));

		message = error(call("TimContratoVendaSP.gerarNota", gerarNota("10/01/2027", "18000", "10/02/2027", "0")));
		assertTrue(message, message.contains("Valor da Parcela (0) inválido"));
		assertEquals(1, rows("SELECT NUNOTA FROM TGFCAB").size());
	}

	@Test
	public void gerarNotaKeepsTheInvoiceWhenItCannotBeConfirmed() throws Exception {
		// Emptying TGFNUM removes the numbering, so confirmation fails after the invoice is saved;
		// the call still answers ok with the error in its message, and the invoice stays at status
		// A.
		sql("DELETE FROM TGFNUM");
		String mensagem = ok(call("TimContratoVendaSP.gerarNota", gerarNota("10/01/2027", "18000"))).getChildText("menssagem");

		assertTrue(mensagem, mensagem.startsWith("Foi gerada a nota de Nº Único: 2. Erro ao tentar confirmar:Numeração não configurada."));
		assertEquals("A", rows("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 2").get(0).get("STATUSNOTA"));
	}
}
