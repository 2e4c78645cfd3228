/*
 * Saves and removes attendance entities (SAC, follow-ups, attendance sheets, their properties,
 * prospects, brokers) through the launcher's crud and form verbs and checks what the host's
 * listeners accept, refuse, fill in and log. Each test runs on HostTest's fresh database plus the
 * data loaded from atendimento.sql; rows the tests use without inserting them, such as SAC 2 and
 * 3, FAC 1 to 3, broker 3 and key 501, must exist after that setup. saved, refused and row turn
 * launcher output and queries into one-line assertions.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.timimob.model.crudlisteners.TimAtendCliAcompanhamentoCRUDListener;
import br.com.meldaria.timimob.model.crudlisteners.TimAtendimentoClienteCRUDListener;
import br.com.meldaria.timimob.model.crudlisteners.TimConsultaSacCRUDListener;
import br.com.meldaria.timimob.model.services.TimAtendimentoClienteSPBeanTest;
import br.com.meldaria.ws.ServiceContext;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

/** SAC, its follow-ups, attendance sheets, their properties, prospects and brokers saved as their screens do. */
public class AtendimentoListenersTest extends HostTest {

	/** The output of a launcher verb (crud save|remove, form) as an element. */
	static Element launcher(String... args) throws Exception {
		// The verb's output is captured as UTF-8 and parsed as XML, so it must print exactly one
		// well-formed document; for form args[1] is the entity, otherwise args[1] is the action,
		// args[2] the entity and args[3] the fields wrapped in a record element.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		if ("form".equals(args[0]))
			Main.form(args[1], ps);
		else
			Main.crud(args[1], args[2], new SAXBuilder().build(new StringReader("<record>" + args[3] + "</record>")).getRootElement(), ps);
		return new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement();
	}

	static Element saved(String entity, String fields) throws Exception {
		Element response = launcher("crud", "save", entity, fields);
		assertEquals(response.getChildText("statusMessage"), "1", response.getAttributeValue("status"));
		// The returned record is the saved row as echoed by the host, which is where generated
		// keys such as SACCODIGO and FACCODIGO are read.
		return response.getChild("record");
	}

	static void refused(String action, String entity, String fields, String part) throws Exception {
		Element response = launcher("crud", action, entity, fields);
		assertEquals("0", response.getAttributeValue("status"));
		// part only needs to be a substring of the Portuguese message, so wording around it can
		// change without breaking the test.
		assertTrue(response.getChildText("statusMessage"), response.getChildText("statusMessage").contains(part));
	}

	static Map<String, Object> row(String select) throws Exception {
		// get(0) throws on an empty result, so a missing row fails the test.
		return rows(select).get(0);
	}

	@Before
	public void cadastros() throws Exception {
		// JUnit runs HostTest.newDatabase first, so the script loads into this test's new
		// database.
		TimAtendimentoClienteSPBeanTest.load("atendimento.sql");
	}

	@Test
	public void sacIsNumberedAndCheckedAndFrozenOnceClosed() throws Exception {
		Element sac = saved("TimAtendimentoCliente", "<SACORIGEM>IM</SACORIGEM><SACIMOVEL>10</SACIMOVEL><SACEHOS>S</SACEHOS>"
				+ "<SACTIPOOS>EL</SACTIPOOS><SACESTAGIOOS>SO</SACESTAGIOOS><SACOCORRENCIA>Tomada em curto</SACOCORRENCIA>");
		// A new SAC gets a code above 3, numbered after the existing rows.
		assertTrue(new BigDecimal(sac.getChildText("SACCODIGO")).compareTo(new BigDecimal("3")) > 0);
		// Each refused save leaves out fields the first save supplied.
		refused("save", "TimAtendimentoCliente", "<SACORIGEM>IM</SACORIGEM><SACEHOS>S</SACEHOS><SACOCORRENCIA>x</SACOCORRENCIA>", "tipo do serviço");
		refused("save", "TimAtendimentoCliente", "<SACORIGEM>IM</SACORIGEM><SACTIPO>I</SACTIPO>", "não pode estar vazia");

		saved("TimAtendimentoCliente", "<SACCODIGO>2</SACCODIGO><SACIMOVEL>11</SACIMOVEL><SACVALORSERVICO>400</SACVALORSERVICO>");
		Map<String, Object> sac2 = row("SELECT SACIMOVEL, SACVALORSERVICO FROM TIMSAC WHERE SACCODIGO = 2");
		// SAC 2 must already hold property 10; the 11 sent in the save is ignored.
		assertEquals(new BigDecimal("10"), sac2.get("SACIMOVEL")); // once informed, it stays
		// compareTo rather than equals, since BigDecimal equals also compares scale (400 against
		// 400.00 would differ).
		assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) sac2.get("SACVALORSERVICO")));

		// Closing SAC 3 by SQL skips the listeners; the next save through the launcher must still
		// be refused.
		sql("UPDATE TIMSAC SET SACDATARES = SYSDATE, SACDTCONCLUSAO = SYSDATE WHERE SACCODIGO = 3");
		refused("save", "TimAtendimentoCliente", "<SACCODIGO>3</SACCODIGO><SACRESULTADO>outro</SACRESULTADO>", "depois de encerrado");
	}

	@Test
	public void sacOfALotSaleTakesTheLotAndItsSubdivision() throws Exception {
		sql("INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (1, 'Jardim')",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE) VALUES (30, 1, 'A', '01')",
				"INSERT INTO TIMLTV (LTVCODIGO, LTVLOTE) VALUES (40, 30)");
		// The chain is lot sale 40, lot 30, subdivision 1, so the SAC should receive SACLOTE 30
		// and SACLOTEAMENTO 1.
		Element sac = saved("TimAtendimentoCliente", "<SACORIGEM>VL</SACORIGEM><SACVENDALOTE>40</SACVENDALOTE><SACOCORRENCIA>Boleto</SACOCORRENCIA>");
		assertEquals("30", sac.getChildText("SACLOTE"));
		assertEquals("1", sac.getChildText("SACLOTEAMENTO"));
	}

	@Test
	public void followUpNeedsItsStartBeforeItsEndAndIsFrozenWhenFinished() throws Exception {
		refused("save", "TimAtendClienteAcompanhamento", "<SCASAC>2</SCASAC><SCAHORAFIM>10/12/2026 10:00:00</SCAHORAFIM>", "obrigatório informar também o início");
		String codigo = saved("TimAtendClienteAcompanhamento", "<SCASAC>2</SCASAC><SCASOLICITACAO>Chamar eletricista</SCASOLICITACAO>"
				+ "<SCAHORAINICIO>10/12/2026 09:00:00</SCAHORAINICIO>").getChildText("SCACODIGO");
		String key = "<SCACODIGO>" + codigo + "</SCACODIGO>";
		// End 08:00 is before start 09:00 on the same day, so it is refused; the 11:00 end below
		// is accepted.
		refused("save", "TimAtendClienteAcompanhamento", key + "<SCAHORAFIM>10/12/2026 08:00:00</SCAHORAFIM>", "menor ou igual à data de término");
		saved("TimAtendClienteAcompanhamento", key + "<SCASOLICITACAO>outra</SCASOLICITACAO><SCARESULTADO>Trocada</SCARESULTADO><SCAHORAFIM>10/12/2026 11:00:00</SCAHORAFIM>");
		// Reads only the first TIMSCA row; the solicitation sent with the closing save did not
		// replace the first one.
		assertEquals("Chamar eletricista", row("SELECT SCASOLICITACAO FROM TIMSCA").get("SCASOLICITACAO")); // kept
		refused("save", "TimAtendClienteAcompanhamento", key + "<SCARESULTADO>mudança</SCARESULTADO>", "já foi concluído");
	}

	@Test
	public void facGetsAProspectAPendingStageAndALoggedSacOfEachStageChange() throws Exception {
		Element fac = saved("TimFichaAtendimentoCliente", "<FACCORRETOR>1</FACCORRETOR>");
		String codigo = fac.getChildText("FACCODIGO");
		assertEquals("P", row("SELECT FACESTAGIO FROM TIMFAC WHERE FACCODIGO = " + codigo).get("FACESTAGIO"));
		// FACUSUARIO is asserted against BigDecimal.ZERO with equals, so the stored value must
		// come back with scale 0.
		assertTrue(new BigDecimal(fac.getChildText("FACPROSPECT")).compareTo(new BigDecimal("3")) > 0); // TimFACCRUDListener: after TIMPPR's
		assertEquals(BigDecimal.ZERO, new BigDecimal(fac.getChildText("FACUSUARIO")));

		// Moving FAC 1 to stage F is refused without a partner and accepted once FACCODPARC 21 is
		// given.
		refused("save", "TimFichaAtendimentoCliente", "<FACCODIGO>1</FACCODIGO><FACESTAGIO>F</FACESTAGIO>", "parceiro válido");
		saved("TimFichaAtendimentoCliente", "<FACCODIGO>1</FACCODIGO><FACESTAGIO>F</FACESTAGIO><FACCODPARC>21</FACCODPARC>");
		Map<String, Object> log = row("SELECT * FROM TIMSAC WHERE SACFAC = 1");
		// The logged text records both stages and the user change (null to 0), followed by a
		// timestamp that is not checked.
		assertTrue((String) log.get("SACOCORRENCIA"),
				((String) log.get("SACOCORRENCIA")).startsWith("FAC passou de Em atendimento para Finalizado com sucesso (usuário null -> 0) em "));
		assertEquals("F", log.get("SACESTAGIOFAC"));
		assertNotNull(log.get("SACDTCONCLUSAO"));
		assertNotNull(row("SELECT SCAHORAFIM FROM TIMSCA WHERE SCASAC = " + log.get("SACCODIGO")).get("SCAHORAFIM"));
		// After these saves exactly two FA-origin SACs are linked to a FAC.
		assertEquals(2, rows("SELECT SACCODIGO FROM TIMSAC WHERE SACORIGEM = 'FA' AND SACFAC IS NOT NULL").size());
	}

	@Test
	public void prospectTakesItsFirstFacAndLosesLineBreaks() throws Exception {
		String prospect = saved("TimFichaAtendimentoCliente", "<FACCORRETOR>2</FACCORRETOR>").getChildText("FACPROSPECT");
		Element ppr = saved("TimProspect", "<PPRCODIGO>" + prospect + "</PPRCODIGO><PPRNOME>Beatriz\nCosta</PPRNOME>");
		// The line break inside the name is removed, not replaced by a space.
		assertEquals("BeatrizCosta", ppr.getChildText("PPRNOME"));
		// toString because FACPROSPECT comes back as a number while prospect is the text from the
		// record.
		assertEquals(prospect, row("SELECT FACPROSPECT FROM TIMFAC WHERE FACCODIGO = " + ppr.getChildText("PPRFACINI")).get("FACPROSPECT").toString());
	}

	@Test
	public void propertyOfAFacMovesTheFacStageAndKeepsItsKeys() throws Exception {
		saved("TimImovelFAC", "<IPRFAC>3</IPRFAC><IPRIMOVEL>11</IPRIMOVEL><IPRESTAGIO>V</IPRESTAGIO>");
		// A property saved with stage V moves FAC 3 to I.
		assertEquals("I", row("SELECT FACESTAGIO FROM TIMFAC WHERE FACCODIGO = 3").get("FACESTAGIO")); // visited
		refused("save", "TimImovelFAC", "<IPRFAC>2</IPRFAC><IPRIMOVEL>10</IPRIMOVEL><IPRPROPESTAGIO>A</IPRPROPESTAGIO>", "proposta já aceita");

		// Key 501 in status 2 tied to FAC 3 blocks removing that FAC's property; resetting status
		// 1 and a null FAC lets the removal go through.
		sql("UPDATE TIMCHV SET STATCOD = 2, FACCODIGO = 3 WHERE CODCHV = 501");
		refused("remove", "TimImovelFAC", "<IPRFAC>3</IPRFAC><IPRIMOVEL>11</IPRIMOVEL>", "chave em visita");
		sql("UPDATE TIMCHV SET STATCOD = 1, FACCODIGO = NULL WHERE CODCHV = 501");
		assertEquals("1", launcher("crud", "remove", "TimImovelFAC", "<IPRFAC>3</IPRFAC><IPRIMOVEL>11</IPRIMOVEL>").getAttributeValue("status"));
		assertEquals(0, rows("SELECT IPRFAC FROM TIMIPR WHERE IPRFAC = 3").size());
	}

	@Test
	public void brokerDatesComeInPairsAndInOrder() throws Exception {
		// Dates are sent as dd/MM/yyyy; each refusal sends one date without its pair or out of
		// order against the dates saved below.
		refused("save", "TimCorretor", "<CORCODIGO>3</CORCODIGO><CORDATADESLIGAMENTO>01/12/2026</CORDATADESLIGAMENTO>", "sem a data de admissão");
		refused("save", "TimCorretor", "<CORCODIGO>3</CORCODIGO><CORDTINICIOCONT>01/02/2025</CORDTINICIOCONT>", "data fim do contrato");
		saved("TimCorretor", "<CORCODIGO>3</CORCODIGO><CORDATAADMISSAO>01/02/2025</CORDATAADMISSAO>"
				+ "<CORDTINICIOCONT>01/02/2025</CORDTINICIOCONT><CORFIMCONTRATO>31/01/2027</CORFIMCONTRATO>");
		refused("save", "TimCorretor", "<CORCODIGO>3</CORCODIGO><CORDATADESLIGAMENTO>01/01/2025</CORDATADESLIGAMENTO>", "maior a data de admissão");
		refused("save", "TimCorretor", "<CORCODIGO>3</CORCODIGO><CORFIMCONTRATO>01/01/2025</CORFIMCONTRATO>", "maior a data de início do contrato");
		// A dismissal after the 01/02/2025 admission is accepted, and the change records user 0.
		saved("TimCorretor", "<CORCODIGO>3</CORCODIGO><CORDATADESLIGAMENTO>05/12/2026</CORDATADESLIGAMENTO>");
		assertEquals(BigDecimal.ZERO, row("SELECT CORUSUARIOALT FROM TIMCOR WHERE CORCODIGO = 3").get("CORUSUARIOALT"));
	}

	@Test
	public void screensOfSacsFacsAndBrokers() throws Exception {
		// The context is made current so the listeners below can record client events; unregistry
		// in finally keeps it from leaking into other tests.
		ServiceContext ctx = new ServiceContext(null);
		ctx.makeCurrent();
		try {
			DynamicVOPojo sca = new DynamicVOPojo("TimAtendClienteAcompanhamento");
			// The listeners are called directly on empty value objects, without the database; only
			// a follow-up with SCAHORAFIM triggers the close event.
			new TimAtendCliAcompanhamentoCRUDListener().afterInsert(sca);
			assertTrue(ctx.getClientEvents().isEmpty()); // not finished
			sca.setProperty("SCAHORAFIM", new Timestamp(System.currentTimeMillis()));
			new TimAtendCliAcompanhamentoCRUDListener().afterUpdate(sca);
			assertTrue(ctx.hasClientEvent("TimAtendCliAcompanhamento.fecharAcompanhamento"));
			new TimAtendimentoClienteCRUDListener().afterInsert(new DynamicVOPojo("TimAtendimentoCliente"));
			assertTrue(ctx.hasClientEvent("TimAtendimentoCliente.gerarAcompanhamento"));
		} finally {
			ctx.unregistry();
		}

		// The criteria XML escapes the less-than sign; interceptMetadata returns the metadata
		// unchanged but rewrites the expression in place, turning TimTruncDay into TRUNC.
		Element root = new SAXBuilder().build(new StringReader("<root><criteria><expression>TimTruncDay(this.SACPROMETIDO) &lt;= TimTruncDay(SYSDATE)"
				+ "</expression></criteria></root>")).getRootElement();
		DataSet metadata = new DataSet();
		assertEquals(metadata, new TimConsultaSacCRUDListener().interceptMetadata(metadata, root));
		assertEquals("TRUNC(this.SACPROMETIDO) <= TRUNC(SYSDATE)", root.getChild("criteria").getChildText("expression"));

		Element fac = launcher("form", "TimFichaAtendimentoCliente");
		// Only the first toolbar button of the FAC form is checked: the personalized filter,
		// marked with use N.
		assertEquals("N", fac.getChild("toolbar").getChild("button").getAttributeValue("use"));
		assertEquals("PersonalizedFilter", fac.getChild("toolbar").getChild("button").getAttributeValue("name"));
		for (Object relation : launcher("form", "TimCorretor").getChild("relations").getChildren())
			assertEquals("N", ((Element) relation).getAttributeValue("visible")); // TimCorretor and TimCorretorEquipe
		// A successful form output carries no statusMessage.
		assertNull(launcher("form", "TimCorretor").getChildText("statusMessage"));
	}
}
