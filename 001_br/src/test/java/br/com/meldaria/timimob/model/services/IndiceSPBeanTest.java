/*
 * Tests the index service on two currencies: an index-type currency 1 with monthly rates from
 * January to April 2024, and a currency 2 of type M. indiceAcumulado compounds the monthly rates
 * between two dates. importaIndices reads an uploaded text file from the session, parses dates and
 * Brazilian-format numbers and flags months that already exist. persisteIndices inserts the new
 * months and overwrites existing ones only when asked. The upload helper must store the file in
 * the session before importaIndices is called with the same key.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.ws.ServiceContext;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class IndiceSPBeanTest extends HostTest {

	@Before
	public void indices() throws Exception {
		sql("INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA, TIPMOEDA) VALUES (1, 'IGP-M', 'I')",
				"INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA, TIPMOEDA) VALUES (2, 'Dólar', 'M')",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (1, DATE '2024-01-01', 0.5)",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (1, DATE '2024-02-01', 1.0)",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (1, DATE '2024-03-01', -0.2)",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (1, DATE '2024-04-01', 0.3)",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (2, DATE '2024-02-01', 5.1)");
	}

	/** What the upload leaves in the session: the file under its key. */
	private static void upload(String key, String content) throws Exception {
		// Builds a commons-fileupload item named indices.txt. The try-with-resources closes the
		// stream so the content is complete before the item is put into the session under the key
		// that importaIndices receives as chave.
		FileItem item = new DiskFileItemFactory().createItem("arquivo", "text/plain", false, "indices.txt");
		try (OutputStream os = item.getOutputStream()) {
			os.write(content.getBytes(StandardCharsets.UTF_8));
		}
		ServiceContext.getSessionAttributes().put(key, item);
	}

	@Test
	public void indiceAcumuladoCompoundsTheMonthsBeforeTheEndDate() throws Exception {
		// Dates are dd/MM/yyyy. The end date's month (April, 0.3) is left out, so three months
		// count.
		Element body = ok(call("IndiceSP.indiceAcumulado", "<params><dtbase>01/01/2024</dtbase><dtfinal>01/04/2024</dtfinal><codmoeda>1</codmoeda></params>"));

		// January to March: 1.005 x 1.010 x 0.998 - 1 = 1.30%
		assertEquals("3", body.getAttributeValue("qtdmeses"));
		// 1.005 x 1.010 = 1.01505, times 0.998 = 1.0130199, shown with a decimal comma and two
		// places.
		assertEquals("1,30", body.getChildText("totalindice"));
		// Without dtfinal the call fails and the error names the missing field.
		assertTrue(error(call("IndiceSP.indiceAcumulado", "<params><dtbase>01/01/2024</dtbase><codmoeda>1</codmoeda></params>")).contains("dtfinal"));
	}

	@Test
	public void importaIndicesReadsTheFileAndMarksTheMonthsAlreadyThere() throws Exception {
		// Three lines in two date layouts, yyyy/MM/dd and dd/MM/yyyy, with Brazilian numbers (dot
		// for thousands, comma for decimals). April already exists, which sets duplicados.
		upload("IMP1", "2024/04/01;0,45\n2024/05/01;1.000,1234\n01/06/2024;0,7\n");

		Element indices = ok(call("IndiceSP.importaIndices", "<params><chave>IMP1</chave><CODMOEDA>1</CODMOEDA><tipodelimitador>rbPontoVirgula</tipodelimitador></params>"))
				.getChild("indices");

		List<Element> list = indices.getChildren("indice");
		assertEquals("true", indices.getAttributeValue("duplicados"));
		assertEquals(3, list.size());
		assertEquals("true", list.get(0).getAttributeValue("exists"));
		assertEquals("01/04/2024", list.get(0).getChildText("DTMOV"));
		// "1.000,1234" is read as 1000.1234.
		assertEquals("1000.1234", list.get(1).getChildText("COTACAO"));
		assertEquals("false", list.get(1).getAttributeValue("exists"));
		assertEquals("01/06/2024", list.get(2).getChildText("DTMOV"));
	}

	@Test
	public void importaIndicesReadsACommaDelimitedFile() throws Exception {
		// The value itself contains the comma delimiter; the expected 0.4500 shows the line is
		// split at the first comma only, with "0,45" kept whole.
		upload("IMP4", "2024/05/01,0,45\n");
		Element indices = ok(call("IndiceSP.importaIndices", "<params><chave>IMP4</chave><CODMOEDA>1</CODMOEDA><tipodelimitador>rbVirgula</tipodelimitador></params>"))
				.getChild("indices");
		assertEquals("0.4500", indices.getChild("indice").getChildText("COTACAO"));
	}

	@Test
	public void importaIndicesRefusesWhatItCannotRead() throws Exception {
		upload("IMP2", "2024/04/01;0,45\n");
		// Currency 2 is not of index type, so the import is refused.
		assertTrue(error(call("IndiceSP.importaIndices", "<params><chave>IMP2</chave><CODMOEDA>2</CODMOEDA><tipodelimitador>rbPontoVirgula</tipodelimitador></params>"))
				.contains("moéda do tipo Indice"));
		upload("IMP3", "abril;0,45\n");
		assertTrue(error(call("IndiceSP.importaIndices", "<params><chave>IMP3</chave><CODMOEDA>1</CODMOEDA><tipodelimitador>rbPontoVirgula</tipodelimitador></params>"))
				.contains("Data em formato incorreto"));
		// A key with no uploaded file in the session is refused.
		assertTrue(error(call("IndiceSP.importaIndices", "<params><chave>NENHUM</chave><CODMOEDA>1</CODMOEDA></params>")).contains("Arquivo não foi encontrado"));
	}

	@Test
	public void persisteIndicesInsertsTheNewAndUpdatesTheExistingOnlyWhenAsked() throws Exception {
		// April already exists in TSICOT; May is new.
		String indices = "<indice exists='true'><DTMOV>01/04/2024</DTMOV><COTACAO>0.45</COTACAO><CODMOEDA>1</CODMOEDA><INDICEDESC>0.1</INDICEDESC></indice>"
				+ "<indice exists='false'><DTMOV>01/05/2024</DTMOV><COTACAO>1.2</COTACAO><CODMOEDA>1</CODMOEDA><INDICE2>0.9</INDICE2></indice>";

		// With salvarduplicados false the existing April keeps its 0.3 and only May is inserted,
		// with its INDICE2.
		ok(call("IndiceSP.persisteIndices", "<params><indices salvarduplicados='false'>" + indices + "</indices></params>"));
		List<Map<String, Object>> rows = rows("SELECT COTACAO, INDICE2, INDICEDESC FROM TSICOT WHERE CODMOEDA = 1 AND DTMOV >= DATE '2024-04-01' ORDER BY DTMOV");
		assertEquals(2, rows.size());
		// compareTo rather than equals, because BigDecimal equals also compares scale.
		assertEquals(0, new BigDecimal("0.3").compareTo((BigDecimal) rows.get(0).get("COTACAO")));
		assertEquals(0, new BigDecimal("0.9").compareTo((BigDecimal) rows.get(1).get("INDICE2")));

		// The replace turns every exists flag to 'true', and with salvarduplicados true April is
		// overwritten with 0.45 and INDICEDESC 0.1.
		ok(call("IndiceSP.persisteIndices", "<params><indices salvarduplicados='true'>" + indices.replace("'false'", "'true'") + "</indices></params>"));
		rows = rows("SELECT COTACAO, INDICE2, INDICEDESC FROM TSICOT WHERE CODMOEDA = 1 AND DTMOV >= DATE '2024-04-01' ORDER BY DTMOV");
		assertEquals(0, new BigDecimal("0.45").compareTo((BigDecimal) rows.get(0).get("COTACAO")));
		assertEquals(0, new BigDecimal("0.1").compareTo((BigDecimal) rows.get(0).get("INDICEDESC")));
	}
}
