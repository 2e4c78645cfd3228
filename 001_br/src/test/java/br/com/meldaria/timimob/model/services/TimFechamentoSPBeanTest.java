/*
 * Tests the condominium closing and CDU services of the development holding both contracts. Before
 * each test both contracts get their rents, CRD factors and due days, contract 1 gets a variable
 * payment form, and closing 1 is saved with 3000 of shared cost, energy at 0.80 and IPTU at 0.50,
 * plus one item per contract consuming 100 or 200. Titles are generated by gerarParcelas and
 * gerarParcelasAluguelPercentual and removed by their matching methods. The tests check how each
 * step guards the stage it expects: no repeated generation, no removal before generation, and no
 * change to a payment form already in use.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Condominium of the development holding both properties: a month's closing splits its costs among the contracts
 * (fixed ones pay their value, variable ones share the rest by their CRD), charges their consumptions, then the
 * percentage rent over the sales; and the CDU titles of a contract.
 */
public class TimFechamentoSPBeanTest extends RotinasLocacao {
	/**
	 * The first day of the month after INICIO; dates saved later in this month are stored as this
	 * first day.
	 */
	static final LocalDate MES = INICIO.plusMonths(1).withDayOfMonth(1);

	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
		gerar(2);
		rotinas();
		// Every other CRD factor is 1, so the area alone decides the split: 100 and 50 give
		// 100/150 of 3000 = 2000 and 1000.
		sql("UPDATE TIMLOC SET LOCCRDAREA = 100, LOCCRDATIVIDADE = 1, LOCCRDFORMATO = 1, LOCCRDLOCAL = 1, LOCCRDVITRINE = 1, LOCDIAVENCCC = 10, LOCDIAVENCCE = 12, LOCDIAVENCAP = 20",
				"UPDATE TIMLOC SET LOCCRDAREA = 50 WHERE LOCCODIGO = 2");
		// A variable form for contract 1, dated day 10 of MES: base CTO, 20% and 5%.
		saved("TimFormaPagCond", "<FPCCONTRATOLOC>1</FPCCONTRATOLOC><FPCREFERENCIA>" + dmy(MES.plusDays(9)) + "</FPCREFERENCIA><FPCTIPO>V</FPCTIPO>"
				+ "<FPCBASECALCAP>CTO</FPCBASECALCAP><FPCPERCPE>20</FPCPERCPE><FPCPERCPA>5</FPCPERCPA>");
		saved("TimFechamento", "<FECEMPREENDIMENTO>1</FECEMPREENDIMENTO><FECREFERENCIA>" + dmy(MES.plusDays(14)) + "</FECREFERENCIA>"
				+ "<FECDESPRATEAVEL>3000</FECDESPRATEAVEL><FECGEROUPARC>N</FECGEROUPARC><FECPRECOENERGIA>0.80</FECPRECOENERGIA><FECPRECOIPTU>0.50</FECPRECOIPTU>");
		// Contract 1 consumes 100 and contract 2 consumes 200 of energy.
		for (int contrato = 1; contrato <= 2; contrato++)
			saved("TimFechamentoItens", "<FEIFECHAMENTO>1</FEIFECHAMENTO><FEICONTRATOLOC>" + contrato + "</FEICONTRATOLOC><FEICONSUMOENERGIA>"
					+ (100 * contrato) + "</FEICONSUMOENERGIA>");
	}

	static Element fechamento(String metodo) throws Exception {
		return call("TimFechamentoSP." + metodo, "<params fechamento='1'/>");
	}

	@Test
	public void splitsTheCostsByTheCrdAndChargesThePercentageRentOverTheSales() throws Exception {
		// Contract 2's form is dated a month before MES, yet it still serves this month's closing.
		saved("TimFormaPagCond", "<FPCCONTRATOLOC>2</FPCCONTRATOLOC><FPCREFERENCIA>" + dmy(MES.minusMonths(1)) + "</FPCREFERENCIA><FPCTIPO>V</FPCTIPO>"
				+ "<FPCBASECALCAP>AMM</FPCBASECALCAP><FPCPERCPE>10</FPCPERCPE><FPCPERCPA>5</FPCPERCPA>");
		assertEquals(ts(MES), rows("SELECT FECREFERENCIA FROM TIMFEC").get(0).get("FECREFERENCIA"));
		assertValor("80", rows("SELECT FEIVLRENERGIA FROM TIMFEI WHERE FEICONTRATOLOC = 1").get(0).get("FEIVLRENERGIA")); // 100 x 0,80
		assertValor("50", rows("SELECT FEIVLRIPTU FROM TIMFEI WHERE FEICONTRATOLOC = 1").get(0).get("FEIVLRIPTU")); // 100 m² x 0,50

		ok(fechamento("gerarParcelas"));
		List<Map<String, Object>> comuns = titulos("TIMFECHAMENTO = 1 AND TIMORIGEM = 'CC'");
		assertValor("2000", comuns.get(0).get("VLRDESDOB")); // CRD 100 of 150
		assertValor("1000", comuns.get(1).get("VLRDESDOB"));
		// Day 10 comes from LOCDIAVENCCC.
		assertEquals(ts(MES.withDayOfMonth(10)), comuns.get(0).get("DTVENC"));
		assertValor("10", comuns.get(0).get("CODPARC"));
		List<Map<String, Object>> especificos = titulos("TIMFECHAMENTO = 1 AND TIMORIGEM = 'CE'");
		assertValor("130", especificos.get(0).get("VLRDESDOB")); // energy 80 + IPTU 50
		assertValor("210", especificos.get(1).get("VLRDESDOB"));
		// The item records the month of the form it used, stored as MES.
		assertEquals(ts(MES), rows("SELECT FEIREFFORMAPGTO FROM TIMFEI WHERE FEICONTRATOLOC = 1").get(0).get("FEIREFFORMAPGTO"));

		saved("TimFechamentoAluguel", "<FEAEMPREENDIMENTO>1</FEAEMPREENDIMENTO><FEAREFERENCIA>" + dmy(MES.plusDays(3)) + "</FEAREFERENCIA><FEAGEROUPARC>N</FEAGEROUPARC>");
		saved("TimFechamentoAluItens", "<FAIFECHAMENTO>1</FAIFECHAMENTO><FAICONTRATOLOC>1</FAICONTRATOLOC><FAITOTVENDA>30000</FAITOTVENDA>");
		saved("TimFechamentoAluItens", "<FAIFECHAMENTO>1</FAIFECHAMENTO><FAICONTRATOLOC>2</FAICONTRATOLOC><FAITOTVENDA>12000</FAITOTVENDA>");
		ok(call("TimFechamentoSP.gerarParcelasAluguelPercentual", "<params fechamento='1'/>"));
		// contract 1: rent 2300 + condominium 2000 over 20% is 21500; 5% of the sales above it. Contract 2: below its 15000
		List<Map<String, Object>> percentuais = titulos("TIMFECHAMENTOALU = 1");
		assertEquals(1, percentuais.size());
		// Contract 1: 5% of (30000 - 21500) = 5% of 8500 = 425.
		assertValor("425", percentuais.get(0).get("VLRDESDOB"));
		// Day 20 comes from LOCDIAVENCAP.
		assertEquals(ts(MES.withDayOfMonth(20)), percentuais.get(0).get("DTVENC"));

		// The percentage titles are removed before the condominium ones; afterwards the closing is
		// marked not generated and the item's form month is cleared.
		ok(call("TimFechamentoSP.removerParcelasAluguelPerc", "<params fechamento='1'/>"));
		ok(fechamento("removerParcelasCond"));
		assertEquals(0, titulos("TIMFECHAMENTO IS NOT NULL OR TIMFECHAMENTOALU IS NOT NULL").size());
		assertEquals("N", rows("SELECT FECGEROUPARC FROM TIMFEC").get(0).get("FECGEROUPARC"));
		assertNull(rows("SELECT FEIREFFORMAPGTO FROM TIMFEI WHERE FEICONTRATOLOC = 1").get(0).get("FEIREFFORMAPGTO"));
	}

	@Test
	public void fixedContractsPayTheirValueAndTheStagesGuardTheClosing() throws Exception {
		// A variable form may not hold a fixed value.
		refused("save", "TimFormaPagCond", "<FPCCONTRATOLOC>2</FPCCONTRATOLOC><FPCREFERENCIA>" + dmy(MES) + "</FPCREFERENCIA><FPCTIPO>V</FPCTIPO><FPCVLRFIXO>500</FPCVLRFIXO>",
				"não poder possuir valor");
		// Generation is refused while contract 2 has no form for the month.
		refused(fechamento("gerarParcelas"), "não possui forma de pagamento");
		saved("TimFormaPagCond", "<FPCCONTRATOLOC>2</FPCCONTRATOLOC><FPCREFERENCIA>" + dmy(MES) + "</FPCREFERENCIA><FPCTIPO>F</FPCTIPO><FPCVLRFIXO>500</FPCVLRFIXO>");

		// Removal is refused while nothing has been generated.
		refused(fechamento("removerParcelasCond"), "Não foram geradas parcelas");
		ok(fechamento("gerarParcelas"));
		List<Map<String, Object>> comuns = titulos("TIMFECHAMENTO = 1 AND TIMORIGEM = 'CC'");
		assertValor("2500", comuns.get(0).get("VLRDESDOB")); // the whole CRD, less the fixed contract's 500
		assertValor("500", comuns.get(1).get("VLRDESDOB"));
		// A second generation of the same closing is refused.
		refused(fechamento("gerarParcelas"), "Já foram geradas parcelas");
		refused("save", "TimFormaPagCond", "<FPCCONTRATOLOC>2</FPCCONTRATOLOC><FPCREFERENCIA>" + dmy(MES) + "</FPCREFERENCIA><FPCVLRFIXO>600</FPCVLRFIXO>",
				"está vinculada ao Fechamento (1)");
		// A form of the same month, saved with another day, is still the one tied to closing 1 and
		// cannot change.
		refused("save", "TimFormaPagCond", "<FPCCONTRATOLOC>2</FPCCONTRATOLOC><FPCREFERENCIA>" + dmy(MES.plusDays(9)) + "</FPCREFERENCIA><FPCVLRFIXO>600</FPCVLRFIXO>",
				"está vinculada ao Fechamento (1)");

		// CDU of contract 2: three titles from its first due date; cancelled
		refused(call("TimFechamentoSP.gerarParcelasCDU", "<params codContratoLoc='2'/>"), "Primeiro vencimento do CDU");
		// 3 titles of 250 each, from day 5 of MES, monthly.
		sql("UPDATE TIMLOC SET LOCDTVENCINICDU = DATE '" + MES.withDayOfMonth(5) + "', LOCVLRCDU = 250, LOCQTDPARCCDU = 3 WHERE LOCCODIGO = 2");
		ok(call("TimFechamentoSP.gerarParcelasCDU", "<params codContratoLoc='2'/>"));
		List<Map<String, Object>> cdu = titulos("TIMORIGEM = 'CD'");
		assertEquals(3, cdu.size());
		assertValor("250", cdu.get(2).get("VLRDESDOB"));
		assertEquals(ts(MES.withDayOfMonth(5).plusMonths(2)), cdu.get(2).get("DTVENC"));
		assertEquals("S", rows("SELECT LOCGEROUCDU FROM TIMLOC WHERE LOCCODIGO = 2").get(0).get("LOCGEROUCDU"));
		// Generating CDU twice is refused until cancelParcelasCDU removes the titles and resets
		// LOCGEROUCDU to N.
		refused(call("TimFechamentoSP.gerarParcelasCDU", "<params codContratoLoc='2'/>"), "Já foram geradas parcelas de CDU");
		ok(call("TimFechamentoSP.cancelarParcelasCDU", "<params codContratoLoc='2'/>"));
		assertEquals(0, titulos("TIMORIGEM = 'CD'").size());
		assertEquals("N", rows("SELECT LOCGEROUCDU FROM TIMLOC WHERE LOCCODIGO = 2").get(0).get("LOCGEROUCDU"));
	}
}
