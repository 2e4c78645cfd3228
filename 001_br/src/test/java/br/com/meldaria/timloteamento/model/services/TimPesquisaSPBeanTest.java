/*
 * Checks the TimPesquisaSP suggestion search, which answers with a JSON document inside the XML
 * response. The setup seeds two subdivisions and three lots. One test searches lots by subdivision
 * name with a page limit, and the other looks a lot up by primary key and tries an entity name
 * that does not exist.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

public class TimPesquisaSPBeanTest extends HostTest {

	@Before
	public void lots() throws Exception {
		sql("INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (1, 'Jardim das Flores')",
				"INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (2, 'Bosque')",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE) VALUES (10, 1, 'A', '01')",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE) VALUES (11, 1, 'A', '02')",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE) VALUES (20, 2, 'B', '01')");
	}

	/**
	 * Parses the text of the json child of the response body into a JSON object.
	 */
	private static JsonObject suggestion(String criteria) throws Exception {
		return JsonParser.parseString(ok(call("TimPesquisaSP.getSuggestion", criteria)).getChildText("json")).getAsJsonObject();
	}

	@Test
	public void getSuggestionFindsByTheSubdivisionNamePageByPage() throws Exception {
		// The lowercase query still matches the subdivision name. Lots 10 and 11 both match, so a
		// limit of 1 returns one row and sets hasMore.
		JsonObject result = suggestion("<criteria entityName='TimLote' limit='1'><query>jardim</query></criteria>");

		assertEquals("LTECODIGO", result.get("pkField").getAsString());
		assertEquals("TimLoteamento.LOTNOME", result.get("descriptionField").getAsString());
		JsonArray data = result.getAsJsonArray("data");
		assertEquals(1, data.size());
		assertEquals("Jardim das Flores", data.get(0).getAsJsonObject().get("TimLoteamento.LOTNOME").getAsString());
		assertTrue(result.get("hasMore").getAsBoolean());
	}

	@Test
	public void getSuggestionByPrimaryKeyAndForAnUnknownEntity() throws Exception {
		// Primary key 20 returns the lot of the second subdivision, whatever the query.
		JsonArray data = suggestion("<criteria entityName='TimLote'><pk>20</pk></criteria>").getAsJsonArray("data");
		assertEquals(1, data.size());
		assertEquals("Bosque", data.get(0).getAsJsonObject().get("TimLoteamento.LOTNOME").getAsString());

		// An unknown entity name makes the call fail with a message naming it.
		assertTrue(error(call("TimPesquisaSP.getSuggestion", "<criteria entityName='TimNada'><query>A</query></criteria>")).contains("TimNada"));
	}
}
