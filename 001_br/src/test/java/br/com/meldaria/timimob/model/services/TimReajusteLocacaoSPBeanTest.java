/*
 * Checks the rent readjustment for contracts readjusted every six months. vincularContratos links
 * the contracts due in the readjustment month with the accumulated index, and efetivarReajuste
 * adds a correction to each rent due on or after that date. It also updates the negotiation's
 * current rent and the contract's dates, while cancelarReajuste puts all of it back. Stages go
 * from CA through EF to CN, and the service refuses calls made out of order, a second readjustment
 * for the same month, and cancelling once a readjusted rent has been settled.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Rent readjustment: the contracts due in a month are linked with the index accumulated over their period (here half
 * a year), the rents due from their readjustment date on get a readjustment detail, and a cancellation undoes it.
 */
public class TimReajusteLocacaoSPBeanTest extends RotinasLocacao {
	/**
	 * The readjustment date, six months after INICIO; the registered readjustment uses the first
	 * day of its month.
	 */
	static final LocalDate REAJUSTE = INICIO.plusMonths(6);
	/**
	 * Expected percentage: (1 + taxa(6)) - 1 times 100, to 5 decimals. For example, a rate of
	 * 0.030378 gives "3.03775" after HALF_UP rounding.
	 */
	static final String TAXA = new BigDecimal(taxa(6) * 100).setScale(5, RoundingMode.HALF_UP).toPlainString();

	@Before
	public void locacoes() throws Exception {
		contratos();
		// Setting every contract to semiannual makes both of them due at REAJUSTE.
		sql("UPDATE TIMLOC SET LOCREAJUSTE = 'SE'");
		gerar(1);
		gerar(2);
		rotinas();
		saved("TimReajusteLocacao", "<RLODHREAJUSTE>" + dmy(REAJUSTE.withDayOfMonth(1)) + "</RLODHREAJUSTE><RLOESTAGIO>CA</RLOESTAGIO>");
	}

	static Element reajuste(String metodo, int reajuste) throws Exception {
		return call("TimReajusteLocacaoSP." + metodo, "<params reajuste='" + reajuste + "'/>");
	}

	@Test
	public void readjustsTheRentsFromTheReadjustmentDateByTheAccumulatedIndexAndCancelUndoesIt() throws Exception {
		Element meses = ok(call("TimReajusteLocacaoSP.getMesesFazerReajuste", ""));
		assertEquals(dmy(REAJUSTE.withDayOfMonth(1)), meses.getChildText("mes"));

		ok(reajuste("vincularContratos", 1));
		List<Map<String, Object>> contratos = rows("SELECT * FROM TIMRLC ORDER BY RLCCONTRATO");
		assertEquals(2, contratos.size());
		for (Map<String, Object> ct : contratos) {
			assertEquals("PE", ct.get("RLCESTAGIO"));
			assertValor(TAXA, ct.get("RLCTXCORR")); // (1 + 0,5%)^6 - 1
			assertValor("6", ct.get("RLCQTDMESES"));
		}

		ok(reajuste("efetivarReajuste", 1));
		// The correction applies to the 2000 rent only and is rounded to cents; rents due before
		// REAJUSTE keep their 2300.
		String correcao = new BigDecimal(2000 * taxa(6)).setScale(2, RoundingMode.HALF_UP).toPlainString();
		List<Map<String, Object>> alugueis = titulos("TIMCONTRATOLOC = 1 AND TIMORIGEM = 'AL'");
		for (Map<String, Object> aluguel : alugueis) {
			boolean reajustado = !data(aluguel.get("DTVENCINIC")).isBefore(REAJUSTE);
			assertValor(reajustado ? new BigDecimal("2300").add(new BigDecimal(correcao)).toPlainString() : "2300", aluguel.get("VLRDESDOB"));
		}
		// Contract 1 has 7 rents from the readjustment date on, while contract 2 has only 1.
		assertEquals(7, rows("SELECT * FROM TIMDTL WHERE DTLREAJUSTE = 1 AND DTLCONTRATOLOC = 1").size());
		assertEquals(1, rows("SELECT * FROM TIMDTL WHERE DTLREAJUSTE = 1 AND DTLCONTRATOLOC = 2").size());
		assertValor(new BigDecimal("2000").add(new BigDecimal(correcao)).toPlainString(),
				rows("SELECT LCRVALORALUGUELATUAL FROM TIMLCR WHERE LCRCONTRATO = 1").get(0).get("LCRVALORALUGUELATUAL"));
		Map<String, Object> contrato = rows("SELECT * FROM TIMLOC WHERE LOCCODIGO = 1").get(0);
		assertEquals(ts(REAJUSTE), contrato.get("LOCULTIMOREAJUSTE"));
		// The next base date moves six months past the readjustment; cancelling brings it back to
		// REAJUSTE.
		assertEquals(ts(REAJUSTE.plusMonths(6)), contrato.get("LOCDATABASE"));
		assertEquals("EF", rows("SELECT RLOESTAGIO FROM TIMRLO").get(0).get("RLOESTAGIO"));

		ok(reajuste("cancelarReajuste", 1));
		assertEquals(0, rows("SELECT * FROM TIMDTL WHERE DTLREAJUSTE IS NOT NULL").size());
		// After cancelling, no rent of contract 1 differs from 2300.
		assertEquals(0, rows("SELECT * FROM TGFFIN WHERE TIMCONTRATOLOC = 1 AND TIMORIGEM = 'AL' AND VLRDESDOB <> 2300").size());
		assertValor("2000", rows("SELECT LCRVALORALUGUELATUAL FROM TIMLCR WHERE LCRCONTRATO = 1").get(0).get("LCRVALORALUGUELATUAL"));
		assertEquals(ts(REAJUSTE), rows("SELECT LOCDATABASE FROM TIMLOC WHERE LOCCODIGO = 1").get(0).get("LOCDATABASE"));
		assertEquals("CN", rows("SELECT RLOESTAGIO FROM TIMRLO").get(0).get("RLOESTAGIO"));
	}

	@Test
	public void individualizarMovesAContractToItsOwnReadjustmentToBeCancelledAlone() throws Exception {
		ok(reajuste("vincularContratos", 1));
		ok(reajuste("efetivarReajuste", 1));

		// Contract 2 moves to a new readjustment, numbered 2 in the nro attribute, which keeps
		// stage EF, so it can be cancelled without touching readjustment 1.
		Element resposta = ok(call("TimReajusteLocacaoSP.individualizar", "<params reajuste='1' contrato='2'/>"));
		assertEquals("2", resposta.getAttributeValue("nro"));
		assertEquals("EF", rows("SELECT RLOESTAGIO FROM TIMRLO WHERE RLOCODIGO = 2").get(0).get("RLOESTAGIO"));
		assertValor("2", rows("SELECT RLCREAJUSTE FROM TIMRLC WHERE RLCCONTRATO = 2").get(0).get("RLCREAJUSTE"));

		ok(reajuste("cancelarReajuste", 2));
		assertEquals(0, rows("SELECT * FROM TIMDTL WHERE DTLCONTRATOLOC = 2 AND DTLREAJUSTE IS NOT NULL").size());
		assertEquals(7, rows("SELECT * FROM TIMDTL WHERE DTLCONTRATOLOC = 1 AND DTLREAJUSTE = 1").size());
		// Readjustment 1 keeps contract 1's 7 details and stays effective.
		assertEquals("EF", rows("SELECT RLOESTAGIO FROM TIMRLO WHERE RLOCODIGO = 1").get(0).get("RLOESTAGIO"));
	}

	@Test
	public void stagesAndSettledRentsGuardTheReadjustment() throws Exception {
		// Cancelling is refused while the readjustment is still in registration.
		refused(reajuste("cancelarReajuste", 1), "Em cadastro");
		// another readjustment being registered for the same month is refused
		refused("save", "TimReajusteLocacao", "<RLODHREAJUSTE>" + dmy(REAJUSTE.withDayOfMonth(1)) + "</RLODHREAJUSTE><RLOESTAGIO>CA</RLOESTAGIO>", "em cadastro");

		ok(reajuste("vincularContratos", 1));
		ok(reajuste("efetivarReajuste", 1));
		refused(reajuste("vincularContratos", 1), "Só é permitido vincular");
		refused(reajuste("efetivarReajuste", 1), "Efetivado");
		// Once effective, linking again, making effective again and removing are all refused.
		refused("remove", "TimReajusteLocacao", "<RLOCODIGO>1</RLOCODIGO>", "Não é permitido remover");

		// a readjusted rent already settled keeps the readjustment
		sql("UPDATE TGFFIN SET DHBAIXA = SYSDATE WHERE NUFIN = (SELECT MAX(DTLPARCELA) FROM TIMDTL WHERE DTLREAJUSTE = 1)");
		refused(reajuste("cancelarReajuste", 1), "baixadas ou impressas");
		// All 8 details, 7 of contract 1 and 1 of contract 2, remain: the refused cancellation
		// undoes nothing.
		assertEquals(8, rows("SELECT * FROM TIMDTL WHERE DTLREAJUSTE = 1").size());
	}
}
