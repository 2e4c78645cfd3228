/*
 * Exercises the lot-sale listeners and the installments screen hooks, using the crud and saved
 * helpers and the fixtures shared with TimVendaLoteSPBeanTest. Before each test, the
 * venda_lote.sql script loads the data that contracts and proposals refer to. Most tests start
 * from contract(), which saves a contract from CONTRATO_PRICE and makes buyer 100 the slip holder
 * of contract 1. Several tests call gerarParcelas to show which changes are locked once
 * installments exist. The expected amounts are fixed strings, so they depend on the script and on
 * CONTRATO_PRICE.
 */
package br.com.meldaria.timloteamento.model.listeners;

import static br.com.meldaria.timloteamento.model.services.TimVendaLoteSPBeanTest.CONTRATO_PRICE;
import static br.com.meldaria.timloteamento.model.services.TimVendaLoteSPBeanTest.PARCELAS_PRICE;
import static br.com.meldaria.timloteamento.model.services.TimVendaLoteSPBeanTest.crud;
import static br.com.meldaria.timloteamento.model.services.TimVendaLoteSPBeanTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The listeners of the lot sale (contract, proposal, buyers, balloons, intermediates, fees, stages) and its screen hooks. */
public class VendaLoteListenersTest extends HostTest {

	@Before
	public void sale() throws Exception {
		sql("RUNSCRIPT FROM 'classpath:/br/com/meldaria/timloteamento/model/services/venda_lote.sql'");
	}

	/**
	 * Asserts status 0 and returns the message, which the tests match by fragment.
	 */
	static String refused(Element response) {
		assertEquals("0", response.getAttributeValue("status"));
		return response.getChildText("statusMessage");
	}

	/**
	 * Buyer 100 is attached to contract 1, so the contract saved just before it must receive code
	 * 1.
	 */
	private static Element contract() throws Exception {
		Element contract = saved(crud("save", "TimContratoVendaLote", "<record>" + CONTRATO_PRICE + "</record>"));
		saved(crud("save", "TimCompradorLote", "<record><LVCCONTRATO>1</LVCCONTRATO><LVCCLIENTE>100</LVCCLIENTE><LVCBOLETO>S</LVCBOLETO></record>"));
		return contract;
	}

	@Test
	public void contractListenerWorksOutTheTermsAndReservesTheLot() throws Exception {
		Element contract = contract();

		assertEquals("60000.00", contract.getChildText("LTVVALORFECHAMENTO"));
		assertEquals("3000.00", contract.getChildText("LTVTOTALDIFER")); // commission paid apart (LOTGERARECA N)
		assertEquals("51000.00", contract.getChildText("LTVVLRFINANC"));
		// Once installments are generated, these computed terms can no longer be changed, as
		// checked below.
		assertEquals("4531.29", contract.getChildText("LTVVALORPARCELA"));
		assertTrue(contract.getChildText("LTVDTULTREAJUSTE").startsWith("2027-01-15"));
		assertTrue(contract.getChildText("LTVPROXREAJUSTE").startsWith("2028-01-15"));
		// Saving the contract reserves lot 10 (RE).
		assertEquals("RE", rows("SELECT LTESITUACAO FROM TIMLTE WHERE LTECODIGO = 10").get(0).get("LTESITUACAO"));

		// Lot 12 is not available, so the same terms on that lot are refused.
		assertTrue(refused(crud("save", "TimContratoVendaLote", "<record>" + CONTRATO_PRICE.replace("<LTVLOTE>10", "<LTVLOTE>12") + "</record>"))
				.contains("diferente de \"Disponível\""));
		// A next adjustment dated before the last one is refused.
		assertTrue(refused(crud("save", "TimContratoVendaLote", "<record><LTVCODIGO>1</LTVCODIGO><LTVPROXREAJUSTE>01/01/2027</LTVPROXREAJUSTE></record>"))
				.contains("Dt. próximo reajuste"));
		assertTrue(refused(crud("remove", "TimContratoVendaLote", "<record><LTVCODIGO>1</LTVCODIGO></record>")).contains("Existe comprador"));

		// A discount of 6000 on 60000 gives 10.00%, and the financed value drops by the same
		// amount: 51000 − 6000 = 45000.
		Element discounted = saved(crud("save", "TimContratoVendaLote", "<record><LTVCODIGO>1</LTVCODIGO><LTVDESCONTO>6000</LTVDESCONTO></record>"));
		assertEquals("10.00", discounted.getChildText("LTVPERCDESCONTO"));
		assertEquals("45000.00", discounted.getChildText("LTVVLRFINANC"));

		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));
		// Once installments exist, the term fields cannot change, and stage ES is refused while
		// any installment is still open.
		assertTrue(refused(crud("save", "TimContratoVendaLote", "<record><LTVCODIGO>1</LTVCODIGO><LTVPARCELAS>24</LTVPARCELAS></record>"))
				.contains("não podem ser alterados"));
		assertTrue(refused(crud("save", "TimContratoVendaLote", "<record><LTVCODIGO>1</LTVCODIGO><LTVESTAGIO>ES</LTVESTAGIO></record>"))
				.contains("ainda existem parcelas em aberto"));
	}

	@Test
	public void proposalReservesTheLotRegistersTheProspectAndBecomesAContract() throws Exception {
		String proposal = "<record><PPVLOTE>%s</PPVLOTE><PPVESTAGIO>NE</PPVESTAGIO><PPVDTPROPOSTA>05/03/2027</PPVDTPROPOSTA>"
				+ "<PPVVALORPROPOSTA>38000</PPVVALORPROPOSTA><PPVPROSPECT>Carla Lima</PPVPROSPECT><PPVCPFCNPJ>111.222.333-44</PPVCPFCNPJ>"
				+ "<PPVCIDADE>10</PPVCIDADE><PPVIMOBILIARIA>1</PPVIMOBILIARIA><PPVCORRETOR>3</PPVCORRETOR></record>";
		// Lot 12 is already sold, and an offer of zero is refused before anything is saved.
		assertTrue(refused(crud("save", "TimPropostaVenda", String.format(proposal, 12))).contains("estágio atual: \"Vendido\""));
		assertTrue(refused(crud("save", "TimPropostaVenda", String.format(proposal, 13).replace("38000", "0"))).contains("maior que zero"));

		// The CPF is stored with its punctuation stripped.
		assertEquals("11122233344", saved(crud("save", "TimPropostaVenda", String.format(proposal, 13))).getChildText("PPVCPFCNPJ"));
		assertEquals("RE", rows("SELECT LTESITUACAO FROM TIMLTE WHERE LTECODIGO = 13").get(0).get("LTESITUACAO"));
		// Saving the proposal registers the prospect as a partner, with the region taken from city
		// 10.
		Map<String, Object> partner = rows("SELECT CODPARC, NOMEPARC, CODREG FROM TGFPAR WHERE CGC_CPF = '11122233344'").get(0);
		assertEquals("Carla Lima", partner.get("NOMEPARC"));
		assertEquals(new BigDecimal("1"), partner.get("CODREG")); // the city's region

		// Closing the proposal with stage FE creates the contract in stage PR.
		saved(crud("save", "TimPropostaVenda", "<record><PPVCODIGO>1</PPVCODIGO><PPVESTAGIO>FE</PPVESTAGIO></record>"));
		Map<String, Object> contract = rows("SELECT LTVLOTE, LTVESTAGIO, LTVPRECODOLOTE, LTVDESCONTO, LTVRECAADM, LTVPARCELAS FROM TIMLTV").get(0);
		assertEquals(new BigDecimal("13"), contract.get("LTVLOTE"));
		assertEquals("PR", contract.get("LTVESTAGIO"));
		// 4% of the lot is 1600, so the lot costs 40000, and the 38000 offer leaves a discount of
		// 2000.
		assertEquals(new BigDecimal("2000.00"), contract.get("LTVDESCONTO"));
		assertEquals(new BigDecimal("1600.00"), contract.get("LTVRECAADM")); // 4% of the lot
		// The new partner becomes the slip-holding buyer of the contract.
		assertEquals(partner.get("CODPARC"), rows("SELECT LVCCLIENTE FROM TIMLVC WHERE LVCBOLETO = 'S'").get(0).get("LVCCLIENTE"));
		assertTrue(refused(crud("save", "TimPropostaVenda", "<record><PPVCODIGO>1</PPVCODIGO><PPVESTAGIO>CA</PPVESTAGIO></record>"))
				.contains("Não é possível cancelar proposta com estágio de \"Fechada\""));
	}

	@Test
	public void buyersHaveOneSlipHolderFixedOnceInstallmentsExist() throws Exception {
		contract();
		// Only one buyer per contract may hold the slip; a second buyer without it is accepted.
		assertTrue(refused(crud("save", "TimCompradorLote", "<record><LVCCONTRATO>1</LVCCONTRATO><LVCCLIENTE>101</LVCCLIENTE><LVCBOLETO>S</LVCBOLETO></record>"))
				.contains("apenas um responsável pelo boleto"));
		saved(crud("save", "TimCompradorLote", "<record><LVCCONTRATO>1</LVCCONTRATO><LVCCLIENTE>101</LVCCLIENTE><LVCBOLETO>N</LVCBOLETO></record>"));
		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));

		// After installments exist, slip holder 100 can be neither changed nor removed, while
		// buyer 101 can still be removed.
		assertTrue(refused(crud("save", "TimCompradorLote", "<record><LVCCONTRATO>1</LVCCONTRATO><LVCCLIENTE>100</LVCCLIENTE><LVCBOLETO>N</LVCBOLETO></record>"))
				.contains("Não é permitido alterar comprador"));
		assertTrue(refused(crud("remove", "TimCompradorLote", "<record><LVCCONTRATO>1</LVCCONTRATO><LVCCLIENTE>100</LVCCLIENTE></record>"))
				.contains("Não é permitido remover comprador"));
		saved(crud("remove", "TimCompradorLote", "<record><LVCCONTRATO>1</LVCCONTRATO><LVCCLIENTE>101</LVCCLIENTE></record>"));
	}

	@Test
	public void balloonsAndIntermediatesFollowTheContractAndRecalculateIt() throws Exception {
		contract();
		// The balloon's month has bounds: 03/2027 is before the allowed month, and 05/2028 is
		// after the last installment in 03/2028.
		assertTrue(refused(crud("save", "TimBalao", "<record><BALCONTRATO>1</BALCONTRATO><BALDTVENC>10/03/2027</BALDTVENC><BALVALOR>1000</BALVALOR></record>"))
				.contains("mês igual ou posterior"));
		assertTrue(refused(crud("save", "TimBalao", "<record><BALCONTRATO>1</BALCONTRATO><BALDTVENC>10/05/2028</BALDTVENC><BALVALOR>1000</BALVALOR></record>"))
				.contains("não pode ser posterior"));
		// The day is dropped, so a balloon for 20/12/2027 is stored on 2027-12-01 and 05/12/2027
		// counts as a second balloon in that month.
		assertTrue(saved(crud("save", "TimBalao", "<record><BALCONTRATO>1</BALCONTRATO><BALDTVENC>20/12/2027</BALDTVENC><BALVALOR>3000</BALVALOR></record>"))
				.getChildText("BALDTVENC").startsWith("2027-12-01"));
		assertTrue(refused(crud("save", "TimBalao", "<record><BALCONTRATO>1</BALCONTRATO><BALDTVENC>05/12/2027</BALDTVENC><BALVALOR>3000</BALVALOR></record>"))
				.contains("mais de uma parcela balão"));
		// An intermediate in 01/2027 comes too early; one in 06/2027 is accepted.
		assertTrue(refused(crud("save", "TimIntermediaria", "<record><INTCONTRATO>1</INTCONTRATO><INTDTVENC>10/01/2027</INTDTVENC><INTVALOR>1000</INTVALOR></record>"))
				.contains("igual ou posterior"));
		saved(crud("save", "TimIntermediaria", "<record><INTCONTRATO>1</INTCONTRATO><INTDTVENC>10/06/2027</INTDTVENC><INTVALOR>2000</INTVALOR></record>"));

		// Price: balloon and intermediate brought to present value at 1% a month, off the financed value
		Map<String, Object> terms = rows("SELECT LTVVLRTOTALBALAO, LTVVLRTOTALINTERMED, LTVVALORPARCELA FROM TIMLTV").get(0);
		// Both amounts are discounted monthly from 03/2027: 3000 / 1.01^9 = 2743.02 for December
		// and 2000 / 1.01^3 = 1941.18 for June, which lowers the installment from 4531.29 to
		// 4115.10.
		assertEquals(new BigDecimal("2743.02"), terms.get("LTVVLRTOTALBALAO"));
		assertEquals(new BigDecimal("1941.18"), terms.get("LTVVLRTOTALINTERMED"));
		assertEquals(new BigDecimal("4115.10"), terms.get("LTVVALORPARCELA"));

		// Removing the balloon sets its total to zero; once installments are generated, the
		// intermediate can no longer be removed.
		saved(crud("remove", "TimBalao", "<record><BALCONTRATO>1</BALCONTRATO><BALSEQ>1</BALSEQ></record>"));
		assertEquals(new BigDecimal("0.00"), rows("SELECT LTVVLRTOTALBALAO FROM TIMLTV").get(0).get("LTVVLRTOTALBALAO"));
		ok(call("TimVendaLoteSP.gerarParcelas", PARCELAS_PRICE));
		assertTrue(refused(crud("remove", "TimIntermediaria", "<record><INTCONTRATO>1</INTCONTRATO><INTSEQ>1</INTSEQ></record>"))
				.contains("após a geração das parcelas"));
	}

	@Test
	public void aBalloonBeforeTheLastInstallmentMonthKeepsTheContractSavable() throws Exception {
		contract(); // 12 installments from 15/04/2027: the last one falls due in 03/2028
		// February 2028 falls within the installment months, so saving the contract again with the
		// same term is accepted.
		saved(crud("save", "TimBalao", "<record><BALCONTRATO>1</BALCONTRATO><BALDTVENC>10/02/2028</BALDTVENC><BALVALOR>1000</BALVALOR></record>"));
		saved(crud("save", "TimContratoVendaLote", "<record><LTVCODIGO>1</LTVCODIGO><LTVPARCELAS>12</LTVPARCELAS></record>"));
	}

	@Test
	public void feesAndStageOptionsAreChecked() throws Exception {
		// PB is not implemented for fee type CO, DQ needs a partner, and a TR fee with neither a
		// percentage nor a value is refused; CO with CC and TXCTAXALOTE set is accepted.
		assertTrue(refused(crud("save", "TimTaxasVendas", "<record><TXCTIPO>CO</TXCTIPO><TXCORIGEMPARCEIRO>PB</TXCORIGEMPARCEIRO>"
				+ "<TXCTAXAVALOR>100</TXCTAXAVALOR></record>")).contains("Não está implementada a opção \"Responsável pelo boleto\""));
		assertTrue(refused(crud("save", "TimTaxasVendas", "<record><TXCTIPO>TR</TXCTIPO><TXCORIGEMPARCEIRO>DQ</TXCORIGEMPARCEIRO>"
				+ "<TXCTAXAVALOR>100</TXCTAXAVALOR></record>")).contains("o campo \"Parceiro\" deve ser informado"));
		assertTrue(refused(crud("save", "TimTaxasVendas", "<record><TXCTIPO>TR</TXCTIPO><TXCORIGEMPARCEIRO>PB</TXCORIGEMPARCEIRO></record>"))
				.contains("não está marcado, o campo \"% sobre o lote\" ou \"Valor\""));
		saved(crud("save", "TimTaxasVendas", "<record><TXCTIPO>CO</TXCTIPO><TXCORIGEMPARCEIRO>CC</TXCORIGEMPARCEIRO><TXCTAXALOTE>1</TXCTAXALOTE>"
				+ "<TXCNROPARCELA>1</TXCNROPARCELA><TXCQTDPARCELA>2</TXCQTDPARCELA><TXCRECDESP>-1</TXCRECDESP></record>"));

		// XX is not a valid destination stage; CO to ES is accepted.
		assertTrue(refused(crud("save", "TimOpcaoEstagio", "<record><OECOPCAOORIG>PR</OECOPCAOORIG><OECOPCAODEST>XX</OECOPCAODEST></record>"))
				.contains("\"Estágio de destino\" não é valida"));
		saved(crud("save", "TimOpcaoEstagio", "<record><OECOPCAOORIG>CO</OECOPCAOORIG><OECOPCAODEST>ES</OECOPCAODEST></record>"));
	}

	@Test
	public void installmentsScreenTakesOnlyLotOriginsAndHidesTheRentFields() throws Exception {
		contract();
		String installment = "<record><TIMCONTRATOLTV>1</TIMCONTRATOLTV><TIMORIGEM>%s</TIMORIGEM><RECDESP>1</RECDESP><CODPARC>100</CODPARC>"
				+ "<DTVENC>10/05/2027</DTVENC><VLRDESDOB>250</VLRDESDOB></record>";
		// Origin AL cannot be entered by hand on this screen; MF is kept as given.
		assertTrue(refused(crud("save", "TimParcelasLoteamento", String.format(installment, "AL"))).contains("podem ser inseridas manualmente"));
		assertEquals("MF", saved(crud("save", "TimParcelasLoteamento", String.format(installment, "MF"))).getChildText("TIMORIGEM"));

		// TDDCAM hides both fields, and the timVisible property given only to TIMPARCELA overrides
		// that, as the form checks below show.
		sql("UPDATE TDDCAM SET VISIVEL = 'N' WHERE NOMETAB = 'TGFFIN' AND NOMECAMPO IN ('TIMPARCELA', 'TIMORIGEM')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) SELECT NUCAMPO, 'timVisible', 'S' FROM TDDCAM WHERE NOMETAB = 'TGFFIN' AND NOMECAMPO = 'TIMPARCELA'");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Main.form writes the screen definition to the stream and returns 0 here.
		assertEquals(0, Main.form("TimParcelasLoteamento", new PrintStream(out, true, "UTF-8")));
		String form = out.toString("UTF-8");
		// The lot contract field is present, and the rent contract and rent value fields are
		// absent.
		assertTrue(form.contains("name=\"TIMCONTRATOLTV\"") && !form.contains("\"TIMCONTRATOLOC\"") && !form.contains("\"TIMVLRALUGUEL\""));
		assertTrue(form.contains("<field name=\"TIMPARCELA\" label=\"TIMPARCELA\" visible=\"S\""));
		assertTrue(form.contains("<field name=\"TIMORIGEM\" label=\"Origem (TimImob)\" visible=\"N\""));
		// The rent detail relation is hidden, the lot detail relation is shown, and the
		// personalized filter button is not used.
		assertTrue(form.contains("<relation name=\"TimDetalhamento\" visible=\"N\"") && form.contains("<relation name=\"TimDetalhamentoLoteamento\" visible=\"S\""));
		assertTrue(form.contains("<button name=\"PersonalizedFilter\" use=\"N\""));
	}
}
