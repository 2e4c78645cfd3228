/*
 * Tests TimDetalhamentoSP on the rent contracts of the Locacoes base class, whose contratos and
 * gerar(1) create the titles before each test. It checks three things: a detail can be moved to a
 * title of its own and brought back, and a detail's expense title can be cancelled and generated.
 * It also checks that a compensation in an owner's transfer is refused while the transfer exists
 * and is undone once the transfer is cancelled. titulos, saved, refused and assertValor come from
 * the base classes.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.timimob.model.aluguel.Locacoes;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** Details of a rent moved to a title of their own, their linked expenses and the compensations of a transfer. */
public class TimDetalhamentoSPBeanTest extends Locacoes {

	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
	}

	@Test
	public void desvincularMovesADetailToATitleAndRevincularBringsItBack() throws Exception {
		// Detail 2 of installment 3 goes to a new title with origin DV, whose NUFIN the call
		// returns.
		Element body = ok(call("TimDetalhamentoSP.desvincularDetalhamentos", "<params dtlParcela='3' dtlCodigo='2'/>"));
		BigDecimal avulso = new BigDecimal(body.getChildText("nuFin"));
		assertEquals("DV", titulos("NUFIN = " + avulso).get(0).get("TIMORIGEM"));
		assertValor("300", rows("SELECT DTLVALOR FROM TIMDTL WHERE DTLPARCELA = " + avulso).get(0).get("DTLVALOR"));
		// Installment 3 drops from 2300 to 2000 as the 300 moves out; revincular restores 2300 and
		// deletes the separate title.
		assertValor("2000", titulos("NUFIN = 3").get(0).get("VLRDESDOB")); // the condominium fee is given back on the rent
		// The original detail keeps the NUFIN of the title it was moved to.
		assertValor(avulso.toString(), rows("SELECT DTLDESVINCULADO FROM TIMDTL WHERE DTLPARCELA = 3 AND DTLCODIGO = 2").get(0).get("DTLDESVINCULADO"));

		ok(call("TimDetalhamentoSP.revincularDetalhamentos", "<params dtlParcela='3' dtlCodigo='2'/>"));
		assertEquals(0, titulos("NUFIN = " + avulso).size());
		assertValor("2300", titulos("NUFIN = 3").get(0).get("VLRDESDOB"));
		// Installment 3 is back to its two details.
		assertEquals(2, rows("SELECT * FROM TIMDTL WHERE DTLPARCELA = 3").size());

		// A detail code that does not exist is refused with a message naming TimDetalhamento.
		refused(call("TimDetalhamentoSP.desvincularDetalhamentos", "<params dtlParcela='3' dtlCodigo='9'/>"), "TimDetalhamento");
	}

	@Test
	public void gerarDespesaAndCancelarDespesaOfADetail() throws Exception {
		// Detail 3 carries the expense partner 11 and a due date; cancelarDespesa runs first and
		// leaves no DV title and no DTLFINDESP, then gerarDespesa creates the expense.
		saved("TimDetalhamento", "<DTLPARCELA>3</DTLPARCELA><DTLHISTORICO>13</DTLHISTORICO><DTLRECEBEDE>L</DTLRECEBEDE><DTLREPASSAPARA>A</DTLREPASSAPARA>"
				+ "<DTLVALOR>150</DTLVALOR><DTLPARCDESP>11</DTLPARCDESP><DTLDTVENCDESP>" + dmy(INICIO.plusMonths(3)) + "</DTLDTVENCDESP>");
		String dtl = "<params dtlParcela='3' dtlCodigo='3'/>";
		ok(call("TimDetalhamentoSP.cancelarDespesa", dtl));
		assertNull(rows("SELECT DTLFINDESP FROM TIMDTL WHERE DTLPARCELA = 3 AND DTLCODIGO = 3").get(0).get("DTLFINDESP"));
		assertEquals(0, titulos("TIMORIGEM = 'DV'").size());

		ok(call("TimDetalhamentoSP.gerarDespesa", dtl));
		List<Map<String, Object>> despesa = titulos("TIMORIGEM = 'DV'");
		assertValor("150", despesa.get(0).get("VLRDESDOB"));
		assertValor("11", despesa.get(0).get("CODPARC"));
		assertValor(despesa.get(0).get("NUFIN").toString(), rows("SELECT DTLFINDESP FROM TIMDTL WHERE DTLPARCELA = 3 AND DTLCODIGO = 3").get(0).get("DTLFINDESP"));
		// A second gerarDespesa is refused while the expense is still linked.
		refused(call("TimDetalhamentoSP.gerarDespesa", dtl), "possui despesa vinculada");
	}

	@Test
	public void cancelarCompensacaoUndoesTheCompensationOfAnOwnersDebt() throws Exception {
		// an open debt of owner 20 on the contract is compensated in his transfer
		Element divida = saved("Financeiro", "<CODEMP>1</CODEMP><CODPARC>20</CODPARC><RECDESP>1</RECDESP><PROVISAO>N</PROVISAO><DESDOBDUPL>ZZ</DESDOBDUPL>"
				+ "<DTNEG>01/01/2020</DTNEG><DTVENC>01/01/2020</DTVENC><VLRDESDOB>50</VLRDESDOB><CODNAT>1003</CODNAT><TIMCONTRATOLOC>1</TIMCONTRATOLOC>");
		// Generating the transfer of title 1 compensates the owner's open debt of 50: the transfer
		// title comes out at 910, and a detail with history 6 records the 50.
		ok(call("AluguelSP.gerarRepasses", "<params nuFin='1'/>"));
		assertValor("910", titulos("TIMNUFINORIG = 1 AND CODPARC = 20").get(0).get("VLRDESDOB"));
		Map<String, Object> compensacao = rows("SELECT * FROM TIMDTL WHERE DTLPARCELA = 1 AND DTLHISTORICO = 6").get(0);
		assertValor("50", compensacao.get("DTLVALOR"));
		String dtl = "<params dtlParcela='1' dtlCodigo='" + compensacao.get("DTLCODIGO") + "'/>";
		// The compensation cannot be cancelled while the transfer exists.
		refused(call("TimDetalhamentoSP.cancelarCompensacao", dtl), "cancelar o repasse");

		// With the transfers cancelled, cancelling the compensation reopens the debt with no
		// settlement date or compensation number and leaves TGFFRE empty.
		ok(call("AluguelSP.cancelarRepasses", "<params nuFin='1' cancelaGarantido='S' cancelaParcial='S'/>"));
		ok(call("TimDetalhamentoSP.cancelarCompensacao", dtl));
		assertEquals(0, rows("SELECT * FROM TIMDTL WHERE DTLPARCELA = 1 AND DTLHISTORICO = 6").size());
		Map<String, Object> debito = titulos("NUFIN = " + divida.getChildText("NUFIN")).get(0);
		assertNull(debito.get("DHBAIXA"));
		assertNull(debito.get("NUCOMPENS"));
		assertEquals(0, rows("SELECT * FROM TGFFRE").size());
	}
}
