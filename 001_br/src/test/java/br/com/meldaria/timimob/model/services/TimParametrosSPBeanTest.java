/*
 * Checks the parameters service: getParametros lists the parameters grouped by product, and
 * atualizarParametros writes them to TSIPAR in a single call that is undone as a whole when a
 * value fails. TSIPAR rows are seeded with MERGE, and the saved values are then read back through
 * MGEParameters, the reader the jobs use. MGEParameters needs an open JapeSession, so every read
 * is wrapped in open and close.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.timimob.model.utils.MGEParameters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TimParametrosSPBeanTest extends HostTest {

	/**
	 * Returns the first entry whose chave matches, or null; the callers chain .get onto the
	 * result, so a missing key ends the test with a NullPointerException.
	 */
	private static JsonObject parametro(JsonArray parametros, String chave) {
		for (JsonElement p : parametros)
			if (chave.equals(p.getAsJsonObject().get("chave").getAsString()))
				return p.getAsJsonObject();
		return null;
	}

	@Test
	public void getParametrosListsEachProductWithItsValueOrDefault() throws Exception {
		// MERGE ... KEY (CHAVE) inserts or replaces the row, so the seed works whether the key
		// already exists or not.
		sql("MERGE INTO TSIPAR (CHAVE, TIPO, INTEIRO) KEY (CHAVE) VALUES ('TIMHISTDETLALUG', 'I', 7)",
				"MERGE INTO TSIPAR (CHAVE, TIPO, TEXTO) KEY (CHAVE) VALUES ('mge.chave.libera.mapa.google.gwt', 'T', 'AIza-chave')");

		JsonObject body = JsonParser.parseString(ok(call("TimParametrosSP.getParametros", "{\"groupName\": \"mge.tim\"}")).getText()).getAsJsonObject();

		// Entries come in arrays per product (locacaoVenda, loteamento, terceiros), each with
		// chave, valor, tipo, categoria and produto.
		JsonObject aluguel = parametro(body.getAsJsonArray("locacaoVenda"), "TIMHISTDETLALUG");
		assertEquals("7", aluguel.get("valor").getAsString());
		assertEquals("I", aluguel.get("tipo").getAsString());
		assertEquals("Detalhamentos", aluguel.get("categoria").getAsString());
		JsonObject iptu = parametro(body.getAsJsonArray("locacaoVenda"), "TIMGERAIPTU");
		assertEquals("L", iptu.get("tipo").getAsString());
		assertEquals("N", iptu.get("valor").getAsString()); // its default while not saved
		assertEquals("Loteamento", parametro(body.getAsJsonArray("loteamento"), "TIMCORJURO").get("produto").getAsString());
		assertEquals("AIza-chave", parametro(body.getAsJsonArray("terceiros"), "mge.chave.libera.mapa.google.gwt").get("valor").getAsString());
	}

	@Test
	public void atualizarParametrosSavesEachKeyTheJobsThenRead() throws Exception {
		// The C-type list entry carries its options with an escaped backslash-n; the service
		// stores them split by the platform line separator, as asserted below.
		ok(call("TimParametrosSP.atualizarParametros", "{\"params\": {\"locacaoVenda\": ["
				+ "{\"chave\": \"TIMHISTDETLALUG\", \"tipo\": \"I\", \"descricao\": \"Aluguel\", \"valor\": \"7\"},"
				+ "{\"chave\": \"TIMPERCJUROSLOC\", \"tipo\": \"F\", \"descricao\": \"Juros\", \"valor\": \"1.5\"},"
				+ "{\"chave\": \"TIMGERAIPTU\", \"tipo\": \"L\", \"descricao\": \"IPTU\", \"valor\": \"S\"},"
				+ "{\"chave\": \"TIMNOMEADVOG\", \"tipo\": \"T\", \"descricao\": \"Advogado\", \"valor\": \"Dra. Ana\"},"
				+ "{\"chave\": \"TIMSEMVALOR\", \"tipo\": \"T\", \"descricao\": \"Sem valor\"}],"
				+ "\"loteamento\": [{\"chave\": \"TIMLISTA\", \"tipo\": \"C\", \"descricao\": \"Lista\", \"valor\": \"1\", \"opcoesLista\": \"Um\\\\nDois\"}],"
				+ "\"terceiros\": [{\"chave\": \"mge.chave.libera.mapa.google.gwt\", \"tipo\": \"T\", \"descricao\": \"Google\", \"valor\": \"X\"}]}}"));

		List<Map<String, Object>> rows = rows("SELECT CHAVE, TIPO, INTEIRO, TEXTO FROM TSIPAR WHERE CHAVE IN ('TIMLISTA', 'TIMSEMVALOR', 'mge.chave.libera.mapa.google.gwt')");
		// Of the three keys only TIMLISTA is stored; its value "1" goes to INTEIRO and its options
		// to TEXTO.
		assertEquals(1, rows.size()); // no value, or a key over 15 characters: left alone
		assertEquals(BigDecimal.ONE, rows.get(0).get("INTEIRO"));
		assertEquals("Um" + System.getProperty("line.separator") + "Dois", rows.get(0).get("TEXTO"));

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// A key is read under group mge.tim as the lower-cased chave after the
			// br.com.meldaria.timimob.parametro. prefix; the types map to BigDecimal, Boolean (S
			// gives TRUE) and String.
			assertEquals(new BigDecimal("7"), MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug"));
			// compareTo is used because the stored 1.5 may come back with another scale, which
			// equals would reject.
			assertEquals(0, new BigDecimal("1.5").compareTo(MGEParameters.asBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timpercjurosloc")));
			assertEquals(Boolean.TRUE, MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timgeraiptu"));
			assertEquals("Dra. Ana", MGEParameters.asString("mge.tim", "br.com.meldaria.timimob.parametro.timnomeadvog"));
			// TIMSEMVALOR was sent without a valor, so nothing was stored and the read gives null.
			assertNull(MGEParameters.asString("mge.tim", "br.com.meldaria.timimob.parametro.timsemvalor"));
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Test
	public void atualizarParametrosRollsBackOnAValueOfTheWrongType() throws Exception {
		String message = error(call("TimParametrosSP.atualizarParametros", "{\"params\": {\"locacaoVenda\": ["
				+ "{\"chave\": \"TIMNOMEADVOG\", \"tipo\": \"T\", \"descricao\": \"Advogado\", \"valor\": \"Dra. Ana\"},"
				+ "{\"chave\": \"TIMDIASCARALU\", \"tipo\": \"I\", \"descricao\": \"Carência\", \"valor\": \"cinco\"}]}}"));

		// Either message is accepted as the report of the non-numeric value for the integer key.
		assertTrue(message, message.contains("cinco") || message.contains("Character"));
		// The valid TIMNOMEADVOG, sent before the failing entry, is not stored either: the whole
		// call is rolled back.
		assertEquals(0, rows("SELECT CHAVE FROM TSIPAR WHERE CHAVE IN ('TIMNOMEADVOG', 'TIMDIASCARALU')").size());
	}

	@Test
	public void aDeclaredDefaultIsReadOnAFreshDatabase() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// With no TSIPAR rows for these keys, the defaults declared for both products are
			// returned as FALSE.
			assertEquals(Boolean.FALSE, MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timnottijal"));
			assertEquals(Boolean.FALSE, MGEParameters.asBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timapldefla"));
		} finally {
			JapeSession.close(hnd);
		}
	}
}
