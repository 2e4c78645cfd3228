/*
 * Exercises the TimRenegParcelasSP flow on contract 200 from ParcelasLoteTest. Overdue
 * installments are taken into a renegotiation, new terms are saved, and the new installments are
 * generated and recalculated. The renegotiation is then effectuated and cancelled, and every step
 * is checked through the rows it leaves. The calls depend on order: installments must be generated
 * before they can be recalculated, and only an effectuated renegotiation can be cancelled.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

/** Renegotiation of chosen installments of a lot sale contract (TimRenegParcelasSP) and the listeners of its screens. */
public class TimRenegParcelasSPBeanTest extends ParcelasLoteTest {

	/**
	 * Parameters naming renegotiation 1, the one incluir creates.
	 */
	private static final String RENEG = "<params rencodigo='1'/>";

	/** Contract 200's overdue installments 4 and 5 (due two months and one month ago) renegotiated. */
	private static void incluir() throws Exception {
		// The first renegotiation created gets code 1, which RENEG relies on.
		assertEquals("1", ok("TimRenegParcelasSP.incluirRenegParcelas", "<params contrato='200' nufins='2004, 2005'/>").getAttributeValue("rencodigo"));
	}

	@Test
	public void renegotiationCorrectsTheOriginalsAndReplacesThemByTheNewInstallments() throws Exception {
		incluir();
		// Right after inclusion the renegotiation is in stage CA.
		Map<String, Object> reneg = rows("SELECT RENESTAGIO, RENVLRJUROS, RENVLRMULTA, RENVLRTOTAL, RENUSUINCLUSAO FROM TIMREN").get(0);
		assertEquals("CA", reneg.get("RENESTAGIO"));
		assertNear(new BigDecimal("20.00"), (BigDecimal) reneg.get("RENVLRMULTA"), "0.5"); // 2% of each, corrected
		BigDecimal total = (BigDecimal) reneg.get("RENVLRTOTAL");
		// The originals sum to 1000, so the total is 1000 plus the computed interest and fine. A
		// fine near 20 is 2% of 1000.
		assertEquals(new BigDecimal("1000.00").add((BigDecimal) reneg.get("RENVLRJUROS")).add((BigDecimal) reneg.get("RENVLRMULTA")), total);
		// Both originals end above 500 once corrected.
		assertEquals(2, rows("SELECT REONUFIN FROM TIMREO WHERE REOVLRTOTAL > 500").size());

		// New terms: one down payment of 100 due tomorrow and three installments starting one
		// month after M10.
		save("TimRenegParcelas", "<RENCODIGO>1</RENCODIGO><RENVLRENTRADA>100</RENVLRENTRADA><RENQTDENTRADA>1</RENQTDENTRADA><RENDTENTRADA>" + today(1)
				+ "</RENDTENTRADA><RENQTDPARCELA>3</RENQTDPARCELA><RENDTPARCELA>" + date(M10.plusMonths(1)) + "</RENDTPARCELA>");
		ok("TimRenegParcelasSP.gerarParcelas", RENEG);
		ok("TimRenegParcelasSP.recalcularReneg", RENEG);
		ok("TimRenegParcelasSP.recalcularParcelas", RENEG);

		// One down payment plus three installments make the four new rows, and their amortisation
		// adds exactly to the total.
		assertEquals(4, rows("SELECT REPSEQ FROM TIMREP").size());
		assertEquals(total, number("SELECT SUM(REPVLRAMORT) FROM TIMREP"));
		assertEquals(new BigDecimal("100.00"), number("SELECT REPVLRDESDOB FROM TIMREP WHERE REPTIMORIGEM = 'EN'"));

		ok("TimRenegParcelasSP.efetivar", RENEG);

		// Effectuation turns originals 2004 and 2005 into RECDESP 0 and writes the new
		// installments as receivables that sum to the total.
		assertEquals(2, rows("SELECT NUFIN FROM TGFFIN WHERE NUFIN IN (2004, 2005) AND RECDESP = 0").size());
		assertEquals(total, number("SELECT SUM(F.VLRDESDOB) FROM TGFFIN F INNER JOIN TIMREP R ON R.REPNUFIN = F.NUFIN WHERE F.RECDESP = 1"));
		assertEquals("EF", rows("SELECT RENESTAGIO FROM TIMREN").get(0).get("RENESTAGIO"));
		assertHas(refused("save", "TimRenegParcelas", "<RENCODIGO>1</RENCODIGO><RENVLRDESC>10</RENVLRDESC>"), "efetivada ou cancelada");
		assertHas(refused("save", "TimRenegNovaParcela", "<REPRENEG>1</REPRENEG><REPVLRDESDOB>10</REPVLRDESDOB>"), "efetivada ou cancelada");
		assertHas(refused("remove", "TimRenegParcelaOrigem", "<REORENEG>1</REORENEG><REONUFIN>2004</REONUFIN>"), "efetivada");

		ok("TimRenegParcelasSP.cancelar", RENEG);

		// Cancellation brings the contract's open receivables back to 4500 and sets stage CN. A
		// second cancel fails because the stage is no longer EF.
		assertAmount("4500", number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 200 AND RECDESP = 1 AND DHBAIXA IS NULL"));
		assertEquals("CN", rows("SELECT RENESTAGIO FROM TIMREN").get(0).get("RENESTAGIO"));
		assertHas(error("TimRenegParcelasSP.cancelar", RENEG), "diferente de \"Efetivada\"");
	}

	@Test
	public void installmentsAreAskedForBeforeTheyCanBeMadeOrRecalculated() throws Exception {
		incluir();

		// gerarParcelas fails until the number of installments is set, and recalcularParcelas
		// fails until installments exist.
		assertHas(error("TimRenegParcelasSP.gerarParcelas", RENEG), "Qtd. parcelas");
		save("TimRenegParcelas", "<RENCODIGO>1</RENCODIGO><RENQTDPARCELA>3</RENQTDPARCELA><RENDTPARCELA>" + date(M10.plusMonths(1)) + "</RENDTPARCELA>");
		assertHas(error("TimRenegParcelasSP.recalcularParcelas", RENEG), "Não existem parcelas geradas");
		// Settling 2005 before recalculating drops it, leaving only 2004 among the originals.
		sql("UPDATE TGFFIN SET DHBAIXA = SYSDATE WHERE NUFIN = 2005");
		ok("TimRenegParcelasSP.recalcularReneg", RENEG);
		assertEquals(1, rows("SELECT REONUFIN FROM TIMREO").size()); // a settled original leaves the renegotiation
	}
}
