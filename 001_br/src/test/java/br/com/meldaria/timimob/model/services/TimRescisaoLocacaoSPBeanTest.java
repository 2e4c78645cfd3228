/*
 * Drives the termination of rental contract 1 from start to finish through the inherited rental
 * helpers, then checks the rows it leaves behind. Setup calls the shared contract, generation and
 * routine helpers. It then sets property 100's condominium to 300 with type RC and saves a
 * termination dated two months and ten days after INICIO. The first test runs gerarRescisao,
 * efetivarRescisao and cancelarRescisao in that order, and each step relies on the state the
 * previous one left. Expected amounts are recomputed with BigDecimal from INICIO, so they follow
 * its calendar.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Termination of contract 1: the rent of the days since the last rent, the condominium of those days and its
 * commission, the contractual fine (1/120 of the rent a day up to the end of the term) made into a closing title and
 * the fine's titles; and its cancellation.
 */
public class TimRescisaoLocacaoSPBeanTest extends RotinasLocacao {
	/**
	 * The termination falls inside the third rental period, so both the partial rent and the fine
	 * for the remaining term are non-zero.
	 */
	static final LocalDate RESCISAO = INICIO.plusMonths(2).plusDays(10);

	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
		rotinas();
		sql("UPDATE TIMIMV SET AD_IMVTIPOPAGCONDOMINIO = 'RC', IMVDFVLCONDOMINIO = 300 WHERE IMVCODIGO = 100");
		saved("TimRescisaoLoc", "<RECCONTRATOLOC>1</RECCONTRATOLOC><RECDTRESCISAO>" + dmy(RESCISAO) + "</RECDTRESCISAO><RECGEROURESCISAO>N</RECGEROURESCISAO>");
	}

	/**
	 * Calls a termination service method on termination 1 and returns its response element, which
	 * the tests pass to ok or refused.
	 */
	static Element rescisao(String metodo) throws Exception {
		return call("TimRescisaoLocacaoSP." + metodo, "<params recCodigo='1'/>");
	}

	/**
	 * Rounds to cents, half up; for example, 733.3333 becomes 733.33.
	 */
	static BigDecimal r2(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP);
	}

	@Test
	public void chargesThePartialRentCondominiumAndFineInAClosingTitleAndCancelUndoesIt() throws Exception {
		ok(rescisao("gerarRescisao"));

		MathContext mc = MathContext.DECIMAL64;
		LocalDate ultimoPeriodo = INICIO.plusMonths(2); // the rent paid until the day before; since then, 11 days
		// Eleven days, because the last period starts at INICIO plus two months and the
		// termination comes ten days later, counting both ends; with a 30-day month, 2000 / 30 ×
		// 11 = 733.33.
		BigDecimal parcial = r2(new BigDecimal(2000).divide(new BigDecimal(ultimoPeriodo.lengthOfMonth()), MathContext.DECIMAL128).multiply(new BigDecimal(11)));
		// The daily condominium divides 300 by the days from the last period's start to the day
		// before the next period (29 in a 30-day month) and charges 10 of them: 300 / 29 × 10 =
		// 103.45.
		BigDecimal condominio = r2(new BigDecimal(300).divide(new BigDecimal(ChronoUnit.DAYS.between(ultimoPeriodo, INICIO.plusMonths(3).minusDays(1))), mc)
				.multiply(new BigDecimal(10), mc));
		// 1/120 enters as the decimal form of a double, and each product is rounded to DECIMAL64
		// before the final rounding to cents; the day count runs to the day before the twelfth
		// month.
		BigDecimal multa = r2(new BigDecimal(2000).multiply(BigDecimal.valueOf(1D / 120D), mc)
				.multiply(new BigDecimal(ChronoUnit.DAYS.between(RESCISAO, INICIO.plusMonths(12).minusDays(1))), mc));
		List<Map<String, Object>> movimentos = rows("SELECT * FROM TIMRCM ORDER BY RCMCODIGO");
		assertEquals(5, movimentos.size());
		assertValor(parcial.toPlainString(), movimentos.get(0).get("RCMVALOR"));
		assertEquals(ts(ultimoPeriodo), movimentos.get(0).get("RCMDTINICIO"));
		assertValor(condominio.toPlainString(), movimentos.get(1).get("RCMVALOR"));
		// Dividing by ten is exact, so only the half-up rounding applies: 103.45 gives 10.35.
		assertValor(r2(condominio.divide(BigDecimal.TEN)).toPlainString(), movimentos.get(2).get("RCMVALOR")); // 10% commission
		assertEquals("A", movimentos.get(2).get("RCMREPASSAPARA"));
		// the fine completes the month's rent in the closing title, the rest goes in titles of their own
		assertValor(new BigDecimal(2000).subtract(parcial).toPlainString(), movimentos.get(3).get("RCMVALOR"));
		// Movements 3 and 4 together make up the whole fine: (2000 − parcial) + (multa − 2000 +
		// parcial) = multa.
		assertValor(multa.subtract(new BigDecimal(2000)).add(parcial).toPlainString(), movimentos.get(4).get("RCMVALOR"));
		assertEquals("S", movimentos.get(4).get("RCMGERAALUG"));

		// A payment date ten days after the termination becomes the closing title's due date,
		// checked below.
		sql("UPDATE TIMREC SET RECDTPAGAMENTO = DATEADD(DAY, 10, RECDTRESCISAO)");
		ok(rescisao("efetivarRescisao"));
		List<Map<String, Object>> titulos = titulos("TIMRESCISAOLOC = 1");
		assertEquals("FC", titulos.get(0).get("TIMORIGEM"));
		assertEquals(ts(RESCISAO.plusDays(10)), titulos.get(0).get("DTVENC"));
		// The partial rent plus the fine's share in this title comes to one full rent of 2000, and
		// the condominium is added on top.
		assertValor(new BigDecimal(2000).add(condominio).toPlainString(), titulos.get(0).get("VLRDESDOB")); // rent 2000 + condominium
		BigDecimal restoMulta = BigDecimal.ZERO;
		// Sums every title after the closing one.
		for (Map<String, Object> titulo : titulos.subList(1, titulos.size()))
			restoMulta = restoMulta.add((BigDecimal) titulo.get("VLRDESDOB"));
		assertValor(multa.subtract(new BigDecimal(2000)).add(parcial).toPlainString(), restoMulta);
		assertValor("2000", titulos.get(1).get("VLRDESDOB"));
		assertEquals("S", rows("SELECT RECGEROURESCISAO FROM TIMREC").get(0).get("RECGEROURESCISAO"));

		// Cancelling removes every title of the termination, resets the generated flag and clears
		// the lease's closing date.
		ok(rescisao("cancelarRescisao"));
		assertEquals(0, titulos("TIMRESCISAOLOC = 1").size());
		assertEquals("N", rows("SELECT RECGEROURESCISAO FROM TIMREC").get(0).get("RECGEROURESCISAO"));
		assertNull(rows("SELECT LOCDATAENCERRAMENTO FROM TIMLOC WHERE LOCCODIGO = 1").get(0).get("LOCDATAENCERRAMENTO"));
	}

	@Test
	public void linkedExpensesComeAlongAndStagesGuardTheTermination() throws Exception {
		// an expense paid by the agency, charged to the owner on a rent due after the termination
		sql("INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, VLRDESDOB, DTVENC) VALUES (500, 1, 20, -1, 150, CURRENT_DATE)",
				"INSERT INTO TIMDTL (DTLPARCELA, DTLCODIGO, DTLHISTORICO, DTLRECEBEDE, DTLREPASSAPARA, DTLVALOR, DTLCONTRATOLOC, DTLNEGOCIACAO, DTLORIGEM, DTLFINDESP)"
						+ " VALUES (5, 9, 13, 'L', 'A', 150, 1, 1, 'AL', 500)");
		ok(rescisao("gerarRescisao"));
		// The expense reaches the termination as a movement tied to finance number 500 and flagged
		// as coming from an expense.
		assertValor("150", rows("SELECT RCMVALOR FROM TIMRCM WHERE RCMFINDESP = 500 AND RCMORIGEMDESPESA = 'S'").get(0).get("RCMVALOR"));
		ok(call("TimRescisaoLocacaoSP.removerDtlsDespesa", "<params recCodigo='1'><nufin>500</nufin></params>"));
		assertEquals(0, rows("SELECT * FROM TIMRCM WHERE RCMFINDESP = 500").size());

		// Effectuating is refused while no payment date is set; a payment date equal to the
		// termination date is accepted.
		refused(rescisao("efetivarRescisao"), "data de pagamento");
		sql("UPDATE TIMREC SET RECDTPAGAMENTO = RECDTRESCISAO");
		ok(rescisao("efetivarRescisao"));
		// Once the termination is effectuated, generating again is refused, and so is saving a
		// second termination for the same contract.
		refused(rescisao("gerarRescisao"), "rescisão efetivada");
		refused("save", "TimRescisaoLoc", "<RECCONTRATOLOC>1</RECCONTRATOLOC><RECDTRESCISAO>" + dmy(RESCISAO) + "</RECDTRESCISAO>", "Já existe uma Rescisão");
	}
}
