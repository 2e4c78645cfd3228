/*
 * Drives TimBoletoSP's visualizar and enviarPorEmail as the titles' screen does, then checks what
 * they wrote on the TGFFIN titles, in the PDF left in the session and in the mail queue. Before
 * each test, TimEDISPBeanTest.load runs boletos.sql from this package. boletos builds the request
 * body, and texto turns PDF bytes into page text so the slips' content can be searched. The
 * constants hold the expected barcodes and digitable line, which the tests compare to the stored
 * fields and to the PDF text.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.ws.ServiceContext;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.meldaria.util.SessionFile;

import host.Main;

import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** Bank slips of receivable titles: nosso número, barcode and digitable line written on the title, the slips as a file. */
public class TimBoletoSPBeanTest extends HostTest {

	// hand-checked against FEBRABAN: factor 1016 = 10/03/2025 (1000 on 22/02/2025), check digit mod 11, fields mod 10
	static final String CCB_201 = "32091101600001500000010000123450000001000002";
	/**
	 * The expected barcode of title 203, checked in the test of a bank other than 201's.
	 */
	static final String BRADESCO_203 = "23796104700002000001234090000000000100123450";
	/**
	 * The digitable line of title 201 with the spacing visualizar stores; the PDF text is searched
	 * for it verbatim.
	 */
	static final String LINHA_201 = "32090.01001  00123.450009  00010.000024  1 10160000150000";

	@Before
	public void titles() throws Exception {
		TimEDISPBeanTest.load("boletos.sql");
	}

	/** TimBoletoSP.method on the titles, asked from the titles' screen. */
	static Element boletos(String method, String... nuFins) throws Exception {
		// Each NUFIN becomes a titulo child of configBoleto; with none given the config is empty,
		// which visualizar refuses with "Nenhum boleto".
		Element config = new Element("configBoleto");
		for (String nuFin : nuFins)
			config.addContent(new Element("titulo").setText(nuFin));
		// The origem attribute Financeiro marks the request as coming from the titles' screen.
		return Main.call("TimBoletoSP." + method, new Element("requestBody").setAttribute("origem", "Financeiro").addContent(config));
	}

	/** The text of a PDF's pages (fails unless the bytes are a PDF). */
	static String texto(byte[] pdf) throws Exception {
		// Checking the five-byte header first makes a non-PDF answer fail with a clear assertion
		// instead of a parser error; ISO-8859-1 maps each byte to one char.
		assertEquals("%PDF-", new String(pdf, 0, 5, "ISO-8859-1"));
		PdfReader leitor = new PdfReader(pdf);
		StringBuilder texto = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs through getNumberOfPages inclusive,
		// with a newline after each page.
		for (int p = 1; p <= leitor.getNumberOfPages(); p++)
			texto.append(new PdfTextExtractor(leitor).getTextFromPage(p)).append('\n');
		return texto.toString();
	}

	@Test
	public void visualizarWritesEachTitlesBarcodeAndLeavesTheSlipsInTheSession() throws Exception {
		// The boleto child's valor attribute is the session key under which the slips' PDF is
		// stored.
		String chave = ok(boletos("visualizar", "201", "202")).getChild("boleto").getAttributeValue("valor");

		List<Map<String, Object>> fins = rows("SELECT NOSSONUM, CODIGOBARRA, LINHADIGITAVEL FROM TGFFIN WHERE NUFIN IN (201, 202) ORDER BY NUFIN");
		assertEquals("1", fins.get(0).get("NOSSONUM"));
		assertEquals(CCB_201, fins.get(0).get("CODIGOBARRA"));
		assertEquals(LINHA_201, fins.get(0).get("LINHADIGITAVEL"));
		String cb202 = (String) fins.get(1).get("CODIGOBARRA");
		// Per the FEBRABAN layout, the barcode's characters 6 to 19 are the due-date factor and
		// the value in cents, so substring(5, 19) checks both at once.
		assertEquals("1021" + "0000098055", cb202.substring(5, 19)); // due 15/03/2025, R$ 980,55
		// remove both reads the slips and clears the session entry.
		String slips = texto(((SessionFile) ServiceContext.getSessionAttributes().remove(chave)).getData());
		assertTrue(slips.contains(LINHA_201) && slips.contains("R$ 1.500,00") && slips.contains("10/03/2025"));
		assertTrue(slips.contains((String) fins.get(1).get("LINHADIGITAVEL")) && slips.contains("R$ 980,55") && slips.contains("15/03/2025"));
		assertTrue(slips.contains("Bruno Lima - 98765432100"));
	}

	@Test
	public void visualizarOfAnotherBankAndAReprintKeepTheNossoNumero() throws Exception {
		// Printing 203 twice makes the second call a reprint, which must reuse the nosso número,
		// so the NOSSONUM.2 counter in TGFNUM stays at 1.
		ok(boletos("visualizar", "203"));
		ok(boletos("visualizar", "203"));

		Map<String, Object> fin = rows("SELECT NOSSONUM, CODIGOBARRA FROM TGFFIN WHERE NUFIN = 203").get(0);
		assertEquals("1", fin.get("NOSSONUM"));
		assertEquals(BRADESCO_203, fin.get("CODIGOBARRA"));
		assertEquals("1", rows("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'NOSSONUM.2'").get(0).get("ULTCOD").toString());
	}

	@Test
	public void visualizarRefusesTitlesItCannotPrint() throws Exception {
		// Each refused case after the first two is set up by changing title 202 before the call: a
		// transfer origin, then a payable, then a different bank code.
		assertTrue(error(boletos("visualizar", "204")).contains("contratos de locação (2)"));
		assertTrue(error(boletos("visualizar", "201", "203")).contains("bancos diferentes"));
		sql("UPDATE TGFFIN SET TIMORIGEM = 'RP' WHERE NUFIN = 202");
		assertTrue(error(boletos("visualizar", "202")).contains("\"Repasse ao proprietário\""));
		sql("UPDATE TGFFIN SET TIMORIGEM = 'AL', RECDESP = -1 WHERE NUFIN = 202");
		assertTrue(error(boletos("visualizar", "202")).contains("que não sejam de receita"));
		sql("UPDATE TGFFIN SET RECDESP = 1, CODBCO = 237 WHERE NUFIN = 202");
		assertTrue(error(boletos("visualizar", "202")).contains("não pode ser diferente"));
		assertTrue(error(boletos("visualizar")).contains("Nenhum boleto"));

		// None of the refused calls may leave a barcode or nosso número on any title.
		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN WHERE CODIGOBARRA IS NOT NULL OR NOSSONUM IS NOT NULL").size());
	}

	@Test
	public void enviarPorEmailQueuesOneMessageWithTheSlipsPerPayer() throws Exception {
		// Two titles of different payers give two queued messages, each with its PDF attached
		// through TMDAXM.
		ok(boletos("enviarPorEmail", "201", "202"));

		List<Map<String, Object>> queue = rows("SELECT F.EMAIL, F.STATUS, F.MENSAGEM, A.ANEXO FROM TMDFMG F JOIN TMDAXM A ON A.NUANEXO = F.NUANEXO ORDER BY F.CODFILA");
		assertEquals(2, queue.size());
		assertEquals("ana@exemplo.com.br", queue.get(0).get("EMAIL"));
		assertEquals("Pendente", queue.get(0).get("STATUS"));
		assertTrue(texto((byte[]) queue.get(0).get("ANEXO")).contains(LINHA_201));
		assertTrue(new String((char[]) queue.get(1).get("MENSAGEM")).contains("documento(s) 202"));

		// With partner 7's e-mail cleared and the queue emptied, title 203 is refused and nothing
		// is queued.
		sql("UPDATE TGFPAR SET EMAIL = NULL WHERE CODPARC = 7", "DELETE FROM TMDFMG");
		assertTrue(error(boletos("enviarPorEmail", "203")).contains("não tem e-mail"));
		assertEquals(0, rows("SELECT CODFILA FROM TMDFMG").size());
	}
}
