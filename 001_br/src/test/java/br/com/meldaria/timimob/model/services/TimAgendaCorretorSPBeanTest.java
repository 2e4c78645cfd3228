package br.com.meldaria.timimob.model.services;

import static br.com.meldaria.timimob.model.services.TimAtendimentoClienteSPBeanTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.timimob.model.imoveis.indexados.ISearchHelper;
import br.com.meldaria.timimob.model.imoveis.indexados.SearchHelperFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The broker's agenda of attendance sheets, the property search (Lucene, isolated) and the logged-in broker. */
public class TimAgendaCorretorSPBeanTest extends HostTest {

	@Before
	public void cadastros() throws Exception {
		// The SAC fixtures supply the properties and attendance sheets used here.
		TimAtendimentoClienteSPBeanTest.load("atendimento.sql");
		// Each test indexes into a fresh temporary directory, so no index carries over between
		// tests. Backslashes become slashes so a Windows path is stored the same way.
		sql("MERGE INTO TSIPAR (CHAVE, TIPO, TEXTO) KEY (CHAVE) VALUES ('TIMDIRINDEXIMV', 'T', '"
				+ Files.createTempDirectory("indice").toString().replace('\\', '/') + "')");
	}

	@Test
	public void aSearchForAWordOfTheDescriptionFindsTheProperty() throws Exception {
		List<?> imoveis = ok(call("TimAgendaCorretorSP.realizarPesquisa", "<params search='piscina'/>")).getChild("imoveis").getChildren("imovel");
		assertEquals(1, imoveis.size());
		assertEquals("10", ((Element) imoveis.get(0)).getAttributeValue("IMVCODIGO"));

		sql("UPDATE TIMIMV SET IMVDESCRICAO = 'Sobrado com piscina' WHERE IMVCODIGO = 12"); // indexed again at each search
		// The plural still finds both descriptions that say "piscina".
		assertEquals(2, ok(call("TimAgendaCorretorSP.realizarPesquisa", "<params search='piscinas'/>")).getChild("imoveis").getChildren().size());
		// Without search the call is refused, and the error names the missing parameter.
		assertTrue(error(call("TimAgendaCorretorSP.realizarPesquisa", "<params/>")).contains("search"));
	}

	@Test
	public void suggestionsCompleteTheWordTyped() throws Exception {
		Element sugestoes = ok(call("TimAgendaCorretorSP.obterSugestoes", "<params search='apart'/>")).getChild("sugestoes");
		// The suggestion is the whole description that starts with the typed prefix, whatever its
		// case.
		assertEquals("Apartamento de dois quartos perto do centro", sugestoes.getChildText("sugestao"));
	}

	@Test
	public void luceneIsLoadedOnlyFromTheLibjarsWhileTheHelperIsAnISearchHelper() throws Exception {
		ISearchHelper helper = new SearchHelperFactory().newInstance();
		ClassLoader isolated = helper.getClass().getClassLoader();
		// The helper comes from its own class loader, Lucene is loaded by that same loader, and
		// ISearchHelper is the very class seen outside, so the helper can be used through the
		// interface.
		assertNotSame(ISearchHelper.class.getClassLoader(), isolated);
		assertSame(isolated, isolated.loadClass("org.apache.lucene.codecs.Codec").getClassLoader());
		assertSame(ISearchHelper.class, isolated.loadClass(ISearchHelper.class.getName()));
	}

	@Test
	public void agendaEditedCancelledAndListed() throws Exception {
		// The return date is written as dd/MM/yyyy HH:mm.
		ok(call("TimAgendaCorretorSP.editarAgenda", "{\"FACCODIGO\": 2, \"FACRETORNAR\": \"25/12/2030 14:30\"}"));
		assertEquals("2030-12-25 14:30:00.0", String.valueOf(row("SELECT FACRETORNAR FROM TIMFAC WHERE FACCODIGO = 2").get("FACRETORNAR")));
		// Without FACCODIGO the edit is refused, and the error names the field.
		assertTrue(error(call("TimAgendaCorretorSP.editarAgenda", "{\"FACRETORNAR\": \"25/12/2030 14:30\"}")).contains("FACCODIGO"));
		ok(call("TimAgendaCorretorSP.cancelarAgenda", "{\"FACCODIGO\": 1}"));
		// Cancelling the agenda only clears the return date.
		assertNull(row("SELECT FACRETORNAR FROM TIMFAC WHERE FACCODIGO = 1").get("FACRETORNAR"));
		ok(call("TimAgendaCorretorSP.cancelarAtendimento", "{\"FACCODIGO\": 3}"));
		// Cancelling the attendance sets stage D.
		assertEquals("D", row("SELECT FACESTAGIO FROM TIMFAC WHERE FACCODIGO = 3").get("FACESTAGIO"));

		JsonObject agenda = JsonParser.parseString(ok(call("TimAgendaCorretorSP.buscarAgendaCorretor", "")).getText()).getAsJsonObject();
		assertEquals(2, agenda.getAsJsonArray("facsRecentes").size()); // the given-up FAC 3 is out
		assertEquals(2, agenda.getAsJsonArray("facsDoDia").get(0).getAsJsonObject().get("FACCODIGO").getAsInt()); // returns on 25/12/2030
		assertEquals(1, agenda.getAsJsonArray("facsDoDia").size());
		JsonObject fac1 = agenda.getAsJsonArray("facsAguardandoProposta").get(0).getAsJsonObject(); // visited property 11
		assertEquals(1, fac1.get("FACCODIGO").getAsInt());
		assertEquals(2, fac1.get("qtdFavoritos").getAsInt());
		assertEquals("joao@exemplo.com", fac1.get("PPREMAIL").getAsString());
		assertEquals("(11) 9 8765-4321", fac1.getAsJsonArray("telefone").get(0).getAsString());
	}

	@Test
	public void getCorretorLogadoOfABrokerAndOfAnotherUser() throws Exception {
		Element corretor = ok(call("TimCorretorSP.getCorretorLogado", "")).getChild("corretor");
		assertEquals("1", corretor.getAttributeValue("corCodigo"));
		assertEquals("true", corretor.getAttributeValue("venda"));
		assertEquals("false", corretor.getAttributeValue("locacao"));
		assertEquals("7", corretor.getAttributeValue("imobiliaria"));

		// Once user 0 has no broker, the answer carries codUsu and no corCodigo.
		sql("UPDATE TSIUSU SET CORCODIGO = NULL WHERE CODUSU = 0");
		corretor = ok(call("TimCorretorSP.getCorretorLogado", "")).getChild("corretor");
		assertEquals("0", corretor.getAttributeValue("codUsu"));
		assertNull(corretor.getAttributeValue("corCodigo"));
	}
}
