package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;

/** The lot installments of parcelas_lote.sql (contracts 100, 200 and 300, dated from this month) and the calls on them. */
public abstract class ParcelasLoteTest extends HostTest {

	/** Day 10 of this month: the installments fall due on day 10 of each month. */
	static final LocalDate M10 = LocalDate.now().withDayOfMonth(10);

	@Before
	public void installments() throws Exception {
		// Each test reloads parcelas_lote.sql, so dates are relative to the current month and
		// codes restart.
		sql("RUNSCRIPT FROM 'classpath:/br/com/meldaria/timloteamento/model/services/parcelas_lote.sql'");
	}

	static String date(LocalDate date) {
		// The date format the screens and services read, for example 15/03/2027.
		return date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	static String today(int plusDays) {
		return date(LocalDate.now().plusDays(plusDays));
	}

	static Element crudCall(String action, String entity, String record) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Wraps the fields in <record>, runs the screen's action and parses the response it
		// printed.
		Main.crud(action, entity, new SAXBuilder().build(new StringReader("<record>" + record + "</record>")).getRootElement(),
				new PrintStream(out, true, "UTF-8"));
		return new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement();
	}

	/** A record saved through its screen (the entity's listeners fire); fails unless it was saved. */
	static Element save(String entity, String record) throws Exception {
		Element response = crudCall("save", entity, record);
		// The status message is used as the failure text, so a refusal shows its reason.
		assertEquals(response.getChildText("statusMessage"), "1", response.getAttributeValue("status"));
		return response.getChild("record");
	}

	/** The message of a screen's save or remove that the entity's listeners refused. */
	static String refused(String action, String entity, String record) throws Exception {
		Element response = crudCall(action, entity, record);
		assertEquals("0", response.getAttributeValue("status"));
		return response.getChildText("statusMessage");
	}

	static Element ok(String service, String params) throws Exception {
		return ok(call(service, params));
	}

	static String error(String service, String params) throws Exception {
		return error(call(service, params));
	}

	static void assertHas(String text, String part) {
		assertTrue(text, text != null && text.contains(part));
	}

	static BigDecimal number(String select) throws Exception {
		// First column of the first row. NULL stays null, and going through toString accepts any
		// numeric type.
		Object value = rows(select).get(0).values().iterator().next();
		return value == null ? null : new BigDecimal(value.toString());
	}

	static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, so "6000" matches 6000.00.
		assertTrue(expected + " = " + actual, actual != null && new BigDecimal(expected).compareTo(actual) == 0);
	}

	static void assertNear(BigDecimal expected, BigDecimal actual, String tolerance) {
		// The tolerance is inclusive: a difference of exactly 0.01 passes with "0.01".
		assertTrue(expected + " ~ " + actual, expected.subtract(actual).abs().compareTo(new BigDecimal(tolerance)) <= 0);
	}

	/** Waits for the work a service left running in the background, as the launcher does before it ends. */
	static void awaitBackground() throws InterruptedException {
		// Joins every non-daemon thread of the "main" group except the current one, so a thread
		// that never ends blocks the test.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && !t.isDaemon() && t.getThreadGroup() != null && "main".equals(t.getThreadGroup().getName()))
				t.join();
	}
}
