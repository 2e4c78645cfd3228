/*
 * Exercises the TimLoteamentoSP services that generate a block of lots for a subdivision and print
 * its forecast report. The setup seeds one street, a subdivision declared with 1000 m² and 4 lots,
 * and one existing lot of 300 m². The block test checks the created rows and the warning in the
 * response message, and the failure test checks that bad parameters create nothing. The report
 * test finds the generated PDF through the session key returned in the body.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class TimLoteamentoSPBeanTest extends HostTest {

	@Before
	public void subdivision() throws Exception {
		sql("INSERT INTO TSIEND (CODEND, NOMEEND) VALUES (7, 'Rua das Acácias')",
				"INSERT INTO TIMLOT (LOTCODIGO, LOTNOME, LOTTOTALDAAREA, LOTQUANTIDADEDELOTES) VALUES (1, 'Jardim', 1000, 4)",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE, LTEAREA) VALUES (10, 1, 'A', '01', 300)");
	}

	@Test
	public void gerarLotesBlocoCreatesTheBlockWithNeighboursAndWarnsOfTheTotals() throws Exception {
		// Each opcao label becomes one lot of block B that shares the attributes on params, so
		// three lots of 250 m² at 180 a metre are expected.
		Element body = ok(call("TimLoteamentoSP.gerarLotesBloco", "<params loteamento='1' LTEQUADRA='B' LTEAREA='250' LTEPRECODOMETRO='180'"
				+ " LTESITUACAO='DI' LTECODEND='7' LTEMEDFRENTE='10'><opcao label='01'/><opcao label='02'/><opcao label='03'/></params>"));

		List<Map<String, Object>> lots = rows("SELECT LTELOTE, LTEVLRLOTE, LTECNFESQUERDA, LTECNFDIREITA, LTECNFFRENTE, LTEMEDFRENTE"
				+ " FROM TIMLTE WHERE LTEQUADRA = 'B' ORDER BY LTELOTE");
		assertEquals(3, lots.size());
		// The middle lot, 02, is worth 250 x 180 = 45000. Its side neighbours are the lots before
		// and after it in label order, so the first lot has no left neighbour and the last has no
		// right one.
		assertEquals(new BigDecimal("45000.00"), lots.get(1).get("LTEVLRLOTE"));
		assertEquals("01", lots.get(1).get("LTECNFESQUERDA"));
		assertEquals("03", lots.get(1).get("LTECNFDIREITA"));
		assertEquals(null, lots.get(0).get("LTECNFESQUERDA"));
		assertEquals(null, lots.get(2).get("LTECNFDIREITA"));
		// The front neighbour is the name of street code 7 taken from TSIEND.
		assertEquals("Rua das Acácias", lots.get(2).get("LTECNFFRENTE"));
		String message = body.getAttributeValue("message");
		// The area total 300 + 3 x 250 = 1050 exceeds the declared 1000, so the message warns of
		// it. The lot count 1 + 3 = 4 matches the declared quantity, so no quantity warning
		// appears.
		assertTrue(message, message.startsWith("Lotes gerados!"));
		assertTrue(message, message.contains("(1050m²)") && !message.contains("qtd. de Lotes"));
	}

	@Test
	public void gerarLotesBlocoNeedsTheSubdivisionAndAKnownStreet() throws Exception {
		assertTrue(error(call("TimLoteamentoSP.gerarLotesBloco", "<params LTEQUADRA='B'><opcao label='01'/></params>")).contains("loteamento"));
		// Street code 8 is not in TSIEND, so this call fails even though the subdivision is given.
		error(call("TimLoteamentoSP.gerarLotesBloco", "<params loteamento='1' LTEQUADRA='B' LTECODEND='8'><opcao label='01'/></params>"));

		// Only the seeded lot 10 remains, so neither failed call left a lot behind.
		assertEquals(1, rows("SELECT * FROM TIMLTE").size());
	}

	@Test
	public void imprimirRelatorioPutsTheForecastPdfInTheSession() throws Exception {
		// Contract 50 on lot 10 has one installment due in January and one due in May 2027.
		sql("INSERT INTO TIMLTV (LTVCODIGO, LTVLOTE, LTVESTAGIO) VALUES (50, 10, 'CO')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, TIMCONTRATOLTV, TIMORIGEM, TIMPARCELA, DTVENC, VLRDESDOB) VALUES (501, 1, 50, 'FI', 1, DATE '2027-01-10', 1000)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, TIMCONTRATOLTV, TIMORIGEM, TIMPARCELA, DTVENC, VLRDESDOB) VALUES (502, 1, 50, 'FI', 2, DATE '2027-05-10', 1000)");

		Element body = ok(call("TimLoteamentoSP.imprimirRelatorio",
				"<params codLoteamento='1' dtIni='2027-01-01T00:00:00.000Z' dtFim='2027-02-28T00:00:00.000Z'/>"));

		SessionFile pdf = (SessionFile) ServiceContext.getSessionAttributes().get(body.getChild("chave").getAttributeValue("valor"));
		assertEquals("application/pdf", pdf.getContentType());
		assertTrue(new String(pdf.getData(), "ISO-8859-1").startsWith("%PDF"));
		// A range from February to April holds neither installment, so the report has nothing to
		// print and the call fails.
		assertTrue(error(call("TimLoteamentoSP.imprimirRelatorio",
				"<params codLoteamento='1' dtIni='2027-02-01T00:00:00.000Z' dtFim='2027-04-30T00:00:00.000Z'/>")).contains("sem informação"));
	}
}
