/*
 * Runs the two legal-department jobs through Main.job against rows loaded from two SQL scripts,
 * then reads TIMLOC, TIMLCR and TGFFIN back to see what moved. The contract job is expected to
 * move contract 10 to stage ED with LOCENVIAJUR 'N' and a block reason, and to leave 11 and 12 at
 * EX. The titles job is expected to stamp TIMDATADEJUR on two titles above 500, move contracts 20
 * and 21 to JU and block the slips of 20 only. The last test turns TSIPAR switches off and expects
 * no change.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.timimob.HostTest;

import host.Main;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The scheduled jobs that send overdue rental contracts and rents to the legal department. */
public class TimEnviarJuridicoJobsTest extends HostTest {

	/**
	 * Before every test, the sale data is loaded first and then the legal data, so each test
	 * starts from the same contracts and titles.
	 */
	@Before
	public void contratos() throws Exception {
		TimEDISPBeanTest.load("venda.sql");
		TimEDISPBeanTest.load("juridico.sql");
	}

	@Test
	public void enviarContratosSendsEndedContractsWithAnOpenClosingTitleAfterTheDays() throws Exception {
		// The job's return code must be 0; beyond that, only its effect on the rows read below is
		// checked.
		assertEquals(0, Main.job("TimEnviarContratosJuridicoJob", System.out));

		List<Map<String, Object>> locs = rows("SELECT LOCESTAGIO, LOCENVIAJUR, LOCMOTIVOBLOQUEIO FROM TIMLOC WHERE LOCCODIGO IN (10, 11, 12) ORDER BY LOCCODIGO");
		assertEquals("ED", locs.get(0).get("LOCESTAGIO"));
		assertEquals("N", locs.get(0).get("LOCENVIAJUR"));
		// Sending a contract to legal also writes a block reason on it.
		assertNotNull(locs.get(0).get("LOCMOTIVOBLOQUEIO"));
		assertEquals("EX", locs.get(1).get("LOCESTAGIO")); // ended 5 days ago, 30 are asked
		assertEquals("EX", locs.get(2).get("LOCESTAGIO")); // its closing title is settled
	}

	@Test
	public void enviarTitulosSendsRentsOverdueForTheDaysAndBlocksTheirSlips() throws Exception {
		assertEquals(0, Main.job("TimEnviarTitulosJuridicoJob", System.out));

		List<Map<String, Object>> fins = rows("SELECT NUFIN, TIMDATADEJUR, TIMNOMEADVOGADO FROM TGFFIN WHERE NUFIN > 500 AND TIMDATADEJUR IS NOT NULL ORDER BY NUFIN");
		assertEquals(2, fins.size()); // 502 is due 10 days ago, 504 is of a contract already in legal
		assertEquals("501", fins.get(0).get("NUFIN").toString());
		assertEquals("Dr. Carlos Mendes", fins.get(1).get("TIMNOMEADVOGADO"));
		List<Map<String, Object>> locs = rows("SELECT LOCESTAGIO, LOCSEMBOLETO FROM TIMLOC WHERE LOCCODIGO IN (20, 21, 22) ORDER BY LOCCODIGO");
		assertEquals("JU", locs.get(0).get("LOCESTAGIO"));
		assertEquals("S", locs.get(0).get("LOCSEMBOLETO"));
		assertEquals("JU", locs.get(1).get("LOCESTAGIO")); // through its negotiation, which goes to legal
		assertEquals("JU", rows("SELECT LCRESTAGIO FROM TIMLCR WHERE LCRCONTRATO = 21").get(0).get("LCRESTAGIO"));
		// Contract 22 keeps its slips unblocked.
		assertEquals("N", locs.get(2).get("LOCSEMBOLETO"));
	}

	@Test
	public void jobsDoNothingWhenTurnedOffOrMisconfigured() throws Exception {
		// Turning the contract switch off and pointing the TOP parameter at a missing code must
		// stop both jobs from changing data; their return codes are not asserted here.
		sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'TIMENVCONTJUR'",
				"UPDATE TSIPAR SET INTEIRO = 9999 WHERE CHAVE = 'TIMTOPGERALUG'");
		Main.job("TimEnviarContratosJuridicoJob", System.out);
		Main.job("TimEnviarTitulosJuridicoJob", System.out); // the TOP 9999 does not exist
		// Contract 22 is left out of the count, so whatever stage it holds from the loaded data
		// does not affect the result.
		assertEquals(0, rows("SELECT LOCCODIGO FROM TIMLOC WHERE LOCESTAGIO IN ('ED', 'JU') AND LOCCODIGO <> 22").size());
		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN WHERE TIMDATADEJUR IS NOT NULL").size());

		// With the contract switch back on, the general TIMJOBSATIVOS switch alone must still keep
		// contract 10 at EX.
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'TIMENVCONTJUR'",
				"UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'TIMJOBSATIVOS'");
		Main.job("TimEnviarContratosJuridicoJob", System.out);
		assertEquals("EX", rows("SELECT LOCESTAGIO FROM TIMLOC WHERE LOCCODIGO = 10").get(0).get("LOCESTAGIO"));
	}
}
