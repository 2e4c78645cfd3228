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

/** The launcher's verbs as a user runs them: init with a data file, query, a screen's save, the scheduler. */
public class MainTest extends HostTest {

	private static String run(Verb verb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		verb.run(new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	private interface Verb {
		void run(PrintStream out) throws Exception;
	}

	@Test
	public void initLoadsTheUsersDataFileAndQueryShowsIt() throws Exception {
		System.setProperty(DataSourceDescriptor.URL_PROPERTY, "jdbc:h2:mem:initdata;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		File data = File.createTempFile("dados", ".sql");
		Files.write(data.toPath(), "INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (7, 'Bosque');".getBytes("UTF-8"));

		assertEquals("ok", run(out -> Main.init(data, out)).trim());
		String rows = run(out -> Main.query("SELECT LOTCODIGO, LOTNOME FROM TIMLOT", out));

		assertTrue(rows, rows.contains("7 | Bosque") && rows.contains("(1 linha(s))"));
		assertTrue(run(out -> Main.init(data, out)).startsWith("erro:")); // the tables are already there
	}

	@Test
	public void aSaveTheListenerRefusesLeavesTheTableAsItWas() throws Exception {
		sql("INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (1, 'Jardim')");
		Element saved = crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>5</LTPPROPRIETARIO><LTPPERCENTUAL>60</LTPPERCENTUAL></record>");
		assertEquals("1", saved.getAttributeValue("status"));

		Element refused = crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>6</LTPPROPRIETARIO><LTPPERCENTUAL>50</LTPPERCENTUAL></record>");
		assertEquals("0", refused.getAttributeValue("status"));
		assertTrue(refused.getChildText("statusMessage"), refused.getChildText("statusMessage").contains("(110%) é maior do que 100%"));

		refused = crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>5</LTPPROPRIETARIO><LTPPERCENTUAL>0</LTPPERCENTUAL></record>");
		assertEquals("0", refused.getAttributeValue("status"));
		assertEquals(1, rows("SELECT * FROM TIMLTP").size());
		assertEquals(0, rows("SELECT * FROM TIMLTP WHERE LTPPERCENTUAL = 60").size() - 1);

		assertEquals("1", crud("remove", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>5</LTPPROPRIETARIO></record>").getAttributeValue("status"));
		assertEquals(0, rows("SELECT * FROM TIMLTP").size());
	}

	@Test
	public void jobOfAnUnknownNameSaysSo() throws Exception {
		assertTrue(run(out -> assertEquals(1, Main.job("TimNaoExisteJob", out))).contains("TimNaoExisteJobBean"));
	}

	private static Element crud(String action, String entity, String record) throws Exception {
		String out = run(o -> Main.crud(action, entity, new SAXBuilder().build(new StringReader(record)).getRootElement(), o));
		return new SAXBuilder().build(new StringReader(out)).getRootElement();
	}
}
