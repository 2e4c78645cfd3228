/*
 * Runs the subdivision listeners the way a screen does: it sends save or remove records through
 * Main.crud and reads the status from the XML response. Setup creates subdivision 1 and lot 10
 * with area 300, LTEPRECODOMETRO 200 and situation VE. The tests cover lot pricing and audit
 * fields, the block on changing a sold lot's situation from the situation screen, the checks
 * before a subdivision enters stage CO, owners' shares, infrastructure characteristics,
 * improvements, and the detail lines that rebuild an installment's value. Each crud call is a
 * separate save, so later calls see what earlier calls stored.
 */
package br.com.meldaria.timloteamento.model.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.ws.ServiceContext;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

/** The listeners of land subdivisions, lots and their details, run as a screen's save or delete does. */
public class LoteamentoListenersTest extends HostTest {

	@Before
	public void subdivision() throws Exception {
		sql("INSERT INTO TIMLOT (LOTCODIGO, LOTNOME) VALUES (1, 'Jardim')",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTELOTE, LTESITUACAO, LTEAREA, LTEPRECODOMETRO) VALUES (10, 1, '01', 'VE', 300, 200)");
	}

	/** A screen's save or remove of one record: the crud response. */
	static Element crud(String action, String entity, String record) throws Exception {
		// Main.crud writes its response to a print stream; capturing that output as UTF-8 and
		// parsing it back yields the response element.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Main.crud(action, entity, new SAXBuilder().build(new StringReader(record)).getRootElement(), new PrintStream(out, true, "UTF-8"));
		return new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement();
	}

	static Element saved(Element response) {
		// The status message is used as the assertion text, so a failed save shows why it was
		// refused.
		assertEquals(response.getChildText("statusMessage"), "1", response.getAttributeValue("status"));
		return response.getChild("record");
	}

	static String refused(Element response) {
		assertEquals("0", response.getAttributeValue("status"));
		return response.getChildText("statusMessage");
	}

	@Test
	public void loteListenerPricesTheLotAndLogsWhoChangedIt() throws Exception {
		Element lot = saved(crud("save", "TimLote", "<record><LTELOTEAMENTO>1</LTELOTEAMENTO><LTELOTE>02</LTELOTE><LTEAREA>320</LTEAREA>"
				+ "<LTEPRECODOMETRO>150</LTEPRECODOMETRO></record>"));
		// The lot value is area times LTEPRECODOMETRO: 320 × 150 = 48000.00.
		assertEquals("48000.00", lot.getChildText("LTEVLRLOTE"));
		// LTEUSUINCLUSAO records the acting user, which is 0 here.
		assertEquals("0", lot.getChildText("LTEUSUINCLUSAO"));
		assertTrue(lot.getChildText("LTEDATADECADASTRO").length() > 0);

		// Only the price changes; with the stored area of 300, 300 × 210 = 63000.00.
		lot = saved(crud("save", "TimLote", "<record><LTECODIGO>10</LTECODIGO><LTEPRECODOMETRO>210</LTEPRECODOMETRO></record>"));
		assertEquals("63000.00", lot.getChildText("LTEVLRLOTE"));
		assertTrue(lot.getChildText("LTEDHALTERACAO").length() > 0);
	}

	@Test
	public void aSoldLotWithGeneratedInstallmentsKeepsItsSituationOnTheSituationScreen() throws Exception {
		sql("INSERT INTO TIMLTV (LTVCODIGO, LTVLOTE, LTVESTAGIO, LTVGEROUPARCS) VALUES (50, 10, 'CO', 'S')");
		// Inside runAsUser, the session property marks the change as made from the lot situation
		// screen.
		Main.runAsUser(new ServiceContext(null), () -> {
			JapeSession.putProperty("br.com.meldaria.timimob.alterando.situacao.tela.lote", "true");
			WrapperVO lot = EntityFacadeW.newDWF().findByPK("TimLote", new BigDecimal(10));
			lot.setProperty("LTESITUACAO", "DI");
			try {
				lot.persist();
				// AssertionError is an Error, not an Exception, so the catch below does not
				// swallow it if persist succeeds.
				throw new AssertionError("alterou a situação");
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("contrato de venda com parcela gerada"));
			}
		});

		// Without the session property, the same change is saved.
		saved(crud("save", "TimLote", "<record><LTECODIGO>10</LTECODIGO><LTESITUACAO>DI</LTESITUACAO></record>")); // another screen
	}

	@Test
	public void loteamentoListenerAsksOwnersTermsAndAccountBeforeSelling() throws Exception {
		// Stage CO needs owners first; after that the shares must total 100%, then the terms are
		// checked, and then the account field.
		assertTrue(refused(crud("save", "TimLoteamento", "<record><LOTCODIGO>1</LOTCODIGO><LOTESTAGIO>CO</LOTESTAGIO></record>"))
				.contains("proprietário(s) do loteamento deve(m) ser cadastrado(s)"));
		saved(crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>100</LTPPROPRIETARIO>"
				+ "<LTPPERCENTUAL>60</LTPPERCENTUAL></record>"));
		assertTrue(refused(crud("save", "TimLoteamento", "<record><LOTCODIGO>1</LOTCODIGO><LOTESTAGIO>CO</LOTESTAGIO></record>"))
				.contains("fechar 100%"));
		saved(crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>101</LTPPROPRIETARIO>"
				+ "<LTPPERCENTUAL>40</LTPPERCENTUAL></record>"));
		String terms = "<LOTENTRADA>10</LOTENTRADA><LOTRECAADM>4</LOTRECAADM><LOTSINAL>3</LOTSINAL><LOTRECAPARCEIRO>3</LOTRECAPARCEIRO>"
				+ "<LOTMODFINPARC>900</LOTMODFINPARC><LOTMODFINRENEGPARC>900</LOTMODFINRENEGPARC><LOTINDEXADOR>2</LOTINDEXADOR>"
				+ "<LOTPERIODICIDADE>12</LOTPERIODICIDADE><LOTJUROSDOFINANCIAMENTO>1</LOTJUROSDOFINANCIAMENTO><LOTATRASOJUROS>1</LOTATRASOJUROS>"
				+ "<LOTATRASOMULTA>2</LOTATRASOMULTA><LOTMINIMODEPARCELAS>2</LOTMINIMODEPARCELAS><LOTMAXIMODEPARCELAS>120</LOTMAXIMODEPARCELAS>";
		assertTrue(refused(crud("save", "TimLoteamento", "<record><LOTCODIGO>1</LOTCODIGO><LOTESTAGIO>CO</LOTESTAGIO>" + terms + "</record>"))
				.contains("\"Conta cor. (parcela)\""));
		// Changing LOTSINAL alone from 3 to 2 trips the equality check, even though the account is
		// given.
		assertTrue(refused(crud("save", "TimLoteamento", "<record><LOTCODIGO>1</LOTCODIGO><LOTESTAGIO>CO</LOTESTAGIO>"
				+ terms.replace("<LOTSINAL>3", "<LOTSINAL>2") + "<LOTCONTACORRENTE>5</LOTCONTACORRENTE></record>")).contains("deve ser igual"));
		saved(crud("save", "TimLoteamento", "<record><LOTCODIGO>1</LOTCODIGO><LOTESTAGIO>CO</LOTESTAGIO>" + terms
				+ "<LOTCONTACORRENTE>5</LOTCONTACORRENTE></record>"));

		// Once the stage is set, the account can no longer change, but the name still can.
		assertTrue(refused(crud("save", "TimLoteamento", "<record><LOTCODIGO>1</LOTCODIGO><LOTCONTACORRENTE>6</LOTCONTACORRENTE></record>"))
				.contains("Não é permitida a alteração do(s) campo(s) \"Conta cor. (parcela)\""));
		saved(crud("save", "TimLoteamento", "<record><LOTCODIGO>1</LOTCODIGO><LOTNOME>Jardim II</LOTNOME></record>"));
		// A record without LOTCODIGO is inserted as a new subdivision and receives a registration
		// date.
		assertTrue(saved(crud("save", "TimLoteamento", "<record><LOTNOME>Bosque</LOTNOME></record>")).getChildText("LOTDATADECADASTRO").length() > 0);
	}

	@Test
	public void ownersSharesStayWithinOneHundredPercent() throws Exception {
		assertTrue(refused(crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>100</LTPPROPRIETARIO>"
				+ "<LTPPERCENTUAL>0</LTPPERCENTUAL></record>")).contains("maior que 0%"));
		saved(crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>100</LTPPROPRIETARIO>"
				+ "<LTPPERCENTUAL>60</LTPPERCENTUAL></record>"));
		// The 60% already stored plus 50% gives the 110% named in the message.
		assertTrue(refused(crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>101</LTPPROPRIETARIO>"
				+ "<LTPPERCENTUAL>50</LTPPERCENTUAL></record>")).contains("(110%) é maior do que 100%"));
		// Updating owner 100 to 100% replaces its 60% instead of adding to it, so the total is 100
		// and not 160.
		saved(crud("save", "TimLoteamentoProprietarios", "<record><LTPLOTEAMENTO>1</LTPLOTEAMENTO><LTPPROPRIETARIO>100</LTPPROPRIETARIO>"
				+ "<LTPPERCENTUAL>100</LTPPERCENTUAL></record>")); // its own share is not counted twice
	}

	@Test
	public void infrastructureMarksThePropertyAndStaysWhileLinkedToACharacteristic() throws Exception {
		// Property 70 starts with IMVPISCINA set to N, and the characteristic link below toggles
		// it.
		sql("INSERT INTO TIMIMV (IMVCODIGO, IMVPISCINA) VALUES (70, 'N')");
		saved(crud("save", "TimInfraestrutura", "<record><IFECODIGO>1</IFECODIGO><IFEDESCRICAO>Piscina</IFEDESCRICAO>"
				+ "<IFECARACTERISTICA>IMVPISCINA</IFECARACTERISTICA></record>"));
		saved(crud("save", "TimInfraestrutura", "<record><IFECODIGO>2</IFECODIGO><IFEDESCRICAO>Calçamento</IFEDESCRICAO></record>"));

		// Linking infrastructure 1, which is tied to the IMVPISCINA column, sets the flag to S;
		// removing the link sets it back to N.
		saved(crud("save", "TimCaracterizacaoObjeto", "<record><IEOCODIGO>1</IEOCODIGO><IEOINFRAESTRUTURA>1</IEOINFRAESTRUTURA><IEOIMOVEL>70</IEOIMOVEL></record>"));
		assertEquals("S", rows("SELECT IMVPISCINA FROM TIMIMV").get(0).get("IMVPISCINA"));
		saved(crud("remove", "TimCaracterizacaoObjeto", "<record><IEOCODIGO>1</IEOCODIGO></record>"));
		assertEquals("N", rows("SELECT IMVPISCINA FROM TIMIMV").get(0).get("IMVPISCINA"));

		// Infrastructure tied to a characteristic cannot be removed; the other one is removed
		// without checking its status, and only the row count is checked.
		assertTrue(refused(crud("remove", "TimInfraestrutura", "<record><IFECODIGO>1</IFECODIGO></record>")).contains("característica padrão"));
		crud("remove", "TimInfraestrutura", "<record><IFECODIGO>2</IFECODIGO></record>");
		assertEquals(1, rows("SELECT * FROM TIMIFE").size());
	}

	@Test
	public void improvementsOfALotRecordWhenAndWho() throws Exception {
		Element improvement = saved(crud("save", "TimBenfeitoriasLote", "<record><LBFLOTE>10</LBFLOTE><LBFDESCRICAO>Muro</LBFDESCRICAO></record>"));

		assertTrue(improvement.getChildText("LBFDTBENFT").length() > 0);
		assertEquals("0", improvement.getChildText("LBFUSUARIO"));
	}

	@Test
	public void detailsMakeUpTheInstallmentValue() throws Exception {
		// MERGE ... KEY inserts or updates each parameter, so the test sets these values whatever
		// the database already held.
		sql("MERGE INTO TSIPAR (CHAVE, TIPO, LOGICO) KEY (CHAVE) VALUES ('TIMPERMALTPC', 'L', 'N')",
				"MERGE INTO TSIPAR (CHAVE, TIPO, LOGICO) KEY (CHAVE) VALUES ('TIMNOTTIJAL', 'L', 'N')",
				"MERGE INTO TSIPAR (CHAVE, TIPO, INTEIRO) KEY (CHAVE) VALUES ('TIMACMJUR', 'I', 9)",
				"MERGE INTO TSIPAR (CHAVE, TIPO, INTEIRO) KEY (CHAVE) VALUES ('TIMHCBJUROLOTE', 'I', 2)",
				"MERGE INTO TSIPAR (CHAVE, TIPO, INTEIRO) KEY (CHAVE) VALUES ('TIMHCBAMORTLOTE', 'I', 1)",
				"INSERT INTO TIMLTV (LTVCODIGO, LTVLOTE, LTVESTAGIO) VALUES (50, 10, 'CO')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, TIMORIGEM, TIMCONTRATOLTV, DTVENC, VLRDESDOB) VALUES (501, 1, 'FI', 50, DATE '2027-01-10', 1000)");
		String detail = "<record><LDTPARCELA>501</LDTPARCELA><LDTHISTORICO>%s</LDTHISTORICO><LDTRECEBEDE>%s</LDTRECEBEDE>"
				+ "<LDTREPASSAPARA>%s</LDTREPASSAPARA><LDTVALOR>%s</LDTVALOR></record>";
		saved(crud("save", "TimDetalhamentoLoteamento", String.format(detail, 1, "I", "L", "900")));
		saved(crud("save", "TimDetalhamentoLoteamento", String.format(detail, 2, "I", "L", "100")));
		saved(crud("save", "TimDetalhamentoLoteamento", String.format(detail, 9, "I", "L", "15.50")));
		Element discount = saved(crud("save", "TimDetalhamentoLoteamento", String.format(detail, 16, "L", "I", "5")));

		String title = "SELECT VLRDESDOB, VLRJUROEMBUT, VLRDESCEMBUT, TIMVLRJUROCONTRATO, TIMVLRAMORTCONTRATO FROM TGFFIN WHERE NUFIN = 501";
		// The title's value becomes the sum of the details, not 1000 plus them: 900 + 100 + 15.50
		// − 5 = 1010.50, where the discount has its receive and pass-to roles swapped.
		assertEquals(new BigDecimal("1010.50"), rows(title).get(0).get("VLRDESDOB"));
		// The 15.50 of history 9, the 100 of history 2 and the 900 of history 1 land in separate
		// fields, matching the integers 9, 2 and 1 stored in the parameters above.
		assertEquals(new BigDecimal("15.50"), rows(title).get(0).get("VLRJUROEMBUT"));
		assertEquals(new BigDecimal("5.00"), rows(title).get(0).get("VLRDESCEMBUT"));
		assertEquals(new BigDecimal("100.00"), rows(title).get(0).get("TIMVLRJUROCONTRATO"));
		assertEquals(new BigDecimal("900.00"), rows(title).get(0).get("TIMVLRAMORTCONTRATO"));

		String key = "<LDTPARCELA>501</LDTPARCELA><LDTCODIGO>" + discount.getChildText("LDTCODIGO") + "</LDTCODIGO>";
		// A save that changes only the complement must still be accepted.
		saved(crud("save", "TimDetalhamentoLoteamento", "<record>" + key + "<LDTCOMPLEMENTO>Desconto</LDTCOMPLEMENTO></record>")); // no value changed
		saved(crud("remove", "TimDetalhamentoLoteamento", "<record>" + key + "</record>"));
		// Removing the discount of 5 leaves 900 + 100 + 15.50 = 1015.50.
		assertEquals(new BigDecimal("1015.50"), rows(title).get(0).get("VLRDESDOB"));
	}
}
