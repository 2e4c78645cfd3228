package br.com.meldaria.timimob.model.aluguel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The rentals the tests work on (locacao.sql and the screens' saves): contract 1 for property 100, guaranteed, with a
 * guarantor, 10% administration fee and a 50% intermediation fee in two installments, and contract 2 for property 101
 * with a savings deposit and a fixed fee of 150; each with tenant 10 and a negotiation starting on the 15th of next
 * month (12 months of 2000 due on the 15th, and 6 months of 1500).
 */
public abstract class Locacoes extends HostTest {
	public static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	/**
	 * The 15th of next month, fixed when the class loads; every month has a 15th, so
	 * withDayOfMonth never fails.
	 */
	public static final LocalDate INICIO = LocalDate.now().plusMonths(1).withDayOfMonth(15);

	public static String dmy(LocalDate d) {
		return d.format(DMY);
	}

	/** Loads locacao.sql and saves the two contracts, their tenants, guarantees and negotiations as their screens do. */
	public static void contratos() throws Exception {
		// The resource is looked up beside this class in its package.
		String text = new String(Locacoes.class.getResourceAsStream("locacao.sql").readAllBytes(), StandardCharsets.UTF_8);
		// Whole-line "--" comments are dropped, and statements split where ";" ends a line; blank
		// pieces are skipped.
		sql(Arrays.stream(text.replaceAll("(?m)^--.*$", "").split(";\\s*\n")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new));
		// Each contract is saved before its tenant, guarantee and negotiation, which refer to it.
		saved("TimLocacao", "<LOCCODIGO>1</LOCCODIGO><LOCIMOVEL>100</LOCIMOVEL><LOCCONTRATOADM>50</LOCCONTRATOADM><LOCIMOBILIARIA>1</LOCIMOBILIARIA>"
				+ "<LOCCONTACORRENTE>1</LOCCONTACORRENTE><LOCGARANTIA>FI</LOCGARANTIA><LOCGARANTIDO>S</LOCGARANTIDO><LOCQTDEGARANTIDA>S</LOCQTDEGARANTIDA>"
				+ "<LOCDIAS>10</LOCDIAS><LOCTIPOTXADM>PC</LOCTIPOTXADM><LOCPERCENTUALADM>10</LOCPERCENTUALADM><LOCPARCINIADM>1</LOCPARCINIADM>"
				+ "<LOCPRIMEIRO>S</LOCPRIMEIRO><LOCPAPRIPARC>1</LOCPAPRIPARC><LOCPAQTDPARC>2</LOCPAQTDPARC><LOCPAPERCENTUAL>50</LOCPAPERCENTUAL>"
				+ "<LOCREAJUSTE>AN</LOCREAJUSTE>");
		saved("TimLocatario", "<LCLLOCACAO>1</LCLLOCACAO><LCLLOCATARIO>10</LCLLOCATARIO><LCLBOLETO>S</LCLBOLETO>");
		// A guarantor in stage 0 is saved without an exoneration date.
		saved("TimLocacaoFiador", "<LCFLOCACAO>1</LCFLOCACAO><LCFFIADOR>11</LCFFIADOR><LCFESTAGIO>0</LCFESTAGIO>");
		saved("TimNegociacao", "<LCRCONTRATO>1</LCRCONTRATO><LCRDATAINICIO>" + dmy(INICIO) + "</LCRDATAINICIO><LCRPRAZOLOCACAO>12</LCRPRAZOLOCACAO>"
				+ "<LCRDIAVENC>15</LCRDIAVENC><LCRVALORALUGUEL>2000</LCRVALORALUGUEL>");
		saved("TimLocacao", "<LOCCODIGO>2</LOCCODIGO><LOCIMOVEL>101</LOCIMOVEL><LOCCONTRATOADM>51</LOCCONTRATOADM><LOCIMOBILIARIA>1</LOCIMOBILIARIA>"
				+ "<LOCCONTACORRENTE>1</LOCCONTACORRENTE><LOCGARANTIA>PO</LOCGARANTIA><LOCDIAS>5</LOCDIAS><LOCTIPOTXADM>FX</LOCTIPOTXADM>"
				+ "<LOCTXADMVLR>150</LOCTXADMVLR><LOCPARCINIADM>1</LOCPARCINIADM><LOCREAJUSTE>AN</LOCREAJUSTE>");
		saved("TimLocatario", "<LCLLOCACAO>2</LCLLOCACAO><LCLLOCATARIO>10</LCLLOCATARIO><LCLBOLETO>S</LCLBOLETO>");
		saved("TimLocacaoGarantiaCaucao", "<LGCLOCACAO>2</LGCLOCACAO><LGCCODIGO>1</LGCCODIGO>");
		saved("TimNegociacao", "<LCRCONTRATO>2</LCRCONTRATO><LCRDATAINICIO>" + dmy(INICIO) + "</LCRDATAINICIO><LCRPRAZOLOCACAO>6</LCRPRAZOLOCACAO>"
				+ "<LCRDIAVENC>15</LCRDIAVENC><LCRVALORALUGUEL>1500</LCRVALORALUGUEL>");
	}

	/** Generates the rents of the negotiation of a contract. */
	public static void gerar(int contrato) throws Exception {
		// Counter 1 is the contract's first negotiation.
		ok(call("AluguelSP.gerarAlugueisNegociacao", "<params contratoLocacao='" + contrato + "' contador='1'/>"));
	}

	/** The output of a launcher verb (crud save|remove, form) as an element. */
	public static Element launcher(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		// "form" takes only the entity; crud takes the action, the entity and the record's fields.
		if ("form".equals(args[0]))
			Main.form(args[1], ps);
		else
			Main.crud(args[1], args[2], new SAXBuilder().build(new StringReader("<record>" + args[3] + "</record>")).getRootElement(), ps);
		return new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement();
	}

	public static Element saved(String entity, String fields) throws Exception {
		Element response = launcher("crud", "save", entity, fields);
		assertEquals(response.getChildText("statusMessage"), "1", response.getAttributeValue("status"));
		return response.getChild("record");
	}

	public static void refused(String action, String entity, String fields, String part) throws Exception {
		Element response = launcher("crud", action, entity, fields);
		assertEquals("0", response.getAttributeValue("status"));
		assertTrue(response.getChildText("statusMessage"), response.getChildText("statusMessage").contains(part));
	}

	public static void refused(Element response, String part) {
		String message = error(response);
		assertTrue(message, message.contains(part));
	}

	public static List<Map<String, Object>> titulos(String where) throws Exception {
		return rows("SELECT * FROM TGFFIN WHERE " + where + " ORDER BY NUFIN");
	}

	public static BigDecimal num(Object o) {
		return (BigDecimal) o;
	}

	/** The value equals the expected, whatever their scales. */
	public static void assertValor(String expected, Object actual) {
		// compareTo ignores scale, so "2000" matches 2000.00; a value that is not a BigDecimal
		// fails the cast.
		assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
	}
}
