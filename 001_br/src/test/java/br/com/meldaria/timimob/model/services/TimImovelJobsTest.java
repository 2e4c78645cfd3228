/*
 * Runs two property jobs through job, which returns the job's output text, against the Imoveis
 * fixtures. The photo job is checked on folders created under repositorio: the folder of property
 * 5 is deleted, the folder of property 1 stays, and nothing is deleted while TIMJOBSATIVOS is off
 * or when the vacancy lies before the period. The key job is checked on a queue inserted into
 * TIMFILCHV for property 1 and on the notices it writes to TSIAVI.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.model.imoveis.Imoveis;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The scheduled jobs of the properties: photos of vacated properties removed, and the queue of the keys kept. */
public class TimImovelJobsTest extends Imoveis {

	@Test
	public void removerFotosDeletesThePhotosOfPropertiesVacatedInThePeriod() throws Exception {
		// The thumb subfolder makes the test prove that the whole property folder is removed, not
		// only its files.
		File vendido = new File(repositorio, "Imoveis/0000005/thumb");
		File disponivel = new File(repositorio, "Imoveis/0000001");
		vendido.mkdirs();
		disponivel.mkdirs();

		assertEquals("ok\n", job("TimRemoverFotosJob"));

		assertFalse(vendido.getParentFile().exists());
		assertTrue(disponivel.exists());
	}

	@Test
	public void removerFotosDoesNothingWhileTheJobsAreOff() throws Exception {
		File vendido = new File(repositorio, "Imoveis/0000005");
		vendido.mkdirs();
		// The first run happens with jobs off; the second runs with jobs on but the vacancy moved
		// 40 days back, and the folder must survive both.
		sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'TIMJOBSATIVOS'");
		job("TimRemoverFotosJob");
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'TIMJOBSATIVOS'",
				"UPDATE TIMADM SET ADMDATADESOCUPADO = SYSDATE - 40 WHERE ADMNUCONTRATO = 103");
		job("TimRemoverFotosJob"); // vacated before the period
		assertTrue(vendido.exists());
	}

	@Test
	public void chavesJobDropsExpiredReservationsAndSendsExpiredTurnsToTheEnd() throws Exception {
		// Key 1 is reserved (STATCOD 3); FAC 10 entered two days ago with a turn still open, FAC
		// 11 entered now with no turn, and FAC 12 entered now with a turn that expired a day ago.
		sql("INSERT INTO TIMCHV (CODCHV, IMVCODIGO, STATCOD, STATCODOLD, IMBCODIGO) VALUES (1, 1, 3, 1, 1)",
				"INSERT INTO TIMFILCHV (FILIMOVEL, FILFAC, FILSEQ, FILDHENT, FILDHEXPIRACAO) VALUES (1, 10, 1, SYSDATE - 2, SYSDATE + 1)",
				"INSERT INTO TIMFILCHV (FILIMOVEL, FILFAC, FILSEQ, FILDHENT) VALUES (1, 11, 2, SYSDATE)",
				"INSERT INTO TIMFILCHV (FILIMOVEL, FILFAC, FILSEQ, FILDHENT, FILDHEXPIRACAO) VALUES (1, 12, 3, SYSDATE, SYSDATE - 1)");

		assertEquals("ok\n", job("TimChavesJob"));

		List<Map<String, Object>> fila = rows("SELECT FILFAC, FILSEQ, FILDHEXPIRACAO FROM TIMFILCHV ORDER BY FILSEQ");
		assertEquals(2, fila.size()); // FAC 10's reservation (two days, more than 24 hours) dropped
		assertEquals("11", fila.get(0).get("FILFAC").toString()); // its turn now: the broker is told
		assertTrue(fila.get(0).get("FILDHEXPIRACAO") != null);
		assertEquals(null, fila.get(1).get("FILDHEXPIRACAO")); // FAC 12's turn expired
		// Notices are read in NUAVISO order: first the one for the broker of FAC 11, user 5, then
		// the expiry notice.
		List<Map<String, Object>> avisos = rows("SELECT CODUSU, TITULO FROM TSIAVI ORDER BY NUAVISO");
		assertEquals("Chaves liberadas para visita!", avisos.get(0).get("TITULO"));
		assertEquals("5", avisos.get(0).get("CODUSU").toString());
		assertEquals("Reserva de chaves expirada!", avisos.get(1).get("TITULO"));
	}

	@Test
	public void chavesJobDropsOnlyTheReservationsOlderThanTheLimitInHours() throws Exception {
		// Sets TIMHOREXPRRESER to 12 hours, inserting the parameter if it is absent.
		sql("MERGE INTO TSIPAR (CHAVE, TIPO, INTEIRO) KEY (CHAVE) VALUES ('TIMHOREXPRRESER', 'I', 12)",
				"INSERT INTO TIMCHV (CODCHV, IMVCODIGO, STATCOD, STATCODOLD, IMBCODIGO) VALUES (1, 1, 3, 1, 1)",
				"INSERT INTO TIMFILCHV (FILIMOVEL, FILFAC, FILSEQ, FILDHENT) VALUES (1, 10, 1, SYSDATE - INTERVAL '20' HOUR)",
				"INSERT INTO TIMFILCHV (FILIMOVEL, FILFAC, FILSEQ, FILDHENT) VALUES (1, 11, 2, SYSDATE - INTERVAL '1' HOUR)");

		assertEquals("ok\n", job("TimChavesJob"));

		List<Map<String, Object>> fila = rows("SELECT FILFAC, FILSEQ FROM TIMFILCHV");
		assertEquals(1, fila.size()); // only FAC 10's reservation (20 hours, more than 12) dropped
		assertEquals("11", fila.get(0).get("FILFAC").toString());
		// The remaining FAC 11 is renumbered to sequence 1.
		assertEquals("1", fila.get(0).get("FILSEQ").toString());
	}
}
