/*
 * Exercises the TimVendaLoteSP services of the lot sale contract against the host database, both
 * through service calls and through screen saves run by Main.crud. Each test starts from
 * venda_lote.sql plus contract 1, a Price proposal for lot 10, with buyer 100 as slip holder. Most
 * tests generate its installments with PARCELAS_PRICE, then check the receivables, details,
 * invoices, lot situation and contract stage written, or the message of a refused call. Other
 * contracts are saved on lots 11 and 20 as code 2 to cover balloons, intermediates, commission
 * invoices and cancellation.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

/** The lot sale contract and its installments (TimVendaLoteSP), on the contracts of venda_lote.sql. */
public class TimVendaLoteSPBeanTest extends HostTest {

	/** Lot 10 (60.000): Price at 1% a month, 12 installments from 15/04/2027, 2 down payments, commission of 3.000 in 2. */
	public static final String CONTRATO_PRICE = "<LTVLOTE>10</LTVLOTE><LTVESTAGIO>PR</LTVESTAGIO><LTVIMOBILIARIA>1</LTVIMOBILIARIA>"
			+ "<LTVDATADAVENDA>15/01/2027</LTVDATADAVENDA><LTVPRECODOLOTE>60000</LTVPRECODOLOTE><LTVRECAADM>2000</LTVRECAADM>"
			+ "<LTVRECACORRETOR>1000</LTVRECACORRETOR><LTVQTPPARDIF>2</LTVQTPPARDIF><LTVENTRADA>6000</LTVENTRADA><LTVQTPPARENTRADA>2</LTVQTPPARENTRADA>"
			+ "<LTVVENCPARENTRADA>15/02/2027</LTVVENCPARENTRADA><LTVPARCELAS>12</LTVPARCELAS><LTVMAISJUROS>1</LTVMAISJUROS>"
			+ "<LTVTABELAPRICE>S</LTVTABELAPRICE><LTVPRIMEIRAPARCELA>15/04/2027</LTVPRIMEIRAPARCELA><LTVPERIODICIDADE>12</LTVPERIODICIDADE>"
			+ "<LTVINDICECORRECAO>2</LTVINDICECORRECAO><LTVPRAZOESCRITURA>NI</LTVPRAZOESCRITURA>";
	/**
	 * The two differentiated installments of 1500 add up to the 3000 commission (2000 + 1000), and
	 * the two down payments of 3000 add up to the 6000 entry. These are the sums gerarParcelas
	 * checks against the contract. geraReca is N here, while the commission invoice test sends S.
	 */
	public static final String PARCELAS_PRICE = "<params contrato='1' geraReca='N'><parcelas><param DTVENC='20/01/2027' VLRDESDOB='1500'/>"
			+ "<param DTVENC='20/02/2027' VLRDESDOB='1500'/></parcelas><parcelasEntrada><parcela DTVENC='15/02/2027' VLRDESDOB='3000'/>"
			+ "<parcela DTVENC='15/03/2027' VLRDESDOB='3000'/></parcelasEntrada></params>";

	@Before
	public void sale() throws Exception {
		// Runs the script before each test, then saves contract 1 and buyer 100 through the screen
		// path, so they are stored as a screen save would store them.
		sql("RUNSCRIPT FROM 'classpath:/br/com/meldaria/timloteamento/model/services/venda_lote.sql'");
		saved(crud("save", "TimContratoVendaLote", "<record>" + CONTRATO_PRICE + "</record>"));
		saved(crud("save", "TimCompradorLote", "<record><LVCCONTRATO>1</LVCCONTRATO><LVCCLIENTE>100</LVCCLIENTE><LVCBOLETO>S</LVCBOLETO></record>"));
	}

	/** A screen's save or remove of one record: the crud response. */
	public static Element crud(String action, String entity, String record) throws Exception {
		// Main.crud writes its response to the stream. Autoflush and the same UTF-8 charset on
		// both sides let the captured bytes be parsed back as XML.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Main.crud(action, entity, new SAXBuilder().build(new StringReader(record)).getRootElement(), new PrintStream(out, true, "UTF-8"));
		return new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement();
	}

	public static Element saved(Element response) {
		// Fails with the response's statusMessage as the assertion message unless status is 1. It
		// then returns the saved record, which carries generated keys such as NUFIN.
		assertEquals(response.getChildText("statusMessage"), "1", response.getAttributeValue("status"));
		return response.getChild("record");
	}

	static BigDecimal number(String select) throws Exception {
		// Reads the first column of the first row. A query with no rows throws instead of
		// returning null, while a null column yields null.
		return (BigDecimal) rows(select).get(0).values().iterator().next();
	}

	static void near(String expected, BigDecimal actual, String tolerance) {
		// Passes when the difference is at most the tolerance. For example, expected 50000 and
		// actual 50000.08 with tolerance 0.10 passes, since 0.08 <= 0.10.
		assertTrue(expected + " ~ " + actual, new BigDecimal(expected).subtract(actual).abs().compareTo(new BigDecimal(tolerance)) <= 0);
	}

	@Test
	public void gerarParcelasPriceAddsUpToTheContract() throws Exception {
		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));

		// The financed part is 60000 - 6000 entry - 3000 commission = 51000, spread over 12
		// monthly Price installments from 15/04/2027.
		List<Map<String, Object>> fi = rows("SELECT DTVENC, VLRDESDOB, TIMVLRAMORTCONTRATO, TIMBLOQUEADA FROM TGFFIN"
				+ " WHERE TIMCONTRATOLTV = 1 AND TIMORIGEM = 'FI' ORDER BY TIMPARCELA");
		assertEquals(12, fi.size());
		for (int i = 0; i < 12; i++) {
			assertEquals(Timestamp.valueOf(LocalDate.of(2027, 4, 15).plusMonths(i).atStartOfDay()), fi.get(i).get("DTVENC"));
			assertEquals(new BigDecimal("4531.29"), fi.get(i).get("VLRDESDOB")); // 51.000 at 1% in 12: 51.000 x 0,01 / (1 - 1,01^-12)
			assertEquals("S", fi.get(i).get("TIMBLOQUEADA")); // blocked while the commission is open
		}
		near("51000", number("SELECT SUM(TIMVLRAMORTCONTRATO) FROM TGFFIN WHERE TIMCONTRATOLTV = 1 AND TIMORIGEM = 'FI'"), "0.05");
		assertEquals(new BigDecimal("510.00"), number("SELECT LDTVALOR FROM TIMLDT L INNER JOIN TGFFIN F ON F.NUFIN = L.LDTPARCELA"
				+ " WHERE F.TIMORIGEM = 'FI' AND F.TIMPARCELA = 3 AND L.LDTHISTORICO = 2")); // decreasing interest (TIMPRICEDEC): the first is 1% of 51.000
		// PD rows carry the 3000 commission and EN rows the 6000 entry, as sent in PARCELAS_PRICE.
		assertEquals(new BigDecimal("3000.00"), number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 1 AND TIMORIGEM = 'PD'"));
		assertEquals(new BigDecimal("6000.00"), number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 1 AND TIMORIGEM = 'EN'"));
		Map<String, Object> contract = rows("SELECT LTVESTAGIO, LTVGEROUPARCS, LTVCONTRATO, LTVOLDJUROS FROM TIMLTV WHERE LTVCODIGO = 1").get(0);
		// Generation turns the proposal into stage CO, flags the contract as generated and marks
		// lot 10 as sold.
		assertEquals("CO", contract.get("LTVESTAGIO"));
		assertEquals("S", contract.get("LTVGEROUPARCS"));
		assertEquals("VE", rows("SELECT LTESITUACAO FROM TIMLTE WHERE LTECODIGO = 10").get(0).get("LTESITUACAO"));
		assertEquals(new BigDecimal("60000.00"), number("SELECT VLRNOTA FROM TGFCAB WHERE TIMCONTRATOLTV = 1 AND STATUSNOTA = 'L'")); // accounting invoice
	}

	@Test
	public void gerarParcelasGradientWithBalloonsAndIntermediates() throws Exception {
		// Contract 2 on lot 11 for 50000 has 24 installments without interest or Price, starting
		// 10/03/2027.
		saved(crud("save", "TimContratoVendaLote", "<record><LTVLOTE>11</LTVLOTE><LTVESTAGIO>PR</LTVESTAGIO><LTVIMOBILIARIA>1</LTVIMOBILIARIA>"
				+ "<LTVDATADAVENDA>01/02/2027</LTVDATADAVENDA><LTVPRECODOLOTE>50000</LTVPRECODOLOTE><LTVPARCELAS>24</LTVPARCELAS>"
				+ "<LTVMAISJUROS>0</LTVMAISJUROS><LTVTABELAPRICE>N</LTVTABELAPRICE><LTVPRIMEIRAPARCELA>10/03/2027</LTVPRIMEIRAPARCELA>"
				+ "<LTVPERIODICIDADE>12</LTVPERIODICIDADE><LTVINDICECORRECAO>2</LTVINDICECORRECAO></record>"));
		saved(crud("save", "TimCompradorLote", "<record><LVCCONTRATO>2</LVCCONTRATO><LVCCLIENTE>101</LVCCLIENTE><LVCBOLETO>S</LVCBOLETO></record>"));
		// Three balloons of 5000 every 10 months and three intermediates of 2000 every 6 months
		// are requested before the installments exist.
		ok(call("TimVendaLoteSP.gerarBaloes", "<params ltvcodigo='2' qtdbaloes='3' perbaloes='10' vlrbaloes='5000'/>"));
		ok(call("TimVendaLoteSP.gerarIntermed", "<params ltvcodigo='2' qtdintermed='3' perintermed='6' vlrintermed='2000'/>"));

		assertEquals(2, rows("SELECT * FROM TIMBAL WHERE BALCONTRATO = 2").size()); // the third would fall after the last installment
		// The first balloon falls ten months after the 01/02/2027 sale date.
		assertEquals(Timestamp.valueOf("2027-12-01 00:00:00"), rows("SELECT BALDTVENC FROM TIMBAL ORDER BY BALSEQ").get(0).get("BALDTVENC"));
		assertEquals(new BigDecimal("1416.67"), number("SELECT LTVVALORPARCELA FROM TIMLTV WHERE LTVCODIGO = 2")); // (50.000 - 10.000 - 6.000) / 24

		ok(call("TimVendaLoteSP.gerarParcelas", "<params contrato='2' geraReca='N'/>"));
		// Worked: 24 x 1416.67 = 34000.08, plus 10000 in balloons and 6000 in intermediates, gives
		// 50000.08, which is within the 0.10 tolerance.
		near("50000", number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 2"), "0.10");
		// The December 2027 installment absorbs the balloon: 1416.67 + 5000 = 6416.67.
		assertEquals(new BigDecimal("6416.67"), number("SELECT VLRDESDOB FROM TGFFIN WHERE TIMCONTRATOLTV = 2 AND DTVENC = DATE '2027-12-10' AND TIMORIGEM = 'FI'"));
		assertEquals(3, rows("SELECT * FROM TGFFIN WHERE TIMCONTRATOLTV = 2 AND TIMORIGEM = 'PI' AND VLRDESDOB = 2000").size());
		// no commission: released up to the next readjustment (01/02/2028)
		assertEquals(new BigDecimal("12"), number("SELECT COUNT(*) FROM TGFFIN WHERE TIMCONTRATOLTV = 2 AND TIMBLOQUEADA = 'N'"));
	}

	@Test
	public void gerarParcelasInvoicesTheCommissionWhenTheSubdivisionAsks() throws Exception {
		// Contract 2 on lot 20 is for 30000, with an admin commission of 1200 and 10 installments.
		saved(crud("save", "TimContratoVendaLote", "<record><LTVLOTE>20</LTVLOTE><LTVESTAGIO>PR</LTVESTAGIO><LTVIMOBILIARIA>1</LTVIMOBILIARIA>"
				+ "<LTVDATADAVENDA>15/01/2027</LTVDATADAVENDA><LTVPRECODOLOTE>30000</LTVPRECODOLOTE><LTVRECAADM>1200</LTVRECAADM>"
				+ "<LTVPARCELAS>10</LTVPARCELAS><LTVMAISJUROS>0</LTVMAISJUROS><LTVTABELAPRICE>N</LTVTABELAPRICE>"
				+ "<LTVPRIMEIRAPARCELA>15/05/2027</LTVPRIMEIRAPARCELA><LTVPERIODICIDADE>12</LTVPERIODICIDADE><LTVINDICECORRECAO>2</LTVINDICECORRECAO></record>"));
		saved(crud("save", "TimCompradorLote", "<record><LVCCONTRATO>2</LVCCONTRATO><LVCCLIENTE>100</LVCCLIENTE><LVCBOLETO>S</LVCBOLETO></record>"));
		// parcNota names the partner of the commission invoice, and %s is filled with 101 and then
		// 100.
		String params = "<params contrato='2' geraReca='S' modeloNota='800' dtNota='15/01/2027' parcNota='%s'><parcelas>"
				+ "<param DTVENC='15/02/2027' VLRDESDOB='600'/><param DTVENC='15/03/2027' VLRDESDOB='600'/></parcelas></params>";
		// Partner 101 is refused because the slip holder saved for contract 2 is 100.
		assertTrue(error(call("TimVendaLoteSP.gerarParcelas", String.format(params, 101))).contains("responsavel pelo boleto"));

		ok(call("TimVendaLoteSP.gerarParcelas", String.format(params, 100)));

		// The commission invoice is confirmed with the contract's 1200, and its receivables are
		// the two differentiated installments of 600 sent in params.
		Map<String, Object> invoice = rows("SELECT NUNOTA, NUMNOTA, STATUSNOTA, VLRNOTA FROM TGFCAB WHERE TIMCONTRATOLTV = 2 AND TIMORIGEM = 'PC'").get(0);
		assertEquals("L", invoice.get("STATUSNOTA"));
		assertEquals(new BigDecimal("41"), invoice.get("NUMNOTA"));
		assertEquals(new BigDecimal("1200.00"), invoice.get("VLRNOTA"));
		List<Map<String, Object>> commission = rows("SELECT DTVENC, VLRDESDOB, CODCTABCOINT FROM TGFFIN WHERE NUNOTA = " + invoice.get("NUNOTA") + " ORDER BY DTVENC");
		assertEquals(2, commission.size());
		assertEquals(new BigDecimal("600.00"), commission.get(1).get("VLRDESDOB"));
		assertEquals(new BigDecimal("6"), commission.get(0).get("CODCTABCOINT")); // the subdivision's down payment account
		// One TIMFPG row is written for each of the two commission installments.
		assertEquals(2, rows("SELECT * FROM TIMFPG WHERE NUNOTA = " + invoice.get("NUNOTA")).size());
		// The financing takes 30000 - 1200 = 28800.
		assertEquals(new BigDecimal("28800.00"), number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 2 AND TIMORIGEM = 'FI'"));
	}

	@Test
	public void gerarParcelasChargesTheSaleFeesAndTheBrokersCommission() throws Exception {
		// Enables sale fees, then registers a fixed fee of 150 charged to the slip holder and a
		// broker commission of 1% of the lot as an expense.
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'TIMTAXAVENDALTV'");
		String accounts = "<TXCCODEMP>1</TXCCODEMP><TXCCODCTABCOINT>5</TXCCODCTABCOINT><TXCCODTIPOPER>1100</TXCCODTIPOPER>";
		saved(crud("save", "TimTaxasVendas", "<record><TXCDESCRICAO>Taxa de contrato</TXCDESCRICAO><TXCTIPO>TR</TXCTIPO><TXCORIGEMPARCEIRO>PB</TXCORIGEMPARCEIRO>"
				+ "<TXCTAXASOBRE>VL</TXCTAXASOBRE><TXCTAXAVALOR>150</TXCTAXAVALOR><TXCRECDESP>1</TXCRECDESP>" + accounts + "</record>"));
		saved(crud("save", "TimTaxasVendas", "<record><TXCDESCRICAO>Comissão do corretor</TXCDESCRICAO><TXCTIPO>CO</TXCTIPO><TXCORIGEMPARCEIRO>CC</TXCORIGEMPARCEIRO>"
				+ "<TXCTAXALOTE>1</TXCTAXALOTE><TXCNROPARCELA>1</TXCNROPARCELA><TXCQTDPARCELA>4</TXCQTDPARCELA><TXCRECDESP>-1</TXCRECDESP>" + accounts + "</record>"));
		// Generation fails while the contract has no broker. Saving broker 3 and a deed term of
		// two months lets it pass.
		assertTrue(error(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE)).contains("corretor que vendeu o lote"));
		saved(crud("save", "TimContratoVendaLote", "<record><LTVCODIGO>1</LTVCODIGO><LTVCORRETOR>3</LTVCORRETOR><LTVSUPERVISORCOR>1</LTVSUPERVISORCOR>"
				+ "<LTVPRAZOESCRITURA>2M</LTVPRAZOESCRITURA></record>"));

		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));

		// The fixed fee is written with origin RL.
		Map<String, Object> fee = rows("SELECT RECDESP, CODPARC, DTVENC, VLRDESDOB FROM TGFFIN WHERE TIMORIGEM = 'RL'").get(0);
		assertEquals(new BigDecimal("100"), fee.get("CODPARC")); // the slip holder
		assertEquals(Timestamp.valueOf("2027-03-15 00:00:00"), fee.get("DTVENC")); // deed in 2 months
		assertEquals(new BigDecimal("150.00"), fee.get("VLRDESDOB"));
		Map<String, Object> commission = rows("SELECT RECDESP, CODPARC, DTVENC, VLRDESDOB FROM TGFFIN WHERE TIMORIGEM = 'DC'").get(0);
		assertEquals(new BigDecimal("-1"), commission.get("RECDESP"));
		assertEquals(new BigDecimal("201"), commission.get("CODPARC")); // the broker's partner
		assertEquals(new BigDecimal("600.00"), commission.get("VLRDESDOB")); // 1% of 300 m2 x 200, with the first of the 4 entries
		// The commission falls due on 20/01/2027, the date of the first differentiated installment
		// in PARCELAS_PRICE.
		assertEquals(Timestamp.valueOf("2027-01-20 00:00:00"), commission.get("DTVENC"));
	}

	@Test
	public void gerarParcelasChecksTheTermsOfTheContract() throws Exception {
		// Worked: 1400 + 1500 = 2900, which differs from the 3000 commission.
		assertTrue(error(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE.replace("'1500'/></parcelas>", "'1400'/></parcelas>")))
				.contains("A soma das parcelas diferenciadas deve ser igual"));
		// Moving the second differentiated installment to 10/04/2027 breaks a due date rule tied
		// to parameter TIMVCTDIF.
		assertTrue(error(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE.replace("20/02/2027", "10/04/2027"))).contains("TIMVCTDIF"));
		// Only one down payment is sent where the contract asks for 2.
		assertTrue(error(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE.replace("<parcela DTVENC='15/03/2027' VLRDESDOB='3000'/>", "")))
				.contains("Quantidade de parcelas de entrada"));
		// None of the refused calls left a receivable other than origin IT.
		assertEquals(new BigDecimal("0"), number("SELECT COUNT(*) FROM TGFFIN WHERE TIMCONTRATOLTV = 1 AND TIMORIGEM <> 'IT'"));

		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));
		// A second generation is refused once installments exist.
		assertTrue(error(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE)).contains("As parcelas j"));
	}

	@Test
	public void removerParcelasUndoesTheGenerationUnlessAnInstallmentWasSettled() throws Exception {
		// Removal fails while no installments have been generated.
		assertTrue(error(call("TimVendaLoteSP.removerParcelas", "<params ltvcodigo='1'/>")).contains("As parcelas n"));
		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));
		// A settled differentiated installment blocks removal until its settlement is cleared.
		sql("UPDATE TGFFIN SET DHBAIXA = DATE '2027-01-20' WHERE TIMCONTRATOLTV = 1 AND TIMORIGEM = 'PD' AND TIMPARCELA = 1");
		assertTrue(error(call("TimVendaLoteSP.removerParcelas", "<params ltvcodigo='1'/>")).contains("foram baixadas"));
		sql("UPDATE TGFFIN SET DHBAIXA = NULL");

		ok(call("TimVendaLoteSP.removerParcelas", "<params ltvcodigo='1'/>"));

		// Removal deletes every receivable, detail and invoice of contract 1 and returns it to a
		// proposal with the generated flag N.
		assertEquals(new BigDecimal("0"), number("SELECT COUNT(*) FROM TGFFIN WHERE TIMCONTRATOLTV = 1"));
		assertEquals(new BigDecimal("0"), number("SELECT COUNT(*) FROM TIMLDT"));
		assertEquals(new BigDecimal("0"), number("SELECT COUNT(*) FROM TGFCAB WHERE TIMCONTRATOLTV = 1"));
		Map<String, Object> contract = rows("SELECT LTVESTAGIO, LTVGEROUPARCS FROM TIMLTV WHERE LTVCODIGO = 1").get(0);
		assertEquals("PR", contract.get("LTVESTAGIO"));
		assertEquals("N", contract.get("LTVGEROUPARCS"));
	}

	@Test
	public void alterarParcelasChangesTheFilteredInstallments() throws Exception {
		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));

		// The filter is FI origin and installment number 10. The 3.5 sent as valorTarifa is stored
		// as VLRVENDOR on each of the 5 installments the filter found.
		String message = ok(call("TimVendaLoteSP.alterarParcelas", "<params LTVCODIGO='1' timOrigem='FI' timParcela='10' valorTarifa='3.5'"
				+ " bloqLibBoleto='B' qtdBoleto='2'/>")).getChildText("menssagem");

		assertTrue(message, message.startsWith("Entre as 5 parcelas encontradas") && message.contains("05 tiveram Vlr. Vendor alterados"));
		assertEquals(new BigDecimal("5"), number("SELECT COUNT(*) FROM TGFFIN WHERE TIMCONTRATOLTV = 1 AND VLRVENDOR = 3.5"));
		// Origin AL may not be changed. Releasing slips is refused while the commission is open,
		// as the generated installments are still blocked.
		assertTrue(error(call("TimVendaLoteSP.alterarParcelas", "<params LTVCODIGO='1' timOrigem='AL' timParcela='1'/>")).contains("Só é permitido alterar"));
		assertTrue(error(call("TimVendaLoteSP.alterarParcelas", "<params LTVCODIGO='1' timOrigem='FI' timParcela='1' bloqLibBoleto='L' qtdBoleto='1'/>"))
				.contains("comissão em aberto"));
	}

	@Test
	public void alterarVencimentoMovesTheDueDateAndCorrectsTheValue() throws Exception {
		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));
		// Installment 4 of the Price schedule, due 15/07/2027, is moved earlier, together with a
		// manual MF receivable of 250 due 10/05/2027 that is saved through the screen.
		BigDecimal nuFin = number("SELECT NUFIN FROM TGFFIN WHERE TIMCONTRATOLTV = 1 AND TIMORIGEM = 'FI' AND TIMPARCELA = 4");
		Element mf = saved(crud("save", "TimParcelasLoteamento", "<record><TIMCONTRATOLTV>1</TIMCONTRATOLTV><TIMORIGEM>MF</TIMORIGEM><RECDESP>1</RECDESP>"
				+ "<CODPARC>100</CODPARC><DTVENC>10/05/2027</DTVENC><DTVENCINIC>10/05/2027</DTVENCINIC><VLRDESDOB>250</VLRDESDOB></record>"));

		ok(call("TimVendaLoteSP.alterarVencimento", "<params contrato='1' dtvenc='25/05/2027' nufins='" + nuFin + ", " + mf.getChildText("NUFIN") + "'/>"));

		Map<String, Object> fi = rows("SELECT DTVENC, VLRDESDOB FROM TGFFIN WHERE NUFIN = " + nuFin).get(0);
		assertEquals(Timestamp.valueOf("2027-05-25 00:00:00"), fi.get("DTVENC"));
		assertEquals(fi.get("VLRDESDOB"), number("SELECT SUM(CASE WHEN LDTRECEBEDE = 'I' THEN LDTVALOR ELSE -LDTVALOR END) FROM TIMLDT WHERE LDTPARCELA = " + nuFin));
		// 15 days late at 1% a month and a 2% fine, embedded in the value
		Map<String, Object> moved = rows("SELECT DTVENC, VLRDESDOB, VLRJUROEMBUT, VLRMULTAEMBUT FROM TGFFIN WHERE NUFIN = " + mf.getChildText("NUFIN")).get(0);
		// Worked for the MF receivable moved 15 days later: 250 x 1% x 15/30 = 1.25 interest, 250
		// x 2% = 5.00 fine, and 250 + 1.25 + 5.00 = 256.25.
		assertEquals(new BigDecimal("1.25"), moved.get("VLRJUROEMBUT"));
		assertEquals(new BigDecimal("5.00"), moved.get("VLRMULTAEMBUT"));
		assertEquals(new BigDecimal("256.25"), moved.get("VLRDESDOB"));
		// NUFIN 950 is refused because it is not a revenue.
		assertTrue(error(call("TimVendaLoteSP.alterarVencimento", "<params contrato='1' dtvenc='25/05/2027' nufins='950'/>")).contains("não sejam de receita"));
	}

	@Test
	public void sugerirDadosLoteamentoAndSuperioresCorretor() throws Exception {
		// The suggestion comes from lot 11 and its subdivision as seeded by venda_lote.sql. An
		// unknown lot answers N instead of failing.
		Element lot = ok(call("TimVendaLoteSP.sugerirDadosLoteamento", "<params ltecodigo='11'/>"));
		assertEquals("S", lot.getAttributeValue("LOTEENCONTRADO"));
		assertEquals("50000", lot.getAttributeValue("LTEVLRLOTE"));
		assertEquals("4", lot.getAttributeValue("LOTRECAADM"));
		assertEquals("120", lot.getAttributeValue("LOTMAXIMODEPARCELAS"));
		assertEquals("S", lot.getAttributeValue("LOTTABELAPRICE"));
		assertEquals("N", ok(call("TimVendaLoteSP.sugerirDadosLoteamento", "<params ltecodigo='99'/>")).getAttributeValue("LOTEENCONTRADO"));

		// Broker 3 reports manager 2 and supervisor 1. Broker 1 has no manager and gets an empty
		// attribute, and unknown broker 9 fails.
		Element bosses = ok(call("TimVendaLoteSP.sugerirSuperioresCorretor", "<params corretor='3'/>"));
		assertEquals("2", bosses.getAttributeValue("gerente"));
		assertEquals("1", bosses.getAttributeValue("supervisor"));
		assertEquals("", ok(call("TimVendaLoteSP.sugerirSuperioresCorretor", "<params corretor='1'/>")).getAttributeValue("gerente"));
		error(call("TimVendaLoteSP.sugerirSuperioresCorretor", "<params corretor='9'/>"));
	}

	@Test
	public void cancelarPropostaFreesTheLotOfAProposalOnly() throws Exception {
		// Cancelling frees lot 10 back to DI and sets stage PC. A second cancel answers with a
		// message instead of an error.
		assertEquals("Proposta cancelada!", ok(call("TimVendaLoteSP.cancelarProposta", "<params ltvcodigo='1'/>")).getAttributeValue("msg"));
		assertEquals("PC", rows("SELECT LTVESTAGIO FROM TIMLTV").get(0).get("LTVESTAGIO"));
		assertEquals("DI", rows("SELECT LTESITUACAO FROM TIMLTE WHERE LTECODIGO = 10").get(0).get("LTESITUACAO"));
		assertEquals("A proposta já foi cancelada!", ok(call("TimVendaLoteSP.cancelarProposta", "<params ltvcodigo='1'/>")).getAttributeValue("msg"));

		// A second contract, on lot 11 and with generated installments, cannot be cancelled.
		saved(crud("save", "TimContratoVendaLote", "<record>" + CONTRATO_PRICE.replace("<LTVLOTE>10", "<LTVLOTE>11") + "</record>"));
		saved(crud("save", "TimCompradorLote", "<record><LVCCONTRATO>2</LVCCONTRATO><LVCCLIENTE>100</LVCCLIENTE><LVCBOLETO>S</LVCBOLETO></record>"));
		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE.replace("contrato='1'", "contrato='2'")));
		assertTrue(error(call("TimVendaLoteSP.cancelarProposta", "<params ltvcodigo='2'/>")).contains("as parcelas já foram geradas"));
	}

	@Test
	public void getRegrasEstagioAndVerificaSeRepassaRecebeComprador() throws Exception {
		// Two transitions from PR are registered before the rules are read.
		saved(crud("save", "TimOpcaoEstagio", "<record><OECOPCAOORIG>PR</OECOPCAOORIG><OECOPCAODEST>CO</OECOPCAODEST></record>"));
		saved(crud("save", "TimOpcaoEstagio", "<record><OECOPCAOORIG>PR</OECOPCAOORIG><OECOPCAODEST>PC</OECOPCAODEST></record>"));

		// The stage field LTVESTAGIO lists 5 options and one rule for PR with both registered
		// destinations.
		Element field = ok(call("TimVendaLoteSP.getRegrasEstagio", "")).getChild("params").getChild("entity").getChild("field");
		assertEquals("LTVESTAGIO", field.getAttributeValue("nomeCampo"));
		assertEquals(5, field.getChildren("option").size());
		Element rule = field.getChild("regraOpcoes");
		assertEquals("PR", rule.getAttributeValue("opcaoOrig"));
		assertEquals(2, rule.getChildren("opcaoDest").size());

		// One down payment of 3000 is sent. The message stays empty until HCB code 5 is changed to
		// 'L', after which it names parameter TIMHCBENTRAD.
		String entrada = "<params contrato='1'><parcelasEntrada><parcela DTVENC='15/02/2027' VLRDESDOB='3000'/></parcelasEntrada></params>";
		assertEquals("", ok(call("TimVendaLoteSP.verificaSeRepassaRecebeComprador", entrada)).getAttributeValue("message"));
		sql("UPDATE TIMHCB SET HCBRECEBEDE = 'L' WHERE HCBCODIGO = 5");
		assertTrue(ok(call("TimVendaLoteSP.verificaSeRepassaRecebeComprador", entrada)).getAttributeValue("message").contains("TIMHCBENTRAD"));
	}

	@Test
	public void imprimirRelatorioPutsTheUnpaidInstallmentsPdfInTheSession() throws Exception {
		// Without generated installments the report has nothing to print. After generation, the
		// PDF is stored in the session under the key returned in chave.
		assertTrue(error(call("TimVendaLoteSP.imprimirRelatorio", "<params ltvcodigo='1'/>")).contains("sem informa"));
		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));

		Element body = ok(call("TimVendaLoteSP.imprimirRelatorio", "<params ltvcodigo='1'/>"));

		SessionFile pdf = (SessionFile) ServiceContext.getSessionAttributes().get(body.getChild("chave").getAttributeValue("valor"));
		assertEquals("application/pdf", pdf.getContentType());
		assertTrue(new String(pdf.getData(), "ISO-8859-1").startsWith("%PDF"));
	}
}
