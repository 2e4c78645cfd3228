/*
 * Drives contract 100 through its transfer and rescission flows and checks the rows each service
 * action leaves in the financial (TGFFIN), contract and lot tables. Each test first saves a header
 * record (TimTransferencia or TimRescisao). It then calls the TimVendaLoteSP actions through ok or
 * error with TRANSF or RESCISAO as parameters. The order matters: an action called before its
 * record reaches the needed stage is expected to fail. The contract is expected to start with
 * buyer 10 and open installments summing 6000.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

/** Transfer of a lot sale contract to new buyers, its rescission and the devolution to the buyer (TimVendaLoteSP). */
public class TransferenciaRescisaoLoteTest extends ParcelasLoteTest {

	/**
	 * Both parameter strings name record 1, so they rely on the first transfer or rescission saved
	 * in each test getting code 1.
	 */
	private static final String TRANSF = "<params transf='1' contrato='100'/>";
	private static final String RESCISAO = "<params rescisao='1' contrato='100'/>";
	/**
	 * Sums the still-unsettled receivables (RECDESP = 1, no DHBAIXA) of origin FI for contract
	 * 100. Callers append further AND terms, so the query must stay a bare WHERE clause with no
	 * ORDER BY.
	 */
	private static final String ABERTAS = "SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 100 AND RECDESP = 1 AND DHBAIXA IS NULL AND TIMORIGEM = 'FI'";

	@Test
	public void transferMovesTheOpenInstallmentsToTheNewBuyer() throws Exception {
		Element transf = save("TimTransferencia", "<TLVCONTRATO>100</TLVCONTRATO><TLVDATA>" + today(0) + "</TLVDATA><TLVESTAGIO>CA</TLVESTAGIO>");
		// compareTo returning 1 asserts that the fee is strictly above 240, so an uncorrected 2%
		// would fail here.
		assertEquals(1, new BigDecimal(transf.getChildText("TLVTXTRANSF")).compareTo(new BigDecimal("240"))); // 2% of 12.000,00 corrected
		assertEquals("10", rows("SELECT TVPPESSOA FROM TIMTVP").get(0).get("TVPPESSOA").toString()); // the buyers before it
		// Effectivating with no new buyer registered must be refused.
		assertHas(error("TimVendaLoteSP.efetivarTransf", TRANSF), "novos compradores");

		save("TimNovoComprador", "<TNPTRANSFERENCIA>1</TNPTRANSFERENCIA><TNPCONTRATO>100</TNPCONTRATO><TNPPESSOA>30</TNPPESSOA><TNPBOLETO>S</TNPBOLETO>");
		// Effectivation succeeds only after buyer 30 is added, with TNPBOLETO S.
		ok("TimVendaLoteSP.efetivarTransf", TRANSF);

		assertEquals("30", rows("SELECT LVCCLIENTE FROM TIMLVC WHERE LVCCONTRATO = 100").get(0).get("LVCCLIENTE").toString());
		// All 6000 of open installments now sit under buyer 30.
		assertAmount("6000", number(ABERTAS + " AND CODPARC = 30"));
		assertEquals(6, rows("SELECT NUFIN FROM TGFFIN WHERE TIMCONTRATOLTV = 100 AND RECDESP = 0 AND CODPARC = 10 AND TIMORIGEM = 'FI'").size());
		// the old buyer's debt is closed: the open ones joined (NR) and compensated against a payable (CR)
		assertAmount("6000", number("SELECT SUM(VLRBAIXA) FROM TGFFIN WHERE TIMORIGEM = 'NR' AND DHBAIXA IS NOT NULL"));
		assertAmount("6000", number("SELECT SUM(VLRBAIXA) FROM TGFFIN WHERE TIMORIGEM = 'CR' AND RECDESP = -1"));
		// The six installments of buyer 30 must each be linked in TIMLDT.
		assertEquals(6, rows("SELECT LDTPARCELA FROM TIMLDT D INNER JOIN TGFFIN F ON F.NUFIN = D.LDTPARCELA WHERE F.CODPARC = 30").size());
		assertEquals("EF", rows("SELECT TLVESTAGIO FROM TIMTLV").get(0).get("TLVESTAGIO"));
		assertEquals(1, rows("SELECT SACCODIGO FROM TIMSAC WHERE SACVENDALOTE = 100").size());
		// Once the transfer is effective, its buyer lists are frozen and the transfer record can
		// no longer be removed.
		assertHas(refused("save", "TimNovoComprador", "<TNPTRANSFERENCIA>1</TNPTRANSFERENCIA><TNPCONTRATO>100</TNPCONTRATO><TNPPESSOA>20</TNPPESSOA>"),
				"transferência efetivada");
		assertHas(refused("remove", "TimAntigoComprador", "<TVPTRANSFERENCIA>1</TVPTRANSFERENCIA><TVPCONTRATO>100</TVPCONTRATO><TVPPESSOA>10</TVPPESSOA>"),
				"transferência efetivada");
		assertHas(refused("remove", "TimTransferencia", "<TLVSEQUENCIA>1</TLVSEQUENCIA><TLVCONTRATO>100</TLVCONTRATO>"), "excluir apenas");
	}

	@Test
	public void aTransferInRegistrationCanBeCancelled() throws Exception {
		save("TimTransferencia", "<TLVCONTRATO>100</TLVCONTRATO><TLVDATA>" + today(0) + "</TLVDATA><TLVESTAGIO>CA</TLVESTAGIO>");
		// The same record is saved again under key 1, this time with stage CN.
		save("TimTransferencia", "<TLVSEQUENCIA>1</TLVSEQUENCIA><TLVCONTRATO>100</TLVCONTRATO><TLVESTAGIO>CN</TLVESTAGIO>");
		assertEquals("CN", rows("SELECT TLVESTAGIO FROM TIMTLV").get(0).get("TLVESTAGIO"));
		// CN is final, so moving the record to EF afterwards is refused.
		assertHas(refused("save", "TimTransferencia", "<TLVSEQUENCIA>1</TLVSEQUENCIA><TLVCONTRATO>100</TLVCONTRATO><TLVESTAGIO>EF</TLVESTAGIO>"),
				"efetivada ou cancelada");
	}

	@Test
	public void rescissionCompensatesTheOpenInstallmentsAndReturnsWhatWasPaid() throws Exception {
		// Worked numbers: 6000 paid minus 600 discounted gives a total of 5400. Split into 2
		// installments, that is 2700 each, and 600/6000 is the 10.00 percent.
		Element rescisao = save("TimRescisao", "<DLVCONTRATO>100</DLVCONTRATO><DLVVALORPAGO>6000</DLVVALORPAGO><DLVVALORDESCONTADO>600</DLVVALORDESCONTADO>"
				+ "<DLVQTDPARCELAS>2</DLVQTDPARCELAS><DLVPROVISAO>PA</DLVPROVISAO><DLVPRIMEIRAPARCELA>" + date(M10.plusMonths(1)) + "</DLVPRIMEIRAPARCELA>");
		assertEquals("CA", rescisao.getChildText("DLVESTAGIO"));
		assertEquals("5400.00", rescisao.getChildText("DLVVALORTOTAL"));
		assertEquals("2700.00", rescisao.getChildText("DLVLRPARCELA"));
		assertEquals("10.00", rescisao.getChildText("DLVVLRPERCDESCONTADO"));
		assertHas(error("TimVendaLoteSP.efetivarDevolucao", RESCISAO), "Cadastro"); // only once rescinded

		ok("TimVendaLoteSP.efetivarRescisao", RESCISAO);

		// SUM over no matching rows gives null, so every open FI installment was closed.
		assertEquals(null, number(ABERTAS));
		assertAmount("6000", number("SELECT SUM(VLRBAIXA) FROM TGFFIN WHERE TIMORIGEM = 'NR' AND TIMRESCISAOLTV = 1"));
		// The 5400 to return first exists only as a payable provision (DP, PROVISAO S).
		assertAmount("5400", number("SELECT VLRDESDOB FROM TGFFIN WHERE TIMORIGEM = 'DP' AND PROVISAO = 'S' AND RECDESP = -1"));
		Map<String, Object> contrato = rows("SELECT LTVESTAGIO, LTESITUACAO FROM TIMLTV INNER JOIN TIMLTE ON LTECODIGO = LTVLOTE WHERE LTVCODIGO = 100").get(0);
		assertEquals("CA", contrato.get("LTVESTAGIO"));
		assertEquals("RR", contrato.get("LTESITUACAO"));
		assertHas(refused("save", "TimRescisao", "<DLVCODIGO>1</DLVCODIGO><DLVCONTRATO>100</DLVCONTRATO><DLVVALORTOTAL>1</DLVVALORTOTAL>"), "efetivada");
		assertHas(refused("remove", "TimRescisao", "<DLVCODIGO>1</DLVCODIGO><DLVCONTRATO>100</DLVCONTRATO>"), "excluir apenas");

		// Devolution turns the provision into two real DR installments of 2700 and removes the DP
		// row, as the next two checks confirm.
		assertEquals("Parcelas Geradas com Sucesso!.", ok("TimVendaLoteSP.efetivarDevolucao", RESCISAO).getAttributeValue("message"));

		assertEquals(2, rows("SELECT NUFIN FROM TGFFIN WHERE TIMORIGEM = 'DR' AND VLRDESDOB = 2700 AND TIMRESCISAOLTV = 1").size());
		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN WHERE TIMORIGEM = 'DP'").size());
		// A second devolution for the same rescission is refused.
		assertHas(error("TimVendaLoteSP.efetivarDevolucao", RESCISAO), "já foram geradas");

		// Cancelling takes the contract stage to restore (CO) as a parameter and undoes every
		// effect: open installments return, DR/NR/CR rows go, and the lot goes back to VE.
		ok("TimVendaLoteSP.cancelarRescisao", "<params rescisao='1' contrato='100' ltvestagio='CO'/>");

		assertAmount("6000", number(ABERTAS));
		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN WHERE TIMORIGEM IN ('DR', 'NR', 'CR')").size());
		contrato = rows("SELECT LTVESTAGIO, LTESITUACAO FROM TIMLTV INNER JOIN TIMLTE ON LTECODIGO = LTVLOTE WHERE LTVCODIGO = 100").get(0);
		assertEquals("CO", contrato.get("LTVESTAGIO"));
		assertEquals("VE", contrato.get("LTESITUACAO"));
		assertEquals("CN", rows("SELECT DLVESTAGIO FROM TIMDLV").get(0).get("DLVESTAGIO"));
	}

	@Test
	public void aRescissionWithSettledDevolutionsCannotBeCancelled() throws Exception {
		// With DLVAPROVEITHASALDO S, the paid amount is kept as a balance instead of being split
		// into installments.
		save("TimRescisao", "<DLVCONTRATO>100</DLVCONTRATO><DLVVALORPAGO>6000</DLVVALORPAGO><DLVAPROVEITHASALDO>S</DLVAPROVEITHASALDO>");
		ok("TimVendaLoteSP.efetivarRescisao", RESCISAO);
		assertAmount("6000", number("SELECT VLRDESDOB FROM TGFFIN WHERE TIMORIGEM = 'DR' AND PROVISAO = 'N'")); // kept to be used on another contract
		// The refusal comes back as the message of a successful call, not as an error.
		assertHas(ok("TimVendaLoteSP.efetivarDevolucao", RESCISAO).getAttributeValue("message"), "Não é possível gerar parcelas");

		// Settling the DR rows directly in SQL is enough to make cancellation impossible.
		sql("UPDATE TGFFIN SET DHBAIXA = SYSDATE WHERE TIMORIGEM = 'DR'");
		assertHas(error("TimVendaLoteSP.cancelarRescisao", "<params rescisao='1' contrato='100' ltvestagio='CO'/>"), "parcelas Reais baixadas");
	}
}
