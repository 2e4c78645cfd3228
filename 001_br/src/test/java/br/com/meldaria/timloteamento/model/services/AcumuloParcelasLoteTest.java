/*
 * Drives an accumulation of contract 100's overdue receivables through its stages on the fixture
 * loaded before each test. The helper saves an accumulation record and links the overdue titles.
 * The first test then recalculates, makes it effective and cancels it, checking the titles,
 * details and stage after each call. The overdue count is taken before linking so later assertions
 * can compare with it. The second test shows that efetivarAcumulo will not go ahead on stale or
 * invalid data, so any change needs recalcularParcelasAcumulo before effectuation.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

/** Accumulation of a lot sale contract's overdue installments into one (TimVendaLoteSP) and the listeners of its screens. */
public class AcumuloParcelasLoteTest extends ParcelasLoteTest {

	/**
	 * Service parameters for accumulation 1 of contract 100, the same record the refusal calls
	 * below address as ACMSEQUENCIA 1.
	 */
	private static final String ACUMULO = "<params ltvCodigo='100' acmCodigo='1'/>";
	/**
	 * Open receivables of contract 100 (RECDESP = 1, no DHBAIXA) whose first due date is before
	 * today: the titles the accumulation links.
	 */
	private static final String VENCIDAS = "SELECT NUFIN FROM TGFFIN WHERE TIMCONTRATOLTV = 100 AND RECDESP = 1 AND DHBAIXA IS NULL AND DTVENCINIC < TRUNC(SYSDATE)";

	/**
	 * Counts the overdue titles before anything changes them, saves a record in stage CA due today
	 * + 5 with a discount of 10, and links the titles; the count lets callers compare it with what
	 * was linked.
	 */
	private static int acumular() throws Exception {
		int vencidas = rows(VENCIDAS).size();
		save("TimAcumuloParcelas", "<ACMCONTRATO>100</ACMCONTRATO><ACMESTAGIO>CA</ACMESTAGIO><ACMDTVENC>" + today(5) + "</ACMDTVENC><ACMVLRDESCONTO>10</ACMVLRDESCONTO>");
		ok("TimVendaLoteSP.vincularParcelasAcumulo", ACUMULO);
		return vencidas;
	}

	@Test
	public void accumulationJoinsTheOverdueInstallmentsCorrectedAndCancellingUndoesIt() throws Exception {
		int vencidas = acumular();
		// Every linked origin row must carry both interest and fine, so their count equals the
		// overdue count.
		assertEquals(vencidas, rows("SELECT ACONUFIN FROM TIMACO WHERE ACOVLRJUROS > 0 AND ACOVLRMULTA > 0").size());
		Map<String, Object> acm = rows("SELECT ACMVLRACUMULADO, ACMVLRTOTAL, ACMUSUINCLUSAO FROM TIMACM").get(0);
		assertNear(number("SELECT SUM(ACOVLRATUAL) FROM TIMACO"), (BigDecimal) acm.get("ACMVLRACUMULADO"), "0.01");
		BigDecimal total = (BigDecimal) acm.get("ACMVLRTOTAL");
		// Exactly the accumulated value less the discount of 10 saved by acumular, with no
		// tolerance.
		assertEquals(((BigDecimal) acm.get("ACMVLRACUMULADO")).subtract(BigDecimal.TEN), total);
		ok("TimVendaLoteSP.recalcularParcelasAcumulo", ACUMULO);
		// Origin rows can't be saved by hand through the screen; the listener points to the
		// official routines.
		assertHas(refused("save", "TimParcelasOrigem", "<ACOACUMULO>1</ACOACUMULO><ACOCONTRATO>100</ACOCONTRATO><ACONUFIN>1012</ACONUFIN>"), "rotinas oficiais");

		ok("TimVendaLoteSP.efetivarAcumulo", ACUMULO);

		// After effectuation there are as many RECDESP = 0 titles for the contract as there were
		// overdue ones.
		assertEquals(vencidas, rows("SELECT NUFIN FROM TGFFIN WHERE TIMCONTRATOLTV = 100 AND RECDESP = 0").size());
		// the new title is made of the originals' details (their correction and the discount), to a cent of rounding each
		assertNear(total, number("SELECT VLRDESDOB FROM TGFFIN WHERE TIMORIGEM = 'AC' AND RECDESP = 1 AND DTVENC = TRUNC(SYSDATE) + 5"), BigDecimal.valueOf(vencidas, 2).toString());
		// The new title's value equals its details signed by LDTRECEBEDE: 'I' rows add, any other
		// subtracts.
		assertEquals(number("SELECT VLRDESDOB FROM TGFFIN WHERE TIMORIGEM = 'AC'"), number("SELECT SUM(CASE WHEN LDTRECEBEDE = 'I' THEN LDTVALOR ELSE -LDTVALOR END)"
				+ " FROM TIMLDT D INNER JOIN TGFFIN F ON F.NUFIN = D.LDTPARCELA WHERE F.TIMORIGEM = 'AC'"));
		assertEquals("EF", rows("SELECT ACMESTAGIO FROM TIMACM").get(0).get("ACMESTAGIO"));
		// In stage EF the record is locked: the listeners refuse both a save and a remove.
		assertHas(refused("save", "TimAcumuloParcelas", "<ACMSEQUENCIA>1</ACMSEQUENCIA><ACMCONTRATO>100</ACMCONTRATO><ACMVLRDESCONTO>20</ACMVLRDESCONTO>"),
				"Efetivado");
		assertHas(refused("remove", "TimAcumuloParcelas", "<ACMSEQUENCIA>1</ACMSEQUENCIA><ACMCONTRATO>100</ACMCONTRATO>"), "Efetivado");

		ok("TimVendaLoteSP.cancelarAcumulo", ACUMULO);

		// Cancelling deletes the new AC title and the RECDESP = 0 titles made at effectuation.
		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN WHERE TIMORIGEM = 'AC' OR (TIMCONTRATOLTV = 100 AND RECDESP = 0)").size());
		assertEquals(0, rows("SELECT LDTPARCELA FROM TIMLDT WHERE LDTHISTORICO = 18").size()); // the discount goes
		assertEquals("CN", rows("SELECT ACMESTAGIO FROM TIMACM").get(0).get("ACMESTAGIO"));
		// A second cancel fails because the stage is now CN.
		assertHas(error("TimVendaLoteSP.cancelarAcumulo", ACUMULO), "Só é permitido cancelar");
	}

	@Test
	public void efetivarAsksForARecalculationWhenTheInstallmentsChanged() throws Exception {
		acumular();
		// Changes a linked installment's detail after linking, so the stored values no longer
		// match.
		sql("UPDATE TIMLDT SET LDTVALOR = 1100 WHERE LDTPARCELA = 1007");

		// The call still answers ok, but with a message asking for a new recalculation, and the
		// stage stays CA.
		assertHas(ok("TimVendaLoteSP.efetivarAcumulo", ACUMULO).getAttributeValue("message"), "recalcule novamente");
		assertEquals("CA", rows("SELECT ACMESTAGIO FROM TIMACM").get(0).get("ACMESTAGIO"));

		// With a due date 60 days ahead the recalculation passes, but effectuation fails on the
		// TIMACMDTVENC check and creates no AC title.
		sql("UPDATE TIMACM SET ACMDTVENC = TRUNC(SYSDATE) + 60");
		ok("TimVendaLoteSP.recalcularParcelasAcumulo", ACUMULO);
		assertHas(error("TimVendaLoteSP.efetivarAcumulo", ACUMULO), "TIMACMDTVENC");
		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN WHERE TIMORIGEM = 'AC'").size());
	}
}
