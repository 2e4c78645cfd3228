/*
 * Runs the rent service of the leasing module through XML requests sent with call, then checks the
 * titles, rent details and contract rows that each AluguelSP operation leaves in the database.
 * Before every test the contracts are set up and the twelve rents of contract 1 are generated, so
 * most tests start from those titles, with NUFIN 1 as the first rent and NUFIN 2 as the second.
 * Several tests pair an operation with its undo, then repeat the call and expect a refusal whose
 * message holds the given fragment. Stored amounts are compared as numbers, while replies carry
 * them in Brazilian format, which moeda parses.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.model.aluguel.Locacoes;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The rents of a negotiation, their details, transfers to the owners, late charges and the contract's end. */
public class AluguelSPBeanTest extends Locacoes {

	/**
	 * Runs before each test, so every test starts from the same contracts with contract 1's rents
	 * already in place; tests that call gerar(2) add contract 2's rents on top.
	 */
	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
	}

	/**
	 * Midnight timestamp of a date, the form in which due and transfer dates come back from rows
	 * and titulos, so assertEquals can compare them with dates built from INICIO.
	 */
	static Timestamp ts(LocalDate d) {
		return Timestamp.valueOf(d.atStartOfDay());
	}

	@Test
	public void gerarAlugueisNegociacaoFollowsValuePeriodAndDueDay() throws Exception {
		// The loop expects the titles in installment order, so index k - 1 holds installment k.
		List<Map<String, Object>> alugueis = titulos("TIMCONTRATOLOC = 1");
		assertEquals(12, alugueis.size());
		for (int k = 1; k <= 12; k++) {
			Map<String, Object> aluguel = alugueis.get(k - 1);
			assertValor(String.valueOf(k), aluguel.get("TIMPARCELA"));
			// Installment k falls due k months after INICIO, on the same day of the month.
			assertEquals(ts(INICIO.plusMonths(k)), aluguel.get("DTVENC"));
			assertValor("2300", aluguel.get("VLRDESDOB")); // rent 2000 and the property's condominium fee 300
			assertValor("2.50", aluguel.get("VLRVENDOR"));
			assertEquals(ts(INICIO.plusMonths(k).plusDays(10)), aluguel.get("TIMDTREPASSE")); // guaranteed: 10 days after
		}
		// Details of title 1, the first rent, in code order: the rent for its month, then
		// intermediation, then the condominium fee.
		List<Map<String, Object>> dtls = rows("SELECT * FROM TIMDTL WHERE DTLPARCELA = 1 ORDER BY DTLCODIGO");
		assertValor("2000", dtls.get(0).get("DTLVALOR"));
		assertEquals(ts(INICIO), dtls.get(0).get("DTLDTINIC"));
		// The rent period ends the day before the same day of the next month; a start on the 15th
		// runs to the 14th.
		assertEquals(ts(INICIO.plusMonths(1).minusDays(1)), dtls.get(0).get("DTLDTFIM"));
		assertValor("500", dtls.get(1).get("DTLVALOR")); // intermediation: 50% of the rent in 2 installments
		assertEquals("A", dtls.get(1).get("DTLREPASSAPARA"));
		assertValor("300", dtls.get(2).get("DTLVALOR"));
		// The intermediation is split over two installments, so installment 3 has no history 2
		// detail.
		assertEquals(0, rows("SELECT * FROM TIMDTL WHERE DTLPARCELA = 3 AND DTLHISTORICO = 2").size());
		// Generation marks the contract as having its installments, moves negotiation 1 to EF and
		// property 100 to AL.
		assertEquals("S", rows("SELECT LCRGEROUPARCELAS FROM TIMLCR WHERE LCRCONTRATO = 1").get(0).get("LCRGEROUPARCELAS"));
		assertEquals("EF", rows("SELECT LOCESTAGIO FROM TIMLOC WHERE LOCCODIGO = 1").get(0).get("LOCESTAGIO"));
		assertEquals("AL", rows("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 100").get(0).get("IMVESTAGIO"));

		// A second generation for the same contract is refused because its rents already exist.
		refused(call("AluguelSP.gerarAlugueisNegociacao", "<params contratoLocacao='1' contador='1'/>"), "eles j");
	}

	@Test
	public void gerarRepassesPaysOwnersTheRentLessFeesAndCancelarRepassesUndoesIt() throws Exception {
		ok(call("AluguelSP.gerarRepasses", "<params nuFin='1'/>"));

		// 2000 + 300 from the tenant, less intermediation 500 and administration 10% of the rent: 1600 to the owners,
		// 60% to owner 20, 40% to owner 21 who keeps half and passes the other half to his beneficiary
		List<Map<String, Object>> repasses = titulos("TIMNUFINORIG = 1");
		// One title per owner plus one for the beneficiary: 960 is 60% of 1600, and 320 is each
		// half of owner 21's 640.
		assertEquals(3, repasses.size());
		assertEquals("RP", repasses.get(0).get("TIMORIGEM"));
		assertValor("20", repasses.get(0).get("CODPARC"));
		assertValor("960", repasses.get(0).get("VLRDESDOB"));
		// RECDESP -1 puts the transfer on the paying side.
		assertValor("-1", repasses.get(0).get("RECDESP"));
		assertValor("21", repasses.get(1).get("CODPARC"));
		assertValor("320", repasses.get(1).get("VLRDESDOB"));
		// The beneficiary's share has its own origin, RB, apart from the owners' RP.
		assertEquals("RB", repasses.get(2).get("TIMORIGEM"));
		assertValor("320", repasses.get(2).get("VLRDESDOB"));
		// Administration is recorded on the rent as a history 3 detail: 10% of 2000 is 200.
		assertValor("200", rows("SELECT DTLVALOR FROM TIMDTL WHERE DTLPARCELA = 1 AND DTLHISTORICO = 3").get(0).get("DTLVALOR"));
		// The rent is stamped with when its transfer was generated; cancelling clears the stamp.
		assertNotNull(titulos("NUFIN = 1").get(0).get("TIMDHGERREPASSE"));
		// service invoices of the fees, per owner: administration 120 and 80, intermediation 300 and 200
		assertEquals("80.00 120.00 200.00 300.00 ", valores("SELECT VLRNOTA FROM TGFCAB ORDER BY VLRNOTA"));
		// Generating again for a rent whose transfer already exists is refused.
		refused(call("AluguelSP.gerarRepasses", "<params nuFin='1'/>"), "repasse gerado");

		// With both flags set, the undo removes the transfer titles, the service invoices and the
		// history 3, 4 and 5 details, and clears the stamp.
		ok(call("AluguelSP.cancelarRepasses", "<params nuFin='1' cancelaGarantido='S' cancelaParcial='S'/>"));
		assertEquals(0, titulos("TIMNUFINORIG = 1").size());
		assertEquals(0, rows("SELECT * FROM TGFCAB").size());
		assertEquals(0, rows("SELECT * FROM TIMDTL WHERE DTLPARCELA = 1 AND DTLHISTORICO IN (3, 4, 5)").size());
		assertNull(titulos("NUFIN = 1").get(0).get("TIMDHGERREPASSE"));
		// A second cancel finds nothing left to cancel and is refused.
		refused(call("AluguelSP.cancelarRepasses", "<params nuFin='1' cancelaGarantido='S' cancelaParcial='S'/>"), "foi cancelado");
	}

	/**
	 * Joins the first column of each row, scaled to two decimals and each followed by a space, so
	 * four rows end with a trailing space. The column must hold BigDecimal values, or the cast
	 * fails. setScale(2) without a rounding mode throws ArithmeticException for a value with more
	 * than two decimals.
	 */
	static String valores(String select) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> row : rows(select))
			sb.append(((BigDecimal) row.values().iterator().next()).setScale(2).toPlainString()).append(' ');
		return sb.toString();
	}

	@Test
	public void gerarRepasseInteligenteSetsTheTransferDateAndMarksTheRent() throws Exception {
		// Smart transfer for title 2, the second rent.
		ok(call("AluguelSP.gerarRepasseInteligente", "<params nuFin='2'/>"));
		Map<String, Object> aluguel = titulos("NUFIN = 2").get(0);
		// The rent is marked with TIMREPINTELIGENTE 0 and gets a transfer date ten days after its
		// due date, two months after INICIO.
		assertValor("0", aluguel.get("TIMREPINTELIGENTE"));
		assertEquals(ts(INICIO.plusMonths(2).plusDays(10)), aluguel.get("TIMDTREPASSE"));
		// The same three-way split into transfer titles as for title 1 is created.
		assertEquals(3, titulos("TIMNUFINORIG = 2").size());

		// A transfer title cannot itself be the origin of a further smart transfer.
		BigDecimal repasse = num(titulos("TIMNUFINORIG = 2").get(0).get("NUFIN"));
		refused(call("AluguelSP.gerarRepasseInteligente", "<params nuFin='" + repasse + "'/>"), "de um t");
	}

	@Test
	public void calcularJurosMultaFollowsTheRatesAndGravaJurosMultaAddsThem() throws Exception {
		// Thirty days after the first rent's due date.
		String base = dmy(INICIO.plusMonths(1).plusDays(30));
		Element params = ok(call("AluguelSP.calcularJurosMulta", "<params nuFin='1' dtBase='" + base + "'/>")).getChild("params");
		// 30 days late: interest 1% a month, fine 0,33% a day (at most 30 days)
		assertEquals("23,00", params.getAttributeValue("vlrJuros"));
		// On the 2300 title: interest 1% × 2300 = 23; fine 0,33% × 30 days = 9,9% × 2300 = 227,70;
		// total 2300 + 23 + 227,70 = 2.550,70, in Brazilian format.
		assertEquals("227,70", params.getAttributeValue("vlrMulta"));
		assertEquals("2.550,70", params.getAttributeValue("vlrTotal"));
		// Calculating alone leaves the title's value unchanged.
		assertValor("2300", titulos("NUFIN = 1").get(0).get("VLRDESDOB"));

		// Saving writes the same figures into the title: the value rises to the total, and the
		// interest and fine go into the embedded fields.
		ok(call("AluguelSP.gravaJurosMulta", "<params nuFin='1' dtBase='" + base + "'/>"));
		Map<String, Object> aluguel = titulos("NUFIN = 1").get(0);
		assertValor("2550.70", aluguel.get("VLRDESDOB"));
		assertValor("23", aluguel.get("VLRJUROEMBUT"));
		assertValor("227.70", aluguel.get("VLRMULTAEMBUT"));
		// The late charges also become a history 8 detail passed to A, like the intermediation.
		assertEquals("A", rows("SELECT DTLREPASSAPARA FROM TIMDTL WHERE DTLPARCELA = 1 AND DTLHISTORICO = 8").get(0).get("DTLREPASSAPARA"));

		// Title 2 falls due two months after INICIO, so a base date of INICIO comes before it and
		// is refused.
		refused(call("AluguelSP.calcularJurosMulta", "<params nuFin='2' dtBase='" + dmy(INICIO) + "'/>"), "deve ser posterior");
	}

	@Test
	public void calcularJurosMultaCountsTheCorrectionOnceInTheFineBase() throws Exception {
		// interest and fine on the corrected value (1% a month of correction): the fine is 9,9% of rent, correction and interest
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE IN ('TIMJURINCMUL', 'TIMMULCOMCOR')",
				"INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (99, 'Correção')",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (99, DATE '" + INICIO.plusMonths(1).withDayOfMonth(1) + "', 1)",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (99, DATE '" + INICIO.plusMonths(2).withDayOfMonth(1) + "', 1)");
		// The settings just made turn on interest in the fine base and correction in the fine.
		// Currency 99 gets a quote of 1 on the first of each month of the delay.
		String base = dmy(INICIO.plusMonths(1).plusDays(30));
		Element params = ok(call("AluguelSP.calcularJurosMulta", "<params nuFin='1' dtBase='" + base + "'/>")).getChild("params");
		// The correction must actually be applied for the check below to mean anything.
		BigDecimal correcao = moeda(params, "vlrCorMon");
		assertTrue(correcao.signum() > 0);
		// Expected fine: 9,9% (0,33% × 30 days) of base plus correction plus interest, with the
		// correction counted only once.
		BigDecimal multa = moeda(params, "vlrBase").add(correcao).add(moeda(params, "vlrJuros")).multiply(new BigDecimal("0.099"));
		// Allows one cent either way for rounding in the service's figures.
		assertTrue(multa + " <> " + moeda(params, "vlrMulta"), multa.subtract(moeda(params, "vlrMulta")).abs().compareTo(new BigDecimal("0.01")) <= 0);
	}

	/**
	 * Parses a Brazilian-formatted amount: dots are thousand separators and the comma is the
	 * decimal point, so "2.550,70" becomes 2550.70. A missing attribute makes replace throw a
	 * NullPointerException.
	 */
	static BigDecimal moeda(Element params, String attribute) {
		return new BigDecimal(params.getAttributeValue(attribute).replace(".", "").replace(',', '.'));
	}

	@Test
	public void ownersShareOfAHalfCentRoundsHalfUp() throws Exception {
		// owners of 50% each: half of a condominium fee of 300,01 is 150,005, so 150,01
		sql("UPDATE TIMIMP SET IMPPERCENTUAL = 50 WHERE IMPCONTRATO = 50",
				"UPDATE TIMDTL SET DTLVALOR = 300.01 WHERE DTLPARCELA = 1 AND DTLHISTORICO = 12",
				"UPDATE TGFFIN SET VLRDESDOB = 2300.01 WHERE NUFIN = 1");
		// The title total is raised to 2300.01 to match the changed fee, and the two owners hold
		// 50% each.
		ok(call("AluguelSP.gerarRepasses", "<params nuFin='1'/>"));
		Map<String, Object> repasse = titulos("TIMNUFINORIG = 1 AND CODPARC = 20").get(0);
		assertValor("800.01", repasse.get("VLRDESDOB")); // 1000 + 150,01 - 250 intermediation - 100 administration
		// The owner's transfer title carries its own history 12 detail, which is the rounded half
		// of the fee.
		assertValor("150.01", rows("SELECT DTLVALOR FROM TIMDTL WHERE DTLPARCELA = " + repasse.get("NUFIN") + " AND DTLHISTORICO = 12").get(0).get("DTLVALOR"));
	}

	@Test
	public void dueDay31ComesBackAfterShortMonths() throws Exception {
		// due day 31 from 25 February: February is too short a first month, so 31 March; then the 30th or the 31st
		sql("UPDATE TIMLCR SET LCRDIAVENC = 31, LCRDATAINICIO = DATE '2027-02-25' WHERE LCRCONTRATO = 2");
		// Regenerates contract 2 with the new due day and start date.
		gerar(2);
		List<Map<String, Object>> alugueis = titulos("TIMCONTRATOLOC = 2");
		assertEquals(ts(LocalDate.of(2027, 3, 31)), alugueis.get(0).get("DTVENC"));
		// After a 30-day month the due date goes back to the 31st and does not stay on the 30th.
		assertEquals(ts(LocalDate.of(2027, 4, 30)), alugueis.get(1).get("DTVENC"));
		assertEquals(ts(LocalDate.of(2027, 5, 31)), alugueis.get(2).get("DTVENC"));
		assertEquals(ts(LocalDate.of(2027, 6, 30)), alugueis.get(3).get("DTVENC"));
	}

	@Test
	public void prorrogarAlugueisAddsRentsAndRemoverAlugDaParcelaTakesThemBack() throws Exception {
		// Extends negotiation 1 of contract 1 by two months: installments 13 and 14 are added, the
		// last falls due fourteen months after INICIO, and the term becomes 14.
		ok(call("AluguelSP.prorrogarAlugueis", "<params contrato='1' negociacao='1' qtdMeses='2'/>"));
		List<Map<String, Object>> novos = titulos("TIMCONTRATOLOC = 1 AND TIMPARCELA > 12");
		assertEquals(2, novos.size());
		assertEquals(ts(INICIO.plusMonths(14)), novos.get(1).get("DTVENC"));
		assertValor("14", rows("SELECT LCRPRAZOLOCACAO FROM TIMLCR WHERE LCRCONTRATO = 1").get(0).get("LCRPRAZOLOCACAO"));

		// Removing from installment 13 on deletes those rents and their details, leaving no detail
		// without its title, and restores the 12-month term.
		ok(call("AluguelSP.removerAlugDaParcela", "<params contratoLocacao='1' contador='1'><parcelaIni>13</parcelaIni></params>"));
		assertEquals(0, titulos("TIMCONTRATOLOC = 1 AND TIMPARCELA > 12").size());
		assertEquals(0, rows("SELECT * FROM TIMDTL WHERE DTLPARCELA NOT IN (SELECT NUFIN FROM TGFFIN)").size());
		assertValor("12", rows("SELECT LCRPRAZOLOCACAO FROM TIMLCR WHERE LCRCONTRATO = 1").get(0).get("LCRPRAZOLOCACAO"));
		// With no open installments from 13 on, the same removal is refused.
		refused(call("AluguelSP.removerAlugDaParcela", "<params contratoLocacao='1' contador='1'><parcelaIni>13</parcelaIni></params>"),
				"parcelas em aberto");
	}

	@Test
	public void alterarAlugueisNegociacaoChangesValueDueDayAndFeeFromAnInstallmentOn() throws Exception {
		// From installment 10 on: rent 2200, due day 18 and fee 3.00. The reply message counts the
		// changed rents, three of them (10, 11 and 12).
		Element body = ok(call("AluguelSP.alterarAlugueisNegociacao", "<params contratoLocacao='1' contador='1'><parcelaIni>10</parcelaIni>"
				+ "<vlrAluguel>2200</vlrAluguel><diaVenc>18</diaVenc><vlrTarifa>3.00</vlrTarifa></params>"));
		assertTrue(body.getChildText("menssagem"), body.getChildText("menssagem").contains("3 alugu"));
		List<Map<String, Object>> alugueis = titulos("TIMCONTRATOLOC = 1 AND TIMPARCELA >= 9");
		// Index 0 is installment 9, which keeps its due date and its 2300.
		assertEquals(ts(INICIO.plusMonths(9)), alugueis.get(0).get("DTVENC"));
		assertEquals(ts(INICIO.plusMonths(10).withDayOfMonth(18)), alugueis.get(1).get("DTVENC"));
		assertValor("3", alugueis.get(1).get("VLRVENDOR"));
		// the first changed rent also pays the 3 days it grew: 2200 / 30 x 3
		assertValor("2720", alugueis.get(1).get("VLRDESDOB"));
		// 2720 = 2200 rent + 300 condominium + 220 for the extra days (2200 / 30 × 3); later rents
		// are 2200 + 300 = 2500.
		assertValor("2500", alugueis.get(2).get("VLRDESDOB"));
		assertValor("2300", alugueis.get(0).get("VLRDESDOB"));
		// The contract's current rent follows the change.
		assertValor("2200", rows("SELECT LCRVALORALUGUELATUAL FROM TIMLCR WHERE LCRCONTRATO = 1").get(0).get("LCRVALORALUGUELATUAL"));
	}

	@Test
	public void incluirVariosDetalhamentosAddsDetailsAndTheirExpenses() throws Exception {
		// Detail fields shared by both calls: a 150 repair received from L and passed to A,
		// guaranteed.
		String dtls = "<DTLHISTORICO>13</DTLHISTORICO><DTLCOMPLEMENTO>Reparo</DTLCOMPLEMENTO><DTLRECEBEDE>L</DTLRECEBEDE>"
				+ "<DTLREPASSAPARA>A</DTLREPASSAPARA><DTLVALOR>150</DTLVALOR><DTLGARANTIDO>S</DTLGARANTIDO></params>";
		// Without parceiroDesp the call is refused, and no expense title with origin DV is
		// created.
		refused(call("AluguelSP.incluirVariosDetalhamentosNegociacao", "<params contratoLocacao='1' contador='1' parcelaIni='3' parcelaFim='3'>"
				+ dtls), "Parceiro para despesa");
		assertEquals(0, titulos("TIMORIGEM = 'DV'").size());

		// With the partner and a first due date on day 20, three details and three DV expense
		// titles result, one per month.
		Element body = ok(call("AluguelSP.incluirVariosDetalhamentosNegociacao", "<params contratoLocacao='1' contador='1' parcelaIni='3' "
				+ "parcelaFim='3' parceiroDesp='11' dtVencIni='" + dmy(INICIO.plusMonths(3).withDayOfMonth(20)) + "'>" + dtls));
		assertEquals("Foram gerados 3 detalhamento(s).", body.getAttributeValue("message"));
		List<Map<String, Object>> despesas = titulos("TIMORIGEM = 'DV'");
		assertEquals(3, despesas.size());
		// The third expense: 150 on the paying side for partner 11, due on day 20 two months after
		// the first.
		assertValor("150", despesas.get(2).get("VLRDESDOB"));
		assertValor("-1", despesas.get(2).get("RECDESP"));
		assertValor("11", despesas.get(2).get("CODPARC"));
		assertEquals(ts(INICIO.plusMonths(5).withDayOfMonth(20)), despesas.get(2).get("DTVENC"));
		// Each detail's complement gets its position appended, so title 5 holds "Reparo - 3/3".
		assertEquals("Reparo - 3/3", rows("SELECT DTLCOMPLEMENTO FROM TIMDTL WHERE DTLPARCELA = 5 AND DTLHISTORICO = 13").get(0).get("DTLCOMPLEMENTO"));
	}

	@Test
	public void cancelaImpressoesAndRemoverAlugueisNegociacao() throws Exception {
		// Marks titles 3 to 5 as printed, with NOSSONUM "03", "04" and "05".
		sql("UPDATE TGFFIN SET NOSSONUM = '0' || NUFIN, TIMDTIMPBOL = SYSDATE WHERE NUFIN BETWEEN 3 AND 5");
		// Cancelling installments 3 to 4 clears both fields on titles 3 and 4 only; title 5 keeps
		// its number.
		ok(call("AluguelSP.cancelaImpressoesNegociacao", "<params contratoLocacao='1' contador='1' parcelaIni='3' parcelaFim='4'/>"));
		assertEquals(2, titulos("NUFIN BETWEEN 3 AND 5 AND NOSSONUM IS NULL AND TIMDTIMPBOL IS NULL").size());
		assertEquals("05", titulos("NUFIN = 5").get(0).get("NOSSONUM"));

		// Removes every rent of the negotiation and every detail, and resets the flag that
		// generation set to S.
		ok(call("AluguelSP.removerAlugueisNegociacao", "<params contratoLocacao='1' contador='1'/>"));
		assertEquals(0, titulos("TIMCONTRATOLOC = 1").size());
		assertEquals(0, rows("SELECT * FROM TIMDTL").size());
		assertEquals("N", rows("SELECT LCRGEROUPARCELAS FROM TIMLCR WHERE LCRCONTRATO = 1").get(0).get("LCRGEROUPARCELAS"));
	}

	@Test
	public void getAlugueisRepassesParametersGivesTheValues() throws Exception {
		// Two allowed parameters are read back, each with its value and an exists flag.
		Element params = ok(call("AluguelSP.getAlugueisRepassesParameters", "<params>"
				+ "<param name='br.com.meldaria.timimob.parametro.timtopgeralug' group='mge.tim'/>"
				+ "<param name='br.com.meldaria.timimob.parametro.timdiascomprep' group='mge.tim'/></params>")).getChild("params");
		Element top = (Element) params.getChildren("param").get(0);
		assertEquals("500", top.getAttributeValue("value"));
		assertEquals("S", top.getAttributeValue("exists"));
		assertEquals("0", ((Element) params.getChildren("param").get(1)).getAttributeValue("value"));
		// A key outside the allowed set is refused.
		refused(call("AluguelSP.getAlugueisRepassesParameters", "<params><param name='mge.chave.libera.mapa.google.gwt' group='mge.core'/></params>"),
				"Parâmetro não permitido");
	}

	@Test
	public void corrigirValorDepositoAppliesTheSavingsIndex() throws Exception {
		// The deposit date depends on the clock: three months back from today.
		LocalDate deposito = LocalDate.now().minusMonths(3);
		// Capping the day at 28 keeps the three monthly quotes on the same day each month, since
		// plusMonths would clamp a 31st to 30 or 28 in short months.
		LocalDate aniversario = deposito.withDayOfMonth(Math.min(deposito.getDayOfMonth(), 28));
		// Currency 98 gets 0,5 on each monthly anniversary.
		for (int m = 1; m <= 3; m++)
			sql("INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (98, DATE '" + aniversario.plusMonths(m) + "', 0.5)");
		Element params = ok(call("AluguelSP.corrigirValorDeposito", "<params contratoLocacao='2' vlrDeposito='1000' dtDeposito='"
				+ dmy(deposito) + "'/>")).getChild("params");
		// 1000 × 1,005³ = 1015,075125, rounded to 1.015,08.
		assertEquals("1.015,08", params.getAttributeValue("vlrCorrigido"));

		// For contract 1 the correction is refused with a message about the savings index.
		refused(call("AluguelSP.corrigirValorDeposito", "<params contratoLocacao='1' vlrDeposito='1000' dtDeposito='" + dmy(deposito) + "'/>"),
				"Poupan");
	}

	@Test
	public void extinguirContratoLocacaoNeedsAClosingAndExtinguishesTheLaterRents() throws Exception {
		// Contract 2's rents are generated before it is extinguished.
		gerar(2);
		String extinguir = "<params contratoLocacao='2' estagio='EX' dtEncer='" + dmy(INICIO.plusMonths(2)) + "' desistencia='false'/>";
		// Without a closing title, origin FC, the extinction is refused.
		refused(call("AluguelSP.extinguirContratoLocacao", extinguir), "Fechamento");

		// the closing title, entered on the rents and transfers screen, and its rent detail
		Element fc = saved("AlugueisRepasses", "<TIMORIGEM>FC</TIMORIGEM><TIMCONTRATOLOC>2</TIMCONTRATOLOC><TIMNEGOCIACAO>1</TIMNEGOCIACAO>"
				+ "<DTNEG>" + dmy(INICIO.plusMonths(2)) + "</DTNEG><DTVENC>" + dmy(INICIO.plusMonths(2)) + "</DTVENC>");
		saved("TimDetalhamento", "<DTLPARCELA>" + fc.getChildText("NUFIN") + "</DTLPARCELA><DTLHISTORICO>9</DTLHISTORICO><DTLRECEBEDE>I</DTLRECEBEDE>"
				+ "<DTLREPASSAPARA>L</DTLREPASSAPARA><DTLVALOR>300</DTLVALOR>");
		// The same request now succeeds, as the closing exists.
		ok(call("AluguelSP.extinguirContratoLocacao", extinguir));

		assertEquals("EX", rows("SELECT LOCESTAGIO FROM TIMLOC WHERE LOCCODIGO = 2").get(0).get("LOCESTAGIO"));
		assertEquals("EX", rows("SELECT LCRESTAGIO FROM TIMLCR WHERE LCRCONTRATO = 2").get(0).get("LCRESTAGIO"));
		// Rents after the closing date become EA titles with RECDESP 0, four of them, while the
		// two due by then stay AL.
		assertEquals(4, titulos("TIMCONTRATOLOC = 2 AND TIMORIGEM = 'EA' AND RECDESP = 0").size());
		assertEquals(2, titulos("TIMCONTRATOLOC = 2 AND TIMORIGEM = 'AL'").size());
		// Property 101 goes to AD.
		assertEquals("AD", rows("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 101").get(0).get("IMVESTAGIO"));
	}

	@Test
	public void gerarArquivoIssuesTheSlipsOfTheRentsOfThePeriod() throws Exception {
		// Layout 20000 for contract 1, over three months from INICIO.
		ok(call("AluguelSP.gerarArquivo", "<param layout='20000' chaveSessaoArquivo='alugueis'><parametros>"
				+ "<param codigo='20100' nome='CONTRATO' tipo='I'>1</param>"
				+ "<param codigo='20100' nome='DTINI' tipo='D'>" + dmy(INICIO) + "</param>"
				+ "<param codigo='20100' nome='DTFIM' tipo='D'>" + dmy(INICIO.plusMonths(3)) + "</param></parametros></param>"));
		// The three rents due one to three months after INICIO get a NOSSONUM, a LINHADIGITAVEL
		// and a print date, so DTFIM counts as inclusive. Title 4, due after the period, gets
		// none.
		assertEquals(3, titulos("TIMCONTRATOLOC = 1 AND NOSSONUM IS NOT NULL AND LINHADIGITAVEL IS NOT NULL AND TIMDTIMPBOL IS NOT NULL").size());
		assertNull(titulos("NUFIN = 4").get(0).get("NOSSONUM"));
	}
}
