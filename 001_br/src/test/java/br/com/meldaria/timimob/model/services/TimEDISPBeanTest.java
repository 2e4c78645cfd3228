/*
 * Tests TimEDISP, which writes an EDI remittance file from layout 10000, each sub-layout running a
 * query and writing fixed-width lines. edi.sql loads the layout and titles before each test, and
 * load also serves the other tests of this package for their SQL files. periodo builds the
 * due-date parameters that the filtered sub-layouts 10200 and 10300 need. The tests read the file
 * from the session under the key given or from the mail queue, and also check the parameter
 * listing and the query check.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The EDI remittance file: the layout's lines over the rows of each sub-layout's query. */
public class TimEDISPBeanTest extends HostTest {

	/** Runs the statements of a SQL file beside this class. */
	public static void load(String resource) throws Exception {
		String text = new String(TimEDISPBeanTest.class.getResourceAsStream(resource).readAllBytes(), StandardCharsets.UTF_8);
		// A statement ends only at a semicolon closing its line; a comment line is blanked rather
		// than removed, and the empty pieces it leaves are filtered out before sql runs the rest.
		sql(Arrays.stream(text.replaceAll("(?m)^--.*$", "").split(";\\s*\n")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new));
	}

	static String periodo(String inicio, String fim) {
		StringBuilder sb = new StringBuilder();
		// A parameter is addressed by sub-layout code and name, so each filtered sub-layout gets
		// its own DATVENCINIC and DATVENCFINAL of type D.
		for (String layout : new String[] { "10200", "10300" })
			sb.append("<param codigo='").append(layout).append("' nome='DATVENCINIC' tipo='D'>").append(inicio).append("</param>")
					.append("<param codigo='").append(layout).append("' nome='DATVENCFINAL' tipo='D'>").append(fim).append("</param>");
		return sb.toString();
	}

	@Before
	public void layout() throws Exception {
		load("edi.sql");
	}

	@Test
	public void gerarArquivoRemessaWritesOneDetailLinePerTitleOfThePeriod() throws Exception {
		ok(call("TimEDISP.gerarArquivoRemessa", "<param layout='10000' chaveSessaoArquivo='edi_teste'><parametros>"
				+ periodo("01/03/2025", "31/03/2025") + "</parametros></param>"));

		SessionFile file = (SessionFile) ServiceContext.getSessionAttributes().remove("edi_teste");
		assertTrue(file.getName(), file.getName().matches("CB\\d{8}\\.REM"));
		// Lines end in CRLF; a header, the two March titles 101 and 102 and a trailer make four.
		String[] lines = file.getString().split("\r\n");
		assertEquals(4, lines.length);
		assertTrue(lines[0], lines[0].matches("0REMESSA   \\d{8}000001"));
		// type, title (10), nosso número (12), due date, value in cents (13), payer (20), record number (6)
		assertEquals("10000000101000000000101100320250000000150000Ana Souza           000002", lines[1]);
		assertEquals("10000000102000000000102150320250000000098055Bruno Lima          000003", lines[2]);
		// The trailer's value 248055 is the sum in cents of 150000 and 98055, and record numbers
		// run from 000001 to 000004, header and trailer included.
		assertEquals("9000002000000000248055000004", lines[3]);
	}

	@Test
	public void gerarArquivoRemessaKeepsTheColonsOfTheQuerysLiterals() throws Exception {
		// The header query now returns a literal containing a colon, and the header must print
		// Rem:01 unchanged instead of treating the colon as a parameter.
		sql("UPDATE TSIFRM SET COMSELECT = 'SELECT ''Rem:01'' AS SEP FROM DUAL' WHERE CODIGO = 10100",
				"UPDATE TSIIRM SET CAMPO = 'SEP' WHERE CODIGO = 10100 AND SEQUENCIA = 2");
		ok(call("TimEDISP.gerarArquivoRemessa", "<param layout='10000' chaveSessaoArquivo='edi_literal'><parametros>"
				+ periodo("01/03/2025", "31/03/2025") + "</parametros></param>"));

		String[] lines = ((SessionFile) ServiceContext.getSessionAttributes().remove("edi_literal")).getString().split("\r\n");
		assertTrue(lines[0], lines[0].matches("0Rem:01    \\d{8}000001"));
	}

	@Test
	public void gerarArquivoRemessaNumbersOnlyTheRecordsTheFilterLineKeeps() throws Exception {
		// Sequence -1 of a sub-layout holds its filter; with VLRDESDOB > 1000, title 102 is
		// dropped and April's title 103 takes record 000003, so numbering counts only the lines
		// kept.
		sql("UPDATE TSIIRM SET CAMPO = 'VLRDESDOB > 1000' WHERE CODIGO = 10200 AND SEQUENCIA = -1"); // title 102 (980,55) dropped
		ok(call("TimEDISP.gerarArquivoRemessa", "<param layout='10000' chaveSessaoArquivo='edi_filtro'><parametros>"
				+ periodo("01/03/2025", "30/04/2025") + "</parametros></param>"));

		String[] lines = ((SessionFile) ServiceContext.getSessionAttributes().remove("edi_filtro")).getString().split("\r\n");
		assertEquals(4, lines.length);
		assertTrue(lines[1], lines[1].startsWith("10000000101") && lines[1].endsWith("000002"));
		assertTrue(lines[2], lines[2].startsWith("10000000103") && lines[2].endsWith("000003"));
		assertTrue(lines[3], lines[3].endsWith("000004"));
	}

	@Test
	public void gerarArquivoRemessaByEmailQueuesTheFileForEachAddress() throws Exception {
		// Without a session key but with two addresses separated by "; ", the file is queued once
		// per address.
		Element body = ok(call("TimEDISP.gerarArquivoRemessa", "<param layout='10000' strEmails='cobranca@banco.com.br; arquivo@imob.com.br'>"
				+ "<parametros>" + periodo("01/03/2025", "30/04/2025") + "</parametros></param>"));

		assertEquals("Arquivo gerado e enviado por E-mail.", body.getAttributeValue("mensagem"));
		List<Map<String, Object>> queue = rows("SELECT F.EMAIL, F.STATUS, A.ANEXO FROM TMDFMG F JOIN TMDAXM A ON A.NUANEXO = F.NUANEXO ORDER BY F.CODFILA");
		assertEquals(2, queue.size());
		assertEquals("arquivo@imob.com.br", queue.get(1).get("EMAIL"));
		String file = new String((byte[]) queue.get(0).get("ANEXO"), StandardCharsets.UTF_8);
		assertEquals(5, file.split("\r\n").length); // header, titles 101 to 103, trailer
	}

	@Test
	public void gerarArquivoRemessaRefusesAPeriodWithoutTitlesOrAnInactiveLayout() throws Exception {
		// March 2024 has no titles, so the detail sub-layout finds nothing, the call is refused
		// and nothing is put in the session.
		String message = error(call("TimEDISP.gerarArquivoRemessa", "<param layout='10000' chaveSessaoArquivo='edi_vazio'><parametros>"
				+ periodo("01/03/2024", "31/03/2024") + "</parametros></param>"));
		assertTrue(message, message.contains("\"10200 - Detalhe\" não encontrou informações"));
		assertEquals(null, ServiceContext.getSessionAttributes().get("edi_vazio"));

		// An inactive layout is refused even for a period that has titles.
		sql("UPDATE TSIFRM SET ATIVO = 'N' WHERE CODIGO = 10000");
		message = error(call("TimEDISP.gerarArquivoRemessa", "<param layout='10000' chaveSessaoArquivo='edi_vazio'><parametros>"
				+ periodo("01/03/2025", "31/03/2025") + "</parametros></param>"));
		assertTrue(message, message.contains("não está ATIVO"));
	}

	@Test
	public void getParametrosVariaveisListsTheNamedParametersOfEachFilter() throws Exception {
		// For each filtered sub-layout, the reply lists the bracketed parameter names of its query
		// with their types.
		Element parametros = ok(call("TimEDISP.getParametrosVariaveis", "<param layout='10000'/>")).getChild("parametros");

		List<?> layouts = parametros.getChildren("layout");
		assertEquals(2, layouts.size()); // the header has no filter
		Element detalhe = (Element) layouts.get(0);
		// The description shows code 10200 formatted as 1.02.00.
		assertEquals("1.02.00 - Detalhe", detalhe.getAttributeValue("descricao"));
		List<?> params = detalhe.getChildren("param");
		assertEquals(2, params.size());
		assertEquals("DATVENCINIC", ((Element) params.get(0)).getAttributeValue("nome"));
		assertEquals("D", ((Element) params.get(0)).getAttributeValue("tipo"));
		assertEquals("DATVENCFINAL", ((Element) params.get(1)).getAttributeValue("nome"));
	}

	@Test
	public void resolverConsultaRunsTheQueryWithItsParametersEmpty() throws Exception {
		// The query runs with [DATVENCINIC] left empty and the call answers OK; &gt; is the XML
		// escape for >.
		assertEquals("OK", ok(call("TimEDISP.resolverConsulta", "<consulta>SELECT NUFIN FROM TGFFIN WHERE DTVENC &gt;= [DATVENCINIC]</consulta>")).getText());

		// A query naming a column that TGFFIN does not have is refused with a message naming that
		// column.
		String message = error(call("TimEDISP.resolverConsulta", "<consulta>SELECT NUFIN, VALOR FROM TGFFIN</consulta>"));
		assertTrue(message, message.contains("VALOR"));
	}
}
