/*
 * Generates bank slip files for subdivision 1 through TimGeraBoletosLoteamSP for the regular
 * installments of the next two months. The generation runs as a background task: the test waits
 * for it, takes the newest task from getTasks, and fetches its zip through the key baixarArquivo
 * puts in the session. The first zip entry is read as ISO-8859-1 text, one slip a line, and each
 * printed title is checked for its slip data.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Element;
import org.junit.Test;

/** The bank slip files of the lots (TimGeraBoletosLoteamSP): a generation task in the background and the file it wrote. */
public class TimGeraBoletosLoteamSPBeanTest extends ParcelasLoteTest {

	/**
	 * Due dates from day 10 of next month to day 10 of the month after, FI installments only, with
	 * juridico and atraso 'N'.
	 */
	private static final String PERIODO = "dtInicio='" + date(M10.plusMonths(1)) + "' dtFinal='" + date(M10.plusMonths(2)) + "' juridico='N' atraso='N' tipoParcela='FI'";

	@Test
	public void generationWritesTheSlipsOfTheSubdivisionInTheBackground() throws Exception {
		// The survey lists subdivision 1 with its project identification.
		Element loteamento = ok("TimGeraBoletosLoteamSP.buscarLoteamentos", "<params " + PERIODO + "/>").getChild("rows").getChild("row");
		assertEquals("1", loteamento.getAttributeValue("LOTCODIGO"));
		assertEquals("Jardim das Flores", loteamento.getAttributeValue("Projeto_IDENTIFICACAO"));

		ok("TimGeraBoletosLoteamSP.gerarArquivos", "<params " + PERIODO + "><lote LOTCODIGO='1'/></params>");
		awaitBackground();

		List<?> tasks = ok("TimGeraBoletosLoteamSP.getTasks", "").getChild("tasks").getChildren("task");
		// The newest task is the last in the list.
		Element task = (Element) tasks.get(tasks.size() - 1);
		assertEquals("Concluído", task.getAttributeValue("status"));
		String chave = ok("TimGeraBoletosLoteamSP.baixarArquivo", "<params task='" + task.getAttributeValue("id") + "'/>").getAttributeValue("chave");

		SessionFile zip = (SessionFile) ServiceContext.getSessionAttributes().get(chave);
		// The session holds the file's bytes under the key, so the zip is read in memory.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getData()))) {
			ZipEntry entry = in.getNextEntry();
			assertHas(entry.getName(), "PP-Carne-1-JDF-");
			// The split also drops trailing spaces before each newline, so each slip gives one
			// line.
			String[] linhas = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).trim().split("\\s*\n");
			assertEquals(6, linhas.length); // contracts 100, 200 and 300, two months each
			assertHas(linhas[0], "Ana Compradora");
		}
		// each slip printed: its nosso número, digitable line and date of printing
		assertEquals(6, rows("SELECT NUFIN FROM TGFFIN WHERE NOSSONUM IS NOT NULL AND LINHADIGITAVEL IS NOT NULL AND TIMDTIMPBOL IS NOT NULL").size());
		// No TIMLBL rows of type 'ER' were written.
		assertEquals(0, rows("SELECT LBLCODIGO FROM TIMLBL WHERE LBLTIPO = 'ER'").size());

		// Stopping the finished task removes it from the list.
		ok("TimGeraBoletosLoteamSP.stopTask", "<params task='" + task.getAttributeValue("id") + "'/>");
		assertEquals(tasks.size() - 1, ok("TimGeraBoletosLoteamSP.getTasks", "").getChild("tasks").getChildren("task").size());
	}

	@Test
	public void generationAsksForASubdivision() throws Exception {
		// Without any lote element the generation fails and writes no TIMLBL rows.
		assertHas(error("TimGeraBoletosLoteamSP.gerarArquivos", "<params " + PERIODO + "/>"), "no mínimo um lote");
		assertEquals(0, rows("SELECT LBLCODIGO FROM TIMLBL").size());
	}
}
