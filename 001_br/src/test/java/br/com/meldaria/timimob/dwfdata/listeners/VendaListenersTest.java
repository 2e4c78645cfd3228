package br.com.meldaria.timimob.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.timimob.model.services.TimEDISPBeanTest;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

/** Property sale contracts, their buyers, commission split, installments and checklist, saved as their screens do. */
public class VendaListenersTest extends HostTest {

	/** A screen's save or remove of one record (fields as children): the crud response. */
	static Element crud(String action, String entity, String fields) throws Exception {
		// The response is written and read as UTF-8 so accented messages match the literals.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Main.crud(action, entity, new SAXBuilder().build(new StringReader("<record>" + fields + "</record>")).getRootElement(),
				new PrintStream(out, true, "UTF-8"));
		return new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement();
	}

	static Element saved(Element response) {
		// The status message becomes the assertion text, so a failure shows the listener's reason.
		assertEquals(response.getChildText("statusMessage"), "1", response.getAttributeValue("status"));
		return response.getChild("record");
	}

	static void refused(Element response, String part) {
		assertEquals("0", response.getAttributeValue("status"));
		// The full message is shown on failure; only the fragment has to match.
		assertTrue(response.getChildText("statusMessage"), response.getChildText("statusMessage").contains(part));
	}

	/**
	 * Only the first row is returned; an empty result fails with an IndexOutOfBoundsException.
	 */
	static Map<String, Object> row(String select) throws Exception {
		return rows(select).get(0);
	}

	/** Contract 1 of property 1 for R$ 300.000 with R$ 18.000 of commission, bought 60/40 by partners 7 and 8. */
	public static void contrato() throws Exception {
		// 18000 of 300000 gives the 6% commission, and the 10% partnership is taken off the
		// target.
		saved(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAIMOVEL>1</CLAIMOVEL><CLAIMOBILIARIA>1</CLAIMOBILIARIA>"
				+ "<CLACONTRATOADM>1</CLACONTRATOADM><CLACORRETORGERENTE>1</CLACORRETORGERENTE><CLAVALORTOTAL>300000</CLAVALORTOTAL>"
				+ "<CLACOMISSAOVALOR>18000</CLACOMISSAOVALOR><CLAPERCENTUALPARCERIA>10</CLAPERCENTUALPARCERIA><CLACORRBANCARIO>1000</CLACORRBANCARIO>"));
		// The buyers' shares must add up to 100% before stage PR: 60 + 40.
		saved(crud("save", "TimCompradorVenda", "<CLCCONTRATO>1</CLCCONTRATO><CLCPARCEIRO>7</CLCPARCEIRO><CLCPERCENTUALDACOMPRA>60</CLCPERCENTUALDACOMPRA>"));
		saved(crud("save", "TimCompradorVenda", "<CLCCONTRATO>1</CLCCONTRATO><CLCPARCEIRO>8</CLCPARCEIRO><CLCPERCENTUALDACOMPRA>40</CLCPERCENTUALDACOMPRA>"));
	}

	@Before
	public void cadastros() throws Exception {
		// venda.sql is reloaded before each test so every test starts from the same records.
		TimEDISPBeanTest.load("venda.sql");
	}

	@Test
	public void contratoVendaListenerCalculatesCommissionVgvAndTarget() throws Exception {
		contrato();

		Map<String, Object> cla = row("SELECT CLACOMISSAO, CLAVGV, CLAVALORMETA, CLADHALTER FROM TIMCLA WHERE CLACODIGO = 1");
		// compareTo ignores scale, so 6 matches 6.00.
		assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) cla.get("CLACOMISSAO"))); // 18.000 of 300.000
		assertEquals(new BigDecimal("300000.00"), cla.get("CLAVGV")); // 18.000 / 6% of the administration contract
		assertEquals(new BigDecimal("270000.00"), cla.get("CLAVALORMETA")); // less the 10% partnership
		assertNotNull(cla.get("CLADHALTER"));

		// Without the commission percent of the administration contract, a commission value cannot
		// be checked and is refused.
		sql("UPDATE TIMADM SET ADMDFCOMISSAO = NULL");
		refused(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLACOMISSAOVALOR>20000</CLACOMISSAOVALOR>"), "\"% Comissão de venda\" não foi informado");
	}

	@Test
	public void estagioFollowsItsFlowAndMovesThePropertysStage() throws Exception {
		contrato();
		// Stage PR needs a signing date.
		refused(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAESTAGIO>PR</CLAESTAGIO>"), "Data de assinatura");
		// The shares become 60 + 30 = 90%, which the message shows as 90,00%; they are set back to
		// 40 afterwards.
		sql("UPDATE TIMCLC SET CLCPERCENTUALDACOMPRA = 30 WHERE CLCPARCEIRO = 8");
		refused(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAESTAGIO>PR</CLAESTAGIO><CLADATAASSINATURA>05/12/2026</CLADATAASSINATURA>"), "percentuais de posse dos proprietários(90,00%) deve ser 100%");
		sql("UPDATE TIMCLC SET CLCPERCENTUALDACOMPRA = 40 WHERE CLCPARCEIRO = 8");

		saved(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAESTAGIO>PR</CLAESTAGIO><CLADATAASSINATURA>05/12/2026</CLADATAASSINATURA>"));
		// PR moves the property to RE and stacks its previous stage DI in TIMPEI.
		assertEquals("RE", row("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 1").get("IMVESTAGIO"));
		assertEquals("DI", row("SELECT PEIESTAGIO FROM TIMPEI WHERE PEIIMOVEL = 1").get("PEIESTAGIO")); // the stage it had, stacked
		refused(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAIMOVEL>2</CLAIMOVEL>"), "Não é permitido alterar o campo \"Imóvel\"");
		// From PR only the contract (CO) or cancelled stages are allowed.
		refused(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAESTAGIO>ES</CLAESTAGIO>"), "(\"Contrato\",\"Cancelado\")");

		// Turning the parameter off lets the contract reach CO without a checklist.
		sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'TIMEXGCHKCTTCLA'");
		saved(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAESTAGIO>CO</CLAESTAGIO>"));
		assertEquals("VE", row("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 1").get("IMVESTAGIO"));

		saved(crud("remove", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO>"));
		// Removing the contract brings the property back to AD.
		assertEquals("AD", row("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 1").get("IMVESTAGIO"));
	}

	@Test
	public void rateioComissaoVendaAddsUpToTheSalesCommission() throws Exception {
		contrato();
		// CR applies to the contract's commission: 60% of 18000 is 10800.
		saved(crud("save", "TimRateioComisaoVenda", "<RCLCONTRATO>1</RCLCONTRATO><RCLSEQUENCIA>1</RCLSEQUENCIA><RCLCORRETOR>1</RCLCORRETOR>"
				+ "<RCLAPLICARSOBRE>CR</RCLAPLICARSOBRE><RCLPERCENTUAL>60</RCLPERCENTUAL><RCLVALOR>10800</RCLVALOR>"));
		// 40% of the commission agreed in the administration contract: 6% of R$ 300.000
		saved(crud("save", "TimRateioComisaoVenda", "<RCLCONTRATO>1</RCLCONTRATO><RCLSEQUENCIA>2</RCLSEQUENCIA><RCLCORRETOR>2</RCLCORRETOR>"
				+ "<RCLAPLICARSOBRE>CA</RCLAPLICARSOBRE><RCLPERCENTUAL>40</RCLPERCENTUAL><RCLVALOR>7200</RCLVALOR>"));
		assertEquals(0, new BigDecimal("18000").compareTo((BigDecimal) row("SELECT SUM(RCLVALOR) S FROM TIMRCL WHERE RCLCONTRATO = 1").get("S")));

		// 9000 of the 18000 commission is 50%, not the 60% given.
		refused(crud("save", "TimRateioComisaoVenda", "<RCLCONTRATO>1</RCLCONTRATO><RCLSEQUENCIA>3</RCLSEQUENCIA>"
				+ "<RCLAPLICARSOBRE>CR</RCLAPLICARSOBRE><RCLPERCENTUAL>60</RCLPERCENTUAL><RCLVALOR>9000</RCLVALOR>"), "Percentual esperado: (50,00%)");
		// VA applies to the sale value: 9000 of 300000 is 3%, not 1%.
		refused(crud("save", "TimRateioComisaoVenda", "<RCLCONTRATO>1</RCLCONTRATO><RCLSEQUENCIA>3</RCLSEQUENCIA>"
				+ "<RCLAPLICARSOBRE>VA</RCLAPLICARSOBRE><RCLPERCENTUAL>1</RCLPERCENTUAL><RCLVALOR>9000</RCLVALOR>"), "não esta de acordo com o percentual (3,00%)");
		refused(crud("save", "TimRateioComisaoVenda", "<RCLCONTRATO>1</RCLCONTRATO><RCLSEQUENCIA>3</RCLSEQUENCIA>"
				+ "<RCLAPLICARSOBRE>CA</RCLAPLICARSOBRE><RCLPERCENTUAL>10</RCLPERCENTUAL>"), "\"Valor\" não foi calculado");
		// The refused saves stored nothing, so only the two shares remain.
		assertEquals(2, rows("SELECT RCLSEQUENCIA FROM TIMRCL").size());
	}

	@Test
	public void parcelamentoVendaTotalsQuantityTimesValue() throws Exception {
		// The installed value is quantity times installment: 10 × 1500 = 15000.
		Element parcela = saved(crud("save", "TimParcelamento", "<QPVCONTRATO>1</QPVCONTRATO><QPVQUANTIDADE>10</QPVQUANTIDADE><QPVVALORPARCELA>1500</QPVVALORPARCELA>"));
		assertEquals("15000", parcela.getChildText("QPVVALORPARCELADO"));
		// Only the quantity changes; the stored installment value gives 12 × 1500 = 18000.
		saved(crud("save", "TimParcelamento", "<QPVCONTRATO>1</QPVCONTRATO><QPVSEQUENCIA>" + parcela.getChildText("QPVSEQUENCIA") + "</QPVSEQUENCIA><QPVQUANTIDADE>12</QPVQUANTIDADE>"));
		assertEquals(0, new BigDecimal("18000").compareTo((BigDecimal) row("SELECT QPVVALORPARCELADO FROM TIMQPV").get("QPVVALORPARCELADO")));
	}

	@Test
	public void checkListOfASaleMustBeConcludedBeforeTheContract() throws Exception {
		contrato();
		saved(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAESTAGIO>PR</CLAESTAGIO><CLADATAASSINATURA>05/12/2026</CLADATAASSINATURA>"));
		// CO needs a checklist; 339 shows a sale checklist needs its contract.
		refused(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAESTAGIO>CO</CLAESTAGIO>"), "precisa ter um checklist");
		refused(crud("save", "TimCheckList", "<CHKTIPOCONTRATO>V</CHKTIPOCONTRATO>"), "\"Contrato de venda de imóvel\"");

		Element chk = saved(crud("save", "TimCheckList", "<CHKTIPOCONTRATO>V</CHKTIPOCONTRATO><CHKCONTRATOCLA>1</CHKCONTRATOCLA>"));
		String nu = chk.getChildText("CHKNUCHECK");
		assertNotNull(chk.getChildText("CHKDTINC"));
		// Saving the checklist writes its number back into the contract.
		assertEquals(nu, row("SELECT CLANUCHECKLIST FROM TIMCLA").get("CLANUCHECKLIST").toString());
		refused(crud("save", "TimCheckList", "<CHKTIPOCONTRATO>V</CHKTIPOCONTRATO><CHKCONTRATOCLA>1</CHKCONTRATOCLA>"), "Já existe um checklist");

		// A mandatory item starts unmarked; marking it stamps CHIDTMARCADO, but the contract still
		// waits for the checklist to be concluded.
		sql("INSERT INTO TIMCHI (CHICHKNUCHECK, CHINUITEM, CHIOBIGATORIO, CHIMARCADO) VALUES (" + nu + ", 1, 'S', 'N')");
		saved(crud("save", "TimItensCheckList", "<CHICHKNUCHECK>" + nu + "</CHICHKNUCHECK><CHINUITEM>1</CHINUITEM><CHIMARCADO>S</CHIMARCADO>"));
		assertNotNull(row("SELECT CHIDTMARCADO FROM TIMCHI").get("CHIDTMARCADO"));
		refused(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAESTAGIO>CO</CLAESTAGIO>"), "concluir o checklist");

		saved(crud("save", "TimCheckList", "<CHKNUCHECK>" + nu + "</CHKNUCHECK><CHKCONCLUIDO>S</CHKCONCLUIDO>"));
		// A concluded checklist locks its items against changes and removal.
		refused(crud("save", "TimItensCheckList", "<CHICHKNUCHECK>" + nu + "</CHICHKNUCHECK><CHINUITEM>1</CHINUITEM><CHIMARCADO>N</CHIMARCADO>"), "já concluído não pode ser alterado");
		refused(crud("remove", "TimItensCheckList", "<CHICHKNUCHECK>" + nu + "</CHICHKNUCHECK><CHINUITEM>1</CHINUITEM>"), "não pode ser excluído");
		saved(crud("save", "TimContratoVenda", "<CLACODIGO>1</CLACODIGO><CLAESTAGIO>CO</CLAESTAGIO>"));

		refused(crud("remove", "TimCheckList", "<CHKNUCHECK>" + nu + "</CHKNUCHECK>"), "no estágio Contrato");
	}

	@Test
	public void removingTheChecklistOfAProposalFreesTheContract() throws Exception {
		contrato();
		String nu = saved(crud("save", "TimCheckList", "<CHKTIPOCONTRATO>V</CHKTIPOCONTRATO><CHKCONTRATOCLA>1</CHKCONTRATOCLA>")).getChildText("CHKNUCHECK");
		saved(crud("remove", "TimCheckList", "<CHKNUCHECK>" + nu + "</CHKNUCHECK>"));
		assertEquals(null, row("SELECT CLANUCHECKLIST FROM TIMCLA").get("CLANUCHECKLIST"));
	}
}
