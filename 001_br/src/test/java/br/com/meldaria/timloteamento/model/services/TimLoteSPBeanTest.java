/*
 * Drives the TimLoteSP services through the host harness on a small fixed set of lots, then reads
 * the tables or the response body back to check what each call stored or returned. The @Before
 * method seeds two subdivisions and three lots before every test. Each test then calls one service
 * action with an XML parameter element and asserts on the rows written or on the entities sent
 * back.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class TimLoteSPBeanTest extends HostTest {

	@Before
	public void lots() throws Exception {
		// Lot 10 is the only lot seeded with an area and a price per metre. Lot 11 is already sold
		// (VE), and lot 20 belongs to the second subdivision, which the filter test relies on.
		sql("INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (1, 'Jardim')",
				"INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (2, 'Bosque')",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE, LTESITUACAO, LTEAREA, LTEPRECODOMETRO) VALUES (10, 1, 'A', '01', 'DI', 300, 150)",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE, LTESITUACAO) VALUES (11, 1, 'A', '02', 'VE')",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE, LTESITUACAO) VALUES (20, 2, 'B', '01', 'DI')");
	}

	@Test
	public void alterarValorLoteSetsPriceAndKeepsAreaUnlessAsked() throws Exception {
		ok(call("TimLoteSP.alterarValorLote", "<params lotes='10; 11' valorLote='0' valorMetro='200' areaLote='250' checkRedefinirValorMetro='true'/>"));

		List<Map<String, Object>> lots = rows("SELECT LTEAREA, LTEPRECODOMETRO, LTEVLRLOTE, LTEDHALTERACAO FROM TIMLTE WHERE LTECODIGO IN (10, 11) ORDER BY LTECODIGO");
		// The seeded area 300 of lot 10 survives the call, while lot 11, inserted without an area,
		// takes the 250 sent. The values follow as 300 x 200 = 60000 and 250 x 200 = 50000.
		// compareTo is used so that a stored scale differing from the literal's does not fail the
		// check.
		assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) lots.get(0).get("LTEAREA")));
		assertEquals(new BigDecimal("60000.00"), lots.get(0).get("LTEVLRLOTE")); // TimLoteListener: area x price per metre
		assertNotNull(lots.get(0).get("LTEDHALTERACAO"));
		assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) lots.get(1).get("LTEAREA")));
		assertEquals(new BigDecimal("50000.00"), lots.get(1).get("LTEVLRLOTE"));
	}

	@Test
	public void alterarValorLoteWithoutLotsChangesNothing() throws Exception {
		// Without the lotes attribute the call fails with a message naming it, and lot 11 keeps a
		// null value, so no lot was priced.
		String message = error(call("TimLoteSP.alterarValorLote", "<params valorLote='0' valorMetro='200' areaLote='250' checkRedefinirValorMetro='true'/>"));

		assertTrue(message, message.contains("lotes"));
		assertEquals(null, rows("SELECT LTEVLRLOTE FROM TIMLTE WHERE LTECODIGO = 11").get(0).get("LTEVLRLOTE"));
	}

	@Test
	public void getListApresentacaoFiltersBySubdivisionAndSituation() throws Exception {
		Element body = ok(call("TimLoteSP.getListApresentacao", "<prompt-parameters>"
				+ "<parameter id='LOTEAMENTO' metadata='entity:TimLoteamento'>1</parameter>"
				+ "<parameter id='SITUACAO' metadata='text'>DI</parameter></prompt-parameters>"));

		// Only lot 10 is both in subdivision 1 and in situation DI: lot 11 is VE and lot 20 is in
		// subdivision 2. Each entity row also carries the subdivision name LOTNOME.
		List<?> lots = body.getChild("entidades").getChildren("entidade");
		assertEquals(1, lots.size());
		assertEquals("10", ((Element) lots.get(0)).getChildText("LTECODIGO"));
		assertEquals("Jardim", ((Element) lots.get(0)).getChildText("LOTNOME"));
	}
}
