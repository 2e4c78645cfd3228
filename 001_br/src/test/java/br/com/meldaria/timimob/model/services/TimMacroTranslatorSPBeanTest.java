/*
 * Checks the macro translator service, which rewrites the Tim* and generic SQL macros into the
 * functions of the database dialect and leaves quoted literals as they are. The first test runs
 * the translated query through JdbcWrapper.translateSql to show it executes. The second test
 * covers the three refusals. The third sets a dialect directly on a MacroTranslator inside its own
 * JapeSession.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.timimob.HostTest;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;

import org.junit.Test;

public class TimMacroTranslatorSPBeanTest extends HostTest {

	@Test
	public void translateGivesTheSqlInTheDatabaseDialectAndLeavesLiteralsAlone() throws Exception {
		// The literal 'TimTrim(x)' sits in the WHERE clause, so translation has to skip quoted
		// text and rewrite only TimTrim(HISTORICO).
		String sql = ok(call("TimMacroTranslatorSP.translate", "<sql><![CDATA[SELECT TimToCharDate(DTVENC), TimTruncMonth(TimToDate('15/03/2024', 'DD/MM/YYYY')),"
				+ " TimYear(SYSDATE) FROM TGFFIN WHERE TimTrim(HISTORICO) = 'TimTrim(x)']]></sql>")).getChildText("sql");

		assertEquals("SELECT TO_CHAR(DTVENC,'DD/MM/YYYY'), TRUNC(TO_DATE('15/03/2024', 'DD/MM/YYYY'),'MM'),"
				+ " TO_NUMBER(TO_CHAR(SYSDATE,'YYYY')) FROM TGFFIN WHERE TRIM(HISTORICO) = 'TimTrim(x)'", sql);
		// the translated query runs through the host's SQL runner
		assertEquals(0, rows(JdbcWrapper.translateSql(sql)).size());
	}

	@Test
	public void translateRefusesUnbalancedMacros() throws Exception {
		// An unclosed parenthesis, an unclosed quote and an empty body each return an error, the
		// last one naming the missing sql element.
		assertTrue(error(call("TimMacroTranslatorSP.translate", "<sql>SELECT TimTruncMonth(DTVENC FROM TGFFIN</sql>")).contains("Parênteses estão desbalanceados"));
		assertTrue(error(call("TimMacroTranslatorSP.translate", "<sql>SELECT 'aberto FROM DUAL</sql>")).contains("desbalanceado"));
		assertTrue(error(call("TimMacroTranslatorSP.translate", "")).contains("sql"));
	}

	@Test
	public void sqlServerGetsItsOwnFunctions() throws Exception {
		// Outside a service call no session is open, so one is opened here and closed in finally
		// even when the assertion fails.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			MacroTranslator translator = new MacroTranslator();
			translator.setDialect(1);
			// With dialect 1, || becomes +, Nvl becomes ISNULL, Length becomes LEN, TimToCharDate
			// becomes CONVERT with style 103, and Sysdate becomes GETDATE().
			assertEquals("SELECT ISNULL(A, 0) + LEN(B), CONVERT(VARCHAR,DTVENC,103), GETDATE() FROM T",
					translator.translateAux(new StringBuilder("SELECT Nvl(A, 0) || Length(B), TimToCharDate(DTVENC), Sysdate FROM T")).toString());
		} finally {
			JapeSession.close(hnd);
		}
	}
}
