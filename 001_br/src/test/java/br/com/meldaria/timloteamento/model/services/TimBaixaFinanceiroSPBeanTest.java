/*
 * Settles and reverses lot installments through TimBaixaFinanceiroSP, calling it as if from the
 * lot installments screen so that partial settlement is allowed. Settling 400 of title 1007 (1000)
 * leaves a pending title of 600 due next month, with the details split to match. Reversing with
 * recompoe='true' puts the details back together on the pending title unless that title was
 * settled too. Calls made without the screen refuse partial settlement but accept a full one once.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;

import host.Main;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/** Settling and reversing lot installments (TimBaixaFinanceiroSP) from the lot installments screen. */
public class TimBaixaFinanceiroSPBeanTest extends ParcelasLoteTest {

	private static final String TELA = "br.com.meldaria.tim.mov.parcelasloteamento";

	/**
	 * Wraps the body in requestBody and passes the screen's identifier, which a plain call leaves
	 * out.
	 */
	private static Element daTela(String method, String body) throws Exception {
		return Main.call("TimBaixaFinanceiroSP." + method, new SAXBuilder().build(new StringReader("<requestBody>" + body + "</requestBody>")).detachRootElement(), TELA);
	}

	/**
	 * Settles 400 of title 1007, the remainder falling due on day 10 of next month.
	 */
	private static final String PARCIAL = "<dadosBaixa nufin='1007' decisao='4' vlrBaixa='400' codConta='1'><dadosPendencia dtVenc='" + date(M10.plusMonths(1))
			+ "'/></dadosBaixa>";

	@Test
	public void partialSettlementSplitsTheDetailsAndReversingRecomposesThem() throws Exception {
		// The response's pendencia attribute is the NUFIN of the new pending title.
		BigDecimal pendente = new BigDecimal(ok(daTela("baixarTitulo", PARCIAL)).getChild("baixa").getAttributeValue("pendencia"));

		Map<String, Object> baixada = rows("SELECT VLRDESDOB, VLRBAIXA, DHBAIXA FROM TGFFIN WHERE NUFIN = 1007").get(0);
		assertAmount("400", (BigDecimal) baixada.get("VLRBAIXA"));
		// 1007's details are cut to the 400 settled, and the other 600 goes to the pending title
		// with its own details.
		assertAmount("400", number("SELECT SUM(LDTVALOR) FROM TIMLDT WHERE LDTPARCELA = 1007"));
		assertAmount("600", number("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = " + pendente));
		assertAmount("600", number("SELECT SUM(LDTVALOR) FROM TIMLDT WHERE LDTPARCELA = " + pendente));

		ok(daTela("estornarTitulo", "<param nuFin='1007' recompoe='true'/>"));

		List<Map<String, Object>> detalhes = rows("SELECT LDTVALOR FROM TIMLDT WHERE LDTPARCELA = " + pendente + " ORDER BY LDTCODIGO");
		assertEquals(2, detalhes.size()); // the settled part's detail comes back to the open title
		// After reversing, the pending title holds the whole 1000 and no title of the contract
		// from 1007 on is settled.
		assertAmount("1000", number("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = " + pendente));
		assertEquals(0, rows("SELECT NUFIN FROM TGFFIN WHERE DHBAIXA IS NOT NULL AND NUFIN > 1006 AND TIMCONTRATOLTV = 100").size());
	}

	@Test
	public void reversingAPartialSettlementWhosePendingTitleIsAlsoSettled() throws Exception {
		BigDecimal pendente = new BigDecimal(ok(daTela("baixarTitulo", PARCIAL)).getChild("baixa").getAttributeValue("pendencia"));
		// Decision 1 settles the pending title in full before 1007 is reversed.
		ok(daTela("baixarTitulo", "<dadosBaixa nufin='" + pendente + "' decisao='1' codConta='1'/>"));

		ok(daTela("estornarTitulo", "<param nuFin='1007' recompoe='true'/>"));

		// 1007 is open again even though its pending title stays settled.
		assertEquals(null, rows("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1007").get(0).get("DHBAIXA"));
		assertAmount("600", number("SELECT SUM(LDTVALOR) FROM TIMLDT WHERE LDTPARCELA = " + pendente)); // the settled pending title keeps its details
	}

	@Test
	public void partialSettlementOnlyFromTheLotInstallmentsScreen() throws Exception {
		assertHas(error("TimBaixaFinanceiroSP.baixarTitulo", PARCIAL), "baixa parcial na tela 'Parcelas de Loteamento'");

		// Without the screen a full settlement of 1008 works, and settling it again is refused.
		ok("TimBaixaFinanceiroSP.baixarTitulo", "<dadosBaixa nufin='1008' decisao='1' codConta='1'/>");
		assertAmount("1000", number("SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 1008"));
		assertHas(error("TimBaixaFinanceiroSP.baixarTitulo", "<dadosBaixa nufin='1008' decisao='1' codConta='1'/>"), "baixad");
	}
}
