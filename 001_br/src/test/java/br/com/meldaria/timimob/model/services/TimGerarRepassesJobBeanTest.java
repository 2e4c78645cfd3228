package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.model.aluguel.Locacoes;

import host.Main;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The scheduled transfers: the rents whose transfer date is near, each in its own transaction; failures are logged. */
public class TimGerarRepassesJobBeanTest extends Locacoes {

	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
		gerar(2);
		// rent 1 of contract 1 is due for transfer in 3 days; contract 2's owners now hold only 90% of the property
		sql("UPDATE TGFFIN SET TIMDTREPASSE = TRUNC(SYSDATE) + 3 WHERE NUFIN IN (1, 13)",
				"UPDATE TIMIMP SET IMPPERCENTUAL = 90 WHERE IMPCONTRATO = 51");
	}

	@Test
	public void generatesTheDueTransfersAndLogsTheFailures() throws Exception {
		// The job still returns 0 when one transfer fails. The failure only shows as a row in
		// TIMRPE.
		assertEquals(0, Main.job("TimGerarRepassesJob", System.out));

		assertNotNull(titulos("NUFIN = 1").get(0).get("TIMDHGERREPASSE"));
		assertEquals(3, titulos("TIMNUFINORIG = 1").size());
		assertEquals(0, titulos("TIMNUFINORIG = 13").size());
		List<Map<String, Object>> pendentes = rows("SELECT * FROM TIMRPE");
		assertEquals(1, pendentes.size());
		assertValor("13", pendentes.get(0).get("NUFIN"));
		// Contract 2's owners total 90%, so NUFIN 13 fails on the 100% check. NUFIN 1 still gets
		// its 3 titles.
		assertTrue((String) pendentes.get(0).get("MESSAGE"), ((String) pendentes.get(0).get("MESSAGE")).contains("100%"));
		assertEquals(0, titulos("TIMNUFINORIG = 2").size()); // not due yet
	}

	@Test
	public void doesNothingWhileTheJobsAreOff() throws Exception {
		// With TIMJOBSATIVOS at N, the job neither generates titles nor logs anything.
		sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'TIMJOBSATIVOS'");
		assertEquals(0, Main.job("TimGerarRepassesJob", System.out));
		assertEquals(0, titulos("TIMORIGEM IN ('RP', 'RB')").size());
		assertEquals(0, rows("SELECT * FROM TIMRPE").size());
	}
}
