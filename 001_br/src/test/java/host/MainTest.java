/*
 * Runs the launcher Main's verbs (init, query, crud, job, form, services) the way a command-line
 * user would. Each verb's printed output is captured as UTF-8 text, and for crud it is parsed back
 * into a JDOM element whose status and statusMessage are checked. Tests seed rows with sql and
 * read the tables with rows, so they check both what a verb prints and what it stores.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.timimob.HostTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/** The launcher's verbs as a user runs them: init with a data file, query, a screen's save, a screen's filter, the scheduler, calls read from input. */
public class MainTest extends HostTest {

	/**
	 * The stream autoflushes and is encoded and decoded as UTF-8, so accented messages such as "é
	 * maior" compare intact.
	 */
	private static String run(Verb verb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		verb.run(new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	/**
	 * Lets lambdas that throw checked exceptions be passed to run.
	 */
	private interface Verb {
		void run(PrintStream out) throws Exception;
	}

	@Test
	public void initLoadsTheUsersDataFileAndQueryShowsIt() throws Exception {
		// A named in-memory H2 database in Oracle mode. DB_CLOSE_DELAY=-1 keeps it alive between
		// connections, so the tables init creates are still there for query.
		System.setProperty(DataSourceDescriptor.URL_PROPERTY, "jdbc:h2:mem:initdata;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		File data = File.createTempFile("dados", ".sql");
		Files.write(data.toPath(), "INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (7, 'Bosque');".getBytes("UTF-8"));

		assertEquals("ok", run(out -> Main.init(data, out)).trim());
		String rows = run(out -> Main.query("SELECT LOTCODIGO, LOTNOME FROM TIMLOT", out));

		// Query prints each row as values joined by " | ", followed by a count line.
		assertTrue(rows, rows.contains("7 | Bosque") && rows.contains("(1 linha(s))"));
		// Failures are printed with an "erro:" prefix rather than thrown.
		assertTrue(run(out -> Main.init(data, out)).startsWith("erro:")); // the tables are already there
	}

	@Test
	public void aSaveTheListenerRefusesLeavesTheTableAsItWas() throws Exception {
		sql("INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (1, 'Jardim')");
		Element saved = crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>5</LTPPROPRIETARIO><LTPPERCENTUAL>60</LTPPERCENTUAL></record>");
		assertEquals("1", saved.getAttributeValue("status"));

		// 60 already held plus 50 gives 110, over 100, so the listener refuses with status 0.
		Element refused = crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>6</LTPPROPRIETARIO><LTPPERCENTUAL>50</LTPPERCENTUAL></record>");
		assertEquals("0", refused.getAttributeValue("status"));
		assertTrue(refused.getChildText("statusMessage"), refused.getChildText("statusMessage").contains("(110%) é maior do que 100%"));

		// Dropping owner 5 to 0 is refused as well.
		refused = crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>5</LTPPROPRIETARIO><LTPPERCENTUAL>0</LTPPERCENTUAL></record>");
		assertEquals("0", refused.getAttributeValue("status"));
		assertEquals(1, rows("SELECT * FROM TIMLTP").size());
		// Expects exactly one row still at 60, so neither refused save changed the table.
		assertEquals(0, rows("SELECT * FROM TIMLTP WHERE LTPPERCENTUAL = 60").size() - 1);

		assertEquals("1", crud("remove", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>5</LTPPROPRIETARIO></record>").getAttributeValue("status"));
		assertEquals(0, rows("SELECT * FROM TIMLTP").size());
	}

	@Test
	public void jobOfAnUnknownNameSaysSo() throws Exception {
		// An unknown job returns 1, and the message names the class it looked for, the job name
		// plus "Bean".
		assertTrue(run(out -> assertEquals(1, Main.job("TimNaoExisteJob", out))).contains("TimNaoExisteJobBean"));
	}

	@Test
	public void aRecordCarriesTheScreensPropertiesIntoTheTransaction() throws Exception {
		sql("INSERT INTO TGFFIN (NUFIN, RECDESP, TIMORIGEM) VALUES (301, 1, 'AL')");

		// The attribute on the record reaches the listener as a screen property. With it, removing
		// an Aluguel (AL) installment is refused; without it, the same remove succeeds.
		Element refused = crud("remove", "Financeiro", "<record mov.financeiro.edicao='true'><NUFIN>301</NUFIN></record>");
		assertTrue(refused.getChildText("statusMessage"), refused.getChildText("statusMessage").contains("excluir parcela do tipo Aluguel manualmente"));
		assertEquals(1, rows("SELECT NUFIN FROM TGFFIN").size());
		assertEquals("1", crud("remove", "Financeiro", "<record><NUFIN>301</NUFIN></record>").getAttributeValue("status"));
		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN").size());
	}

	@Test
	public void aSaveShowsTheClientEventsTheScreenGets() throws Exception {
		Element saved = crud("save", "TimAtendimentoCliente", "<record><SACORIGEM>IM</SACORIGEM><SACTIPO>I</SACTIPO><SACOCORRENCIA>Vazamento</SACOCORRENCIA></record>");

		// The statusMessage is the failure text, so an unexpected refusal shows its reason.
		assertEquals(saved.getChildText("statusMessage"), "TimAtendimentoCliente.gerarAcompanhamento", saved.getChild("clientEvent").getAttributeValue("name"));
	}

	@Test
	public void formWithAFilterShowsTheRecordsAfterTheScreensListenerTranslatedItsMacros() throws Exception {
		sql("INSERT INTO TIMSAC (SACCODIGO, SACORIGEM, SACOCORRENCIA, SACPROMETIDO) VALUES (1, 'IM', 'Vazamento', DATE '2025-03-10')",
				"INSERT INTO TIMSAC (SACCODIGO, SACORIGEM, SACOCORRENCIA, SACPROMETIDO) VALUES (2, 'IM', 'Barulho', DATE '2025-04-10')");

		// Only the TIMSAC row promised in month 3 should pass once the listener has translated the
		// TimMonth macro.
		String shown = run(out -> Main.form("TimConsultaSac", "TimMonth(this.SACPROMETIDO) = 3", out));

		assertTrue(shown, shown.contains("1 | IM") && !shown.contains("2 | IM") && shown.contains("(1 linha(s))"));
	}

	@Test
	public void serviceGoesOnWithTheCallsReadFromStandardInput() throws Exception {
		File tasks = File.createTempFile("tasks", ".xml");
		Files.write(tasks.toPath(), "<serviceRequest><requestBody/></serviceRequest>".getBytes("UTF-8"));
		// Standard input supplies one more call after the one given in the arguments.
		java.io.BufferedReader in = new java.io.BufferedReader(new StringReader("TimGeraBoletosLoteamSP.getTasks " + tasks + "\n"));

		// The trailing "-" makes services go on reading calls from in. The arguments' call and the
		// line read from in each produce one "<tasks" output.
		String shown = run(out -> Main.services(new String[] { "service", "TimGeraBoletosLoteamSP.getTasks", tasks.toString(), "-" }, in, out));

		// split with limit -1 keeps trailing pieces, so pieces minus one counts every occurrence.
		assertEquals(shown, 2, shown.split("<tasks", -1).length - 1);
	}

	/**
	 * Parses the record text into an element, runs crud, and parses its printed reply.
	 */
	private static Element crud(String action, String entity, String record) throws Exception {
		String out = run(o -> Main.crud(action, entity, new SAXBuilder().build(new StringReader(record)).getRootElement(), o));
		return new SAXBuilder().build(new StringReader(out)).getRootElement();
	}
}
