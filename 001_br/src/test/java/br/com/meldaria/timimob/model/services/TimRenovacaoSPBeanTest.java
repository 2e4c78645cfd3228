/*
 * Tests the renewal service and its job with both contracts, each generated with its rents.
 * TIMQTDMESPOSTER sets how many months after the base month also count, and the @Before sets it to
 * 6. The service then runs vincularContratos, efetivar and cancelar for renewal 1, in that order.
 * Each step is checked in TIMRCT, TIMCTR, TIMLCR and the titles of the new negotiation.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Main;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Renewal: the contracts whose negotiation ends in the base month (and the months after it the parameters allow) are
 * linked with the rent corrected by the index over their term, renewed in a new negotiation with its rents, undone.
 */
public class TimRenovacaoSPBeanTest extends RotinasLocacao {
	static final LocalDate BASE = INICIO.plusMonths(6).minusDays(1).withDayOfMonth(1); // the month contract 2 ends

	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
		gerar(2);
		rotinas();
		// With six further months, both contracts fall in the window; contract 1's 12-month term
		// ends six months after contract 2's.
		sql("UPDATE TSIPAR SET INTEIRO = 6 WHERE CHAVE = 'TIMQTDMESPOSTER'");
	}

	static Element renovacao(String metodo) throws Exception {
		return call("TimRenovacaoSP." + metodo, "<params rctcodigo='1'/>");
	}

	static String corrigido(int valor, int meses) {
		// value x (1 + taxa(meses)) in double arithmetic, then rounded half up to cents.
		return new BigDecimal(valor * (1 + taxa(meses))).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	@Test
	public void renewsTheContractsEndingInTheWindowWithTheCorrectedRentAndCancelUndoesIt() throws Exception {
		// The base date saved on day 10 is stored as the first of the month.
		saved("TimRenovacao", "<RCTDTBASE>" + dmy(BASE.plusDays(9)) + "</RCTDTBASE><RCTESTAGIO>CA</RCTESTAGIO>");
		assertEquals(ts(BASE), rows("SELECT RCTDTBASE FROM TIMRCT").get(0).get("RCTDTBASE"));

		assertEquals("2", ok(renovacao("vincularContratos")).getAttributeValue("qtsContratosVinculados"));
		List<Map<String, Object>> contratos = rows("SELECT * FROM TIMCTR ORDER BY CTRCONTRATO");
		assertValor(corrigido(2000, 12), contratos.get(0).get("CTRVALORALUGUEL")); // 12 months of 0,5%
		assertValor(corrigido(1500, 6), contratos.get(1).get("CTRVALORALUGUEL"));
		// The corrected rent is linked already approved.
		assertEquals("S", contratos.get(0).get("CTRAPROVADO"));

		ok(renovacao("efetivar"));
		assertEquals("EF", rows("SELECT RCTESTAGIO FROM TIMRCT").get(0).get("RCTESTAGIO"));
		List<Map<String, Object>> negociacoes = rows("SELECT * FROM TIMLCR ORDER BY LCRCONTRATO, LCRCONTADOR");
		assertEquals("RE", negociacoes.get(0).get("LCRESTAGIO"));
		Map<String, Object> nova = negociacoes.get(1);
		assertEquals("EF", nova.get("LCRESTAGIO"));
		assertValor(corrigido(2000, 12), nova.get("LCRVALORALUGUEL"));
		// The new negotiation starts where the 12-month one ends and gets 12 rents for contract 1
		// and 6 for contract 2.
		assertEquals(ts(INICIO.plusMonths(12)), nova.get("LCRDATAINICIO"));
		assertEquals(12, titulos("TIMCONTRATOLOC = 1 AND TIMNEGOCIACAO = 2").size());
		assertEquals(6, titulos("TIMCONTRATOLOC = 2 AND TIMNEGOCIACAO = 2").size());

		// Settling a rent of the old negotiation does not block the cancellation, unlike settled
		// rents of the new one.
		sql("UPDATE TGFFIN SET DHBAIXA = SYSDATE WHERE TIMCONTRATOLOC = 1 AND TIMNEGOCIACAO = 1 AND TIMPARCELA = 1"); // a rent before the renewal
		ok(renovacao("cancelar"));
		assertEquals("CN", rows("SELECT RCTESTAGIO FROM TIMRCT").get(0).get("RCTESTAGIO"));
		// Cancelling restores both old negotiations to EF and deletes the new ones with their
		// titles.
		assertEquals(2, rows("SELECT * FROM TIMLCR WHERE LCRESTAGIO = 'EF'").size());
		assertEquals(0, rows("SELECT * FROM TIMLCR WHERE LCRCONTADOR = 2").size());
		assertEquals(0, titulos("TIMNEGOCIACAO = 2").size());
	}

	@Test
	public void theJobRenewsTheContractsDueThisMonthOnce() throws Exception {
		// A window of 13 months makes the job, whose base is the current month, take both
		// contracts.
		sql("UPDATE TSIPAR SET INTEIRO = 13 WHERE CHAVE = 'TIMQTDMESPOSTER'");
		assertEquals(0, Main.job("TimRenovacaoJob", System.out));

		assertEquals(ts(LocalDate.now().withDayOfMonth(1)), rows("SELECT RCTDTBASE FROM TIMRCT").get(0).get("RCTDTBASE"));
		assertEquals(2, rows("SELECT * FROM TIMCTR WHERE CTRESTAGIO = 'RE'").size());
		assertEquals(2, rows("SELECT * FROM TIMLCR WHERE LCRCONTADOR = 2 AND LCRESTAGIO = 'EF'").size());

		// nothing to renew in this month alone: no empty renewal stays behind
		sql("UPDATE TSIPAR SET INTEIRO = 0 WHERE CHAVE = 'TIMQTDMESPOSTER'");
		// With no contract ending in the current month alone, the job leaves no second renewal
		// behind.
		assertEquals(0, Main.job("TimRenovacaoJob", System.out));
		assertEquals(1, rows("SELECT * FROM TIMRCT").size());
	}

	@Test
	public void stagesValuesAndSettledRentsGuardTheRenewal() throws Exception {
		saved("TimRenovacao", "<RCTDTBASE>" + dmy(BASE) + "</RCTDTBASE><RCTESTAGIO>CA</RCTESTAGIO>");
		// A second renewal in the same month is refused.
		refused("save", "TimRenovacao", "<RCTDTBASE>" + dmy(BASE.plusDays(3)) + "</RCTDTBASE><RCTESTAGIO>CA</RCTESTAGIO>", "Já existe a renovação");
		// A renewal that is not effective cannot be cancelled.
		refused(renovacao("cancelar"), "Não é permitido cancelar");
		ok(renovacao("vincularContratos"));

		// a contract whose rent was zeroed stays pending with the reason; the renewal is partly done
		sql("UPDATE TIMCTR SET CTRVALORALUGUEL = 0 WHERE CTRCONTRATO = 2");
		ok(renovacao("efetivar"));
		Map<String, Object> pendente = rows("SELECT * FROM TIMCTR WHERE CTRCONTRATO = 2").get(0);
		assertEquals("PE", pendente.get("CTRESTAGIO"));
		assertTrue((String) pendente.get("CTRLOG"), ((String) pendente.get("CTRLOG")).contains("maior que zero"));
		// EP marks a renewal effective for some contracts only; it then refuses more linking and
		// changes to its contracts.
		assertEquals("EP", rows("SELECT RCTESTAGIO FROM TIMRCT").get(0).get("RCTESTAGIO"));
		refused(renovacao("vincularContratos"), "Só é permitido vincular");
		refused("save", "TimRenovacaoContrato", "<CTRRENOVACAO>1</CTRRENOVACAO><CTRCONTRATO>1</CTRCONTRATO><CTRESTAGIO>RE</CTRESTAGIO><CTRVALORALUGUEL>1</CTRVALORALUGUEL>", "não é permitido alterar");

		// a rent of a renewed contract already settled keeps the renewal
		sql("UPDATE TGFFIN SET DHBAIXA = SYSDATE WHERE TIMCONTRATOLOC = 1 AND TIMNEGOCIACAO = 2");
		// Settled rents of the new negotiation keep the renewal from being cancelled.
		refused(renovacao("cancelar"), "baixadas ou impressas");
	}
}
