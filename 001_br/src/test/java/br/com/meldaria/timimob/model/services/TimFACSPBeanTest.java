/*
 * Drives the TimFACSP key and proposal services with XML params over the data of atendimento.sql,
 * and checks both the replies and the tables they touch. chave sends a key request for property 10
 * and returns the iprImovel element of the reply, status reads the availability code from it, and
 * fila lists the key queue of property 10. The key tests follow key 500 through delivery,
 * reservation, return, prioritizing and cancelling, so each status checked depends on the calls
 * made before it. The remaining tests cover proposals, the printing time of the term and the FAC
 * broker lookup.
 */
package br.com.meldaria.timimob.model.services;

import static br.com.meldaria.timimob.model.services.TimAtendimentoClienteSPBeanTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** Attendance sheets (FAC): the key queue of a property, proposals, the term of the keys and the FAC's broker. */
public class TimFACSPBeanTest extends HostTest {

	/**
	 * Reloads the attendance data before every test.
	 */
	@Before
	public void cadastros() throws Exception {
		TimAtendimentoClienteSPBeanTest.load("atendimento.sql");
	}

	/** Calls a key method of TimFACSP for the FAC on property 10, and returns the property's element of the response. */
	static Element chave(String method, int fac, String disponibilidade) throws Exception {
		// The property is fixed at 10 and iprMotivo at 1, so every key call here concerns that one
		// property; when the reply has no iprImovel child, getChild gives null, which the
		// prioritize test relies on.
		Element params = ok(call("TimFACSP." + method, "<params iprFac='" + fac + "' origem='FAC' iprMotivo='1'>"
				+ "<iprImovel iprImovel='10' disponibilidadeChave='" + disponibilidade + "'/></params>")).getChild("params");
		return params.getChild("iprImovel");
	}

	/**
	 * An empty disponibilidade is sent, so the returned code comes only from the service's own
	 * check.
	 */
	static String status(int fac) throws Exception {
		return chave("verificaStatusChavesNovo", fac, "").getAttributeValue("disponibilidadeChave");
	}

	/**
	 * Rows come ordered by FILSEQ, so index 0 is the head of the queue.
	 */
	static List<Map<String, Object>> fila() throws Exception {
		return rows("SELECT FILFAC, FILSEQ, FILDHEXPIRACAO FROM TIMFILCHV WHERE FILIMOVEL = 10 ORDER BY FILSEQ");
	}

	@Test
	public void theKeyGoesToTheFirstReservationAndToTheNextWhenReturned() throws Exception {
		// Trace: FAC 1 finds the key available, takes key 500, and the property's stage becomes CA
		// while the key is out.
		assertEquals("DI", status(1));
		Element entregue = chave("solicitaChavesNovo", 1, "DI");
		assertEquals("500", entregue.getAttributeValue("numeroChave"));
		assertEquals("Na imobiliária", entregue.getAttributeValue("localChave"));
		assertEquals("EV", status(1));
		assertEquals("CA", row("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 10").get("IMVESTAGIO"));

		assertEquals("IN", status(2)); // the key is on a visit
		// Reservations are numbered in arrival order: FAC 2 gets 1 and FAC 3 gets 2.
		assertEquals("1", chave("reservaChavesNovo", 2, "IN").getAttributeValue("seqFila"));
		assertEquals("2", chave("reservaChavesNovo", 3, "IN").getAttributeValue("seqFila"));
		assertEquals("NF", status(2));

		// Returning the key while someone is queued reserves it (STATCOD 3) for the head of the
		// queue, who then sees PF, gives that turn an expiry and sends a notice to that FAC's
		// broker.
		assertEquals("S", chave("devolverChavesNovo", 1, "EV").getAttributeValue("retornouVisita"));
		assertEquals(new BigDecimal("3"), row("SELECT STATCOD FROM TIMCHV WHERE CODCHV = 500").get("STATCOD")); // reserved
		assertEquals("DI", row("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 10").get("IMVESTAGIO")); // stage before the visit
		assertEquals("PF", status(2));
		assertEquals("NF", status(3));
		assertNotNull(fila().get(0).get("FILDHEXPIRACAO"));
		assertTrue(String.valueOf(row("SELECT DESCRICAO FROM TSIAVI WHERE CODUSU = 5").get("DESCRICAO")).contains("FAC 2")); // FAC 2's broker

		Element naoEntregue = chave("solicitaChavesNovo", 3, "PF"); // not its turn, whatever the screen said
		assertEquals("Não solicitado", naoEntregue.getAttributeValue("numeroChave"));
		// Only the head of the queue, FAC 2, receives the key, and it is then taken off the queue.
		assertEquals("500", chave("solicitaChavesNovo", 2, "PF").getAttributeValue("numeroChave"));
		assertEquals(1, fila().size()); // FAC 2 left the queue
		assertEquals("EV", status(2));

		// Once FAC 2 returns the key, FAC 3 becomes the head and sees PF.
		chave("devolverChavesNovo", 2, "EV");
		assertEquals("PF", status(3));
	}

	@Test
	public void aReservationCanBePrioritizedOrCancelled() throws Exception {
		chave("solicitaChavesNovo", 1, "DI");
		chave("reservaChavesNovo", 2, "IN");
		chave("reservaChavesNovo", 3, "IN");

		// Prioritizing FAC 3 puts it ahead of FAC 2, so the queue reads FAC 3, then FAC 2.
		assertEquals("1", chave("priorizaReservaChavesNovo", 3, "NF").getAttributeValue("seqFila"));
		assertNull(chave("priorizaReservaChavesNovo", 2, "DI")); // only one waiting in the queue moves up
		assertEquals(new BigDecimal("3"), fila().get(0).get("FILFAC"));
		assertEquals(new BigDecimal("2"), fila().get(1).get("FILFAC"));

		// A second cancel for the same FAC answers N because it is no longer queued; FAC 2 then
		// moves to sequence 1.
		assertEquals("S", chave("cancelaReservaChavesNovo", 3, "NF").getAttributeValue("cancelouReserva"));
		assertEquals("N", chave("cancelaReservaChavesNovo", 3, "NF").getAttributeValue("cancelouReserva"));
		assertEquals(new BigDecimal("1"), fila().get(0).get("FILSEQ"));
		// After the return and the last cancellation, the queue is empty and the key goes back to
		// STATCOD 1.
		chave("devolverChavesNovo", 1, "EV");
		chave("cancelaReservaChavesNovo", 2, "PF");
		assertEquals(0, fila().size());
		assertEquals(new BigDecimal("1"), row("SELECT STATCOD FROM TIMCHV WHERE CODCHV = 500").get("STATCOD")); // back at the agency
	}

	@Test
	public void withoutKeyControlThePropertyTellsWhereItsKeysAre() throws Exception {
		// With TIMUSACONTCHV off there is no key record to use: the reply takes the key number and
		// place from TIMIMV, with the number trimmed of its surrounding spaces.
		sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'TIMUSACONTCHV'",
				"UPDATE TIMIMV SET IMVCHAVES = ' 3 cópias ', IMVLOCALCHAVES = 'PO' WHERE IMVCODIGO = 10");
		Element entregue = chave("solicitaChavesNovo", 1, "DI");
		assertEquals("Na portaria", entregue.getAttributeValue("localChave"));
		assertEquals("3 cópias", entregue.getAttributeValue("numeroChave"));
		assertEquals("EV", status(1));
		// Without key control, a busy property gives the FAC holding it as the reason in
		// motivoIndisponibilidade.
		assertEquals("Visita na FAC 1", chave("verificaStatusChavesNovo", 2, "").getAttributeValue("motivoIndisponibilidade"));
		chave("devolverChavesNovo", 1, "EV");
		assertEquals("DI", status(2));

		// Property 12 is queried directly, not through chave, and with no disponibilidade
		// attribute.
		Element vendido = ok(call("TimFACSP.verificaStatusChavesNovo", "<params iprFac='1' origem='FAC'><iprImovel iprImovel='12'/></params>"))
				.getChild("params").getChild("iprImovel");
		assertEquals("SC", vendido.getAttributeValue("disponibilidadeChave")); // no administration contract with keys
		// With TIMVISSEMCHV on, the reply gives a text reason quoting the property's state instead
		// of only the SC code.
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'TIMVISSEMCHV'");
		vendido = ok(call("TimFACSP.verificaStatusChavesNovo", "<params iprFac='1' origem='FAC'><iprImovel iprImovel='12'/></params>"))
				.getChild("params").getChild("iprImovel");
		assertEquals("Imóvel \"Vendido\"", vendido.getAttributeValue("motivoIndisponibilidade"));
	}

	@Test
	public void realizarPropostaPutsThePropertyUnderProposalOnce() throws Exception {
		// The %d is the FAC number; the same proposal is sent first for FAC 1 and then for FAC 2.
		String proposta = "<params iprFac='%d' iprImovel='11' iprPropPara='V' iprPropEstagio='P' iprVlrMin='300000' iprVlrMax='320000' iprDtLimite='31/01/2027'/>";
		ok(call("TimFACSP.realizarProposta", String.format(proposta, 1)));

		Map<String, Object> ipr = row("SELECT * FROM TIMIPR WHERE IPRFAC = 1 AND IPRIMOVEL = 11");
		assertEquals("P", ipr.get("IPRPROPESTAGIO"));
		assertEquals(0, new BigDecimal("320000").compareTo((BigDecimal) ipr.get("IPRPROPVLRMAX")));
		assertNotNull(ipr.get("IPRDHPROP"));
		assertEquals("CP", row("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 11").get("IMVESTAGIO"));
		assertEquals("1", ok(call("TimFACSP.getQuantidadePropostas", "<params imovel='11'/>")).getChild("propostas").getAttributeValue("quantidade"));

		// A bare TIMIPR row for FAC 2 lets the second proposal reach the check that property 11
		// already has a proposal; the refused call must leave that row's stage null.
		sql("INSERT INTO TIMIPR (IPRFAC, IPRIMOVEL) VALUES (2, 11)");
		assertTrue(error(call("TimFACSP.realizarProposta", String.format(proposta, 2))).contains("já possui uma proposta"));
		assertEquals(null, row("SELECT IPRPROPESTAGIO FROM TIMIPR WHERE IPRFAC = 2").get("IPRPROPESTAGIO"));
	}

	@Test
	public void termAndBrokerOfTheFac() throws Exception {
		// Printing the term stamps FACDHENTCHAVE on FAC 2.
		ok(call("TimFACSP.gravarDHImpressaoTermo", "<params facCodigo='2'/>"));
		assertNotNull(row("SELECT FACDHENTCHAVE FROM TIMFAC WHERE FACCODIGO = 2").get("FACDHENTCHAVE"));

		assertEquals("1", ok(call("TimFACSP.getCorretorFAC", "")).getChildText("corretor"));
		// With the broker removed from user 0 and TIMCORFACRAP pointing at 99, getCorretorFAC
		// fails with an error that names the parameter.
		sql("UPDATE TSIUSU SET CORCODIGO = NULL WHERE CODUSU = 0",
				"UPDATE TSIPAR SET INTEIRO = 99 WHERE CHAVE = 'TIMCORFACRAP'");
		assertTrue(error(call("TimFACSP.getCorretorFAC", "")).contains("TIMCORFACRAP"));
	}
}
