/*
 * Tests the accumulation service on contract 1, using the rental fixtures of RotinasLocacao.
 * Before each test the contracts are created, contract 1's rents are generated and the routines
 * run; the rents' due dates are then shifted so that rents 1 and 2 are overdue and rent 3 is not,
 * and accumulation 1 is saved in stage CA with 300 in fees and no discount. The tests call the
 * service methods in their required order: vincularParcelas, optionally recalcular, gerarParcelas,
 * validar or efetivar, and cancelar. After each step they check TIMACL, TIMAAC, TIMREL, TGFFIN and
 * TIMDTL.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Accumulation: overdue rents of contract 1 linked with their interest and fine, split with the fees into new titles
 * by a renegotiation (their details carried in proportion), and the renegotiation undone.
 */
public class TimAcumuloSPBeanTest extends RotinasLocacao {
	/**
	 * Five days ahead: rent 3 is shifted to this day, so it is not overdue, and the new titles
	 * start on it.
	 */
	static final LocalDate VENCIMENTO = LocalDate.now().plusDays(5);

	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
		// The due-date update below sets rent n to CURRENT_DATE + 5 moved by n - 3 months: rent 3
		// lands on that day, rent 1 two months earlier.
		rotinas();
		// rents 1 and 2 overdue, rent 3 due in five days, whatever the day of the month
		sql("UPDATE TGFFIN SET DTVENC = DATEADD(MONTH, TIMPARCELA - 3, CURRENT_DATE + 5), DTVENCINIC = DATEADD(MONTH, TIMPARCELA - 3, CURRENT_DATE + 5)"
				+ " WHERE TIMCONTRATOLOC = 1");
		// The accumulation gets today as its base date, fees of 300 and a discount of 0; the
		// closed value adds the fees to the linked total.
		saved("TimAcumulo", "<ACLCONTRATO>1</ACLCONTRATO><ACLESTAGIO>CA</ACLESTAGIO><ACLDTBASE>" + dmy(LocalDate.now()) + "</ACLDTBASE><ACLDTVENC>"
				+ dmy(VENCIMENTO) + "</ACLDTVENC><ACLPAGADORDESC>A</ACLPAGADORDESC><ACLVLRHONORARIO>300</ACLVLRHONORARIO><ACLVLRDESC>0</ACLVLRDESC>");
	}

	static Element acumulo(String metodo, String params) throws Exception {
		// Every method is called for accumulation 1, with the extra attributes given in params.
		return call("TimAcumuloSP." + metodo, "<params aclcodigo='1' " + params + "/>");
	}

	static BigDecimal soma(String select) throws Exception {
		// Reads the first column of the first row, so it only suits a one-value SELECT such as a
		// SUM.
		return (BigDecimal) rows(select).get(0).values().iterator().next();
	}

	@Test
	public void renegotiatesTheOverdueRentsWithInterestAndFeesIntoNewTitlesAndCancelUndoesIt() throws Exception {
		ok(acumulo("vincularParcelas", "nufinlist='1,2,3'")); // rent 3 is not overdue: left out
		List<Map<String, Object>> origens = rows("SELECT * FROM TIMAAC ORDER BY AACNUFIN");
		assertEquals(2, origens.size());
		Map<String, Object> acumulo = rows("SELECT * FROM TIMACL").get(0);
		// The principal is that of the two overdue rents together; interest and fine are both
		// positive because both rents are overdue.
		assertValor("4600", acumulo.get("ACLVLRPRINCIPAL"));
		assertEquals(1, ((BigDecimal) acumulo.get("ACLVLRJURO")).signum());
		assertEquals(1, ((BigDecimal) acumulo.get("ACLVLRMULTA")).signum());
		assertValor(soma("SELECT SUM(AACVLRTOTAL) FROM TIMAAC").toPlainString(), acumulo.get("ACLVLRTOTAL"));
		// Closed value = linked total + 300 in fees - 0 discount.
		BigDecimal fechado = ((BigDecimal) acumulo.get("ACLVLRTOTAL")).add(new BigDecimal(300));
		assertValor(fechado.toPlainString(), acumulo.get("ACLVLRFECHADO"));

		// Three monthly titles starting at VENCIMENTO, so the third is due two months later; their
		// sum must equal the closed value.
		ok(acumulo("gerarParcelas", "qtd='3' venc='" + dmy(VENCIMENTO) + "'"));
		List<Map<String, Object>> novas = rows("SELECT * FROM TIMREL ORDER BY RELDTVENC");
		assertEquals(3, novas.size());
		assertEquals(ts(VENCIMENTO.plusMonths(2)), novas.get(2).get("RELDTVENC"));
		assertValor(fechado.toPlainString(), soma("SELECT SUM(RELVLRDESDOB) FROM TIMREL")); // the last absorbs the rounding

		ok(acumulo("validar", ""));
		ok(acumulo("efetivar", ""));
		acumulo = rows("SELECT * FROM TIMACL").get(0);
		assertEquals("EF", acumulo.get("ACLESTAGIO"));
		assertNotNull(acumulo.get("ACLNURENEG"));
		// Effecting the accumulation gives both origin rents the renegotiation number and sets
		// RECDESP to 0.
		assertEquals(2, titulos("RECDESP = 0 AND NURENEG = " + acumulo.get("ACLNURENEG")).size());
		List<Map<String, Object>> titulos = titulos("TIMORIGRENEG = 'S'");
		assertEquals(3, titulos.size());
		for (int i = 0; i < 3; i++) {
			assertValor(novas.get(i).get("RELVLRDESDOB").toString(), titulos.get(i).get("VLRDESDOB"));
			// Pairs each title with the TIMREL row of the same position; the titles are numbered
			// 901, 902, 903.
			assertValor(String.valueOf(901 + i), titulos.get(i).get("TIMPARCELA"));
		}
		assertValor(fechado.toPlainString(), acumulo.get("ACLVLRGRAVADO"));
		assertValor("300", soma("SELECT SUM(DTLVALOR) FROM TIMDTL WHERE DTLHISTORICO = 34")); // the fees, first title first

		// Cancelling sets stage CN, removes the new titles and clears the renegotiation from the
		// origins.
		ok(acumulo("cancelar", ""));
		assertEquals("CN", rows("SELECT ACLESTAGIO FROM TIMACL").get(0).get("ACLESTAGIO"));
		assertEquals(0, titulos("TIMORIGRENEG = 'S'").size());
		assertEquals(0, titulos("NURENEG IS NOT NULL OR RECDESP = 0").size());
		assertEquals(0, rows("SELECT * FROM TIMAAC WHERE AACREPASSEGERADO = 'S'").size());
	}

	@Test
	public void theNewTitlesMustAddUpAndTheStagesGuardTheAccumulation() throws Exception {
		ok(acumulo("vincularParcelas", "nufinlist='1,2'"));
		// With no titles generated, their sum cannot match the closed value; cancelling is refused
		// while the accumulation is not effective.
		refused(acumulo("efetivar", ""), "A soma dos valores dos novos títulos"); // none yet
		refused(acumulo("cancelar", ""), "Efetivado");

		ok(acumulo("gerarParcelas", "qtd='2' venc='" + dmy(VENCIMENTO) + "'"));
		// Taking 10 from title 1 breaks the sum and validar refuses it; adding the 10 back lets
		// efetivar pass.
		sql("UPDATE TIMREL SET RELVLRDESDOB = RELVLRDESDOB - 10 WHERE RELCODIGO = 1");
		refused(acumulo("validar", ""), "Valor fechado");
		sql("UPDATE TIMREL SET RELVLRDESDOB = RELVLRDESDOB + 10 WHERE RELCODIGO = 1");
		ok(acumulo("efetivar", ""));

		// Once the accumulation is effective, linking more rents or saving the accumulation or its
		// installments is refused.
		refused(acumulo("vincularParcelas", "nufinlist='3'"), "Só é permitido vincular");
		refused("save", "TimAcumulo", "<ACLCODIGO>1</ACLCODIGO><ACLVLRDESC>10</ACLVLRDESC>", "acumulo efetivado");
		refused("save", "TimParcelamentoAcumulo", "<RELACUMULO>1</RELACUMULO><RELDTVENC>" + dmy(VENCIMENTO) + "</RELDTVENC>", "Não é permitido alterar parcelamento");

		sql("UPDATE TIMLOC SET LOCSEMBOLETO = 'S' WHERE LOCCODIGO = 1");
		// Unlocking the contract clears its LOCSEMBOLETO flag.
		ok(call("TimAcumuloSP.desbloquearContrato", "<params aclcontrato='1'/>"));
		assertEquals("N", rows("SELECT LOCSEMBOLETO FROM TIMLOC WHERE LOCCODIGO = 1").get(0).get("LOCSEMBOLETO"));
	}

	@Test
	public void theIrrfOfAnOriginAlreadyTransferredIsCompensatedInTheNewTitles() throws Exception {
		// rent 1 withheld 100 of IRRF and its transfer to the owner is already made
		sql("INSERT INTO TIMDTL (DTLPARCELA, DTLCODIGO, DTLHISTORICO, DTLRECEBEDE, DTLREPASSAPARA, DTLVALOR, DTLCONTRATOLOC, DTLNEGOCIACAO, DTLORIGEM)"
				+ " VALUES (1, 99, 7, 'L', 'I', 100, 1, 1, 'AL')", "UPDATE TGFFIN SET TIMDHGERREPASSE = CURRENT_TIMESTAMP WHERE NUFIN = 1");
		ok(acumulo("vincularParcelas", "nufinlist='1,2'"));
		// Recalculates after linking and before generating, so that the withheld IRRF of rent 1
		// counts in the totals.
		ok(acumulo("recalcular", ""));
		ok(acumulo("gerarParcelas", "qtd='3' venc='" + dmy(VENCIMENTO) + "'"));
		ok(acumulo("efetivar", ""));
		List<Map<String, Object>> compensacoes = rows("SELECT D.* FROM TIMDTL D INNER JOIN TGFFIN F ON F.NUFIN = D.DTLPARCELA"
				+ " WHERE F.TIMORIGRENEG = 'S' AND D.DTLHISTORICO = 36 ORDER BY D.DTLPARCELA");
		assertEquals(3, compensacoes.size()); // a third in each new title
		// 100 split in three is 33.33 per title.
		assertValor("33.33", compensacoes.get(0).get("DTLVALOR"));
	}
}
