/*
 * Exercises the customer service (SAC) calls of TimAtendimentoClienteSP and checks the rows they
 * leave in TIMSAC, TIMSCA and TGFFIN. Before each test, load runs the statements of
 * atendimento.sql, so every test starts from the same fixtures. Between calls, row and the
 * inherited rows and sql helpers read and change the database directly. A test wraps a call in ok
 * when it must succeed and its body is read, and in error when it must be refused and its message
 * is searched.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** SAC calls: opened and closed at once, follow-ups, conclusion and closing, service orders and their payable. */
public class TimAtendimentoClienteSPBeanTest extends HostTest {

	/** Runs the statements of a test resource of this package (separated by ";" at the end of a line). */
	public static void load(String resource) throws Exception {
		// getResourceAsStream resolves a relative name against this class's package, so the SQL
		// file must sit beside the class; the whole resource is read and decoded as UTF-8.
		String text = new String(TimAtendimentoClienteSPBeanTest.class.getResourceAsStream(resource).readAllBytes(), StandardCharsets.UTF_8);
		// Lines starting with -- are blanked, then the text is split at a semicolon followed by
		// optional whitespace and a newline, so a semicolon inside a line stays in its statement.
		// For example, "A;\n-- x\nB;\n" gives the statements A and B, and the empty piece left by
		// the comment is filtered out.
		sql(Arrays.stream(text.replaceAll("(?m)^--.*$", "").split(";\\s*\n")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new));
	}

	/**
	 * Takes the first row only; an empty result makes get(0) throw IndexOutOfBoundsException,
	 * which fails the test.
	 */
	static Map<String, Object> row(String select) throws Exception {
		return rows(select).get(0);
	}

	/**
	 * Runs before every test, so SAC codes 2 and 3, product 11 and the other keys used below are
	 * in place and no test sees another's changes.
	 */
	@Before
	public void cadastros() throws Exception {
		load("atendimento.sql");
	}

	@Test
	public void gravarSACFechadoOpensConcludesAndClosesWithItsFollowUp() throws Exception {
		// The one call carries both the opening data and the conclusion data (resultado,
		// comunicacao, the success flags); seAguardar N lets it close at once, unlike the waiting
		// case in the next test.
		String message = ok(call("TimAtendimentoClienteSP.gravarSACFechado", "<params SACORIGEM='IM' SACTIPO='I' SACTIPOHIST='5'"
				+ " SACOCORRENCIA='Segunda via do boleto' PRODUTO_PK='11' resultado='Enviada por e-mail' comunicacao='E' seAguardar='N'"
				+ " comoConcluiu='C' semSucesso='-' comSucesso='S' comReclamacao='-'/>")).getChildText("message");

		// The new SAC is found by its occurrence text because its code is generated by the call
		// and only appears in the message.
		Map<String, Object> sac = row("SELECT * FROM TIMSAC WHERE SACOCORRENCIA = 'Segunda via do boleto'");
		assertEquals("SAC de Nº " + sac.get("SACCODIGO") + " Incluído, Concluído, Fechado.", message);
		assertEquals(new BigDecimal("11"), sac.get("SACIMOVEL")); // PRODUTO_PK of a property (origin IM)
		// Zero is the user the tests run as.
		assertEquals(BigDecimal.ZERO, sac.get("SACUSUARIO"));
		assertEquals("Enviada por e-mail", sac.get("SACRESULTADO"));
		assertNotNull(sac.get("SACDATARES"));
		assertNotNull(sac.get("SACDTCONCLUSAO"));
		assertEquals(null, sac.get("SACSEMSUCESSO")); // "-": not informed
		// The follow-up made by the same call has the occurrence text as its result and already
		// has an end time, so it is finished.
		Map<String, Object> sca = row("SELECT * FROM TIMSCA WHERE SCASAC = " + sac.get("SACCODIGO"));
		assertEquals("Segunda via do boleto", sca.get("SCARESULTADO"));
		assertNotNull(sca.get("SCAHORAFIM"));
	}

	@Test
	public void anOpenFollowUpKeepsTheSacFromBeingConcludedOrClosed() throws Exception {
		// A follow-up with a destination user and a due date but no result stays open: its end
		// time is null, and temAtendimentoAberto reports that as S.
		ok(call("TimAtendimentoClienteSP.gravarAcompanhamento", "<params sac='3' solicitacao='Falar com o vizinho' usuDestino='5' dataPrevista='15/12/2026'/>"));
		Map<String, Object> sca = row("SELECT * FROM TIMSCA WHERE SCASAC = 3");
		assertEquals(new BigDecimal("5"), sca.get("SCAUSUDEST"));
		assertNull(sca.get("SCAHORAFIM"));
		assertEquals("S", ok(call("TimAtendimentoClienteSP.temAtendimentoAberto", "<params sac='3'/>")).getChild("aberto").getAttributeValue("value"));

		// The same conclusion request is sent twice: while the follow-up is open the call still
		// answers ok but leaves SACDATARES null; after the follow-up is finished it takes effect.
		String concluir = "<params sac='3' resultado='Vizinho avisado' comunicacao='T' seAguardar='S' comoConcluiu='C' comSucesso='S' comReclamacao='N'/>";
		ok(call("TimAtendimentoClienteSP.concluirSac", concluir));
		assertNull(row("SELECT SACDATARES FROM TIMSAC WHERE SACCODIGO = 3").get("SACDATARES"));
		// Unlike concluirSac, fecharSac is refused outright while a follow-up is open.
		assertTrue(error(call("TimAtendimentoClienteSP.fecharSac", "<params sac='3'/>")).contains("acompanhamento em aberto"));

		// Giving the follow-up start and end times directly in the table is enough for
		// temAtendimentoAberto to answer N.
		sql("UPDATE TIMSCA SET SCAHORAINICIO = SYSDATE, SCAHORAFIM = SYSDATE WHERE SCASAC = 3");
		assertEquals("N", ok(call("TimAtendimentoClienteSP.temAtendimentoAberto", "<params sac='3'/>")).getChild("aberto").getAttributeValue("value"));
		ok(call("TimAtendimentoClienteSP.concluirSac", concluir));
		Map<String, Object> sac = row("SELECT * FROM TIMSAC WHERE SACCODIGO = 3");
		assertEquals("Vizinho avisado", sac.get("SACRESULTADO"));
		assertEquals("N", sac.get("SACCOMRECLAMACAO"));
		assertNull(sac.get("SACDTCONCLUSAO")); // waiting (seAguardar S): closed apart
		// Closing is a separate step here, and it is what fills SACDTCONCLUSAO.
		ok(call("TimAtendimentoClienteSP.fecharSac", "<params sac='3'/>"));
		assertNotNull(row("SELECT SACDTCONCLUSAO FROM TIMSAC WHERE SACCODIGO = 3").get("SACDTCONCLUSAO"));
	}

	@Test
	public void gravarAcompanhamentoFechadoAddsAFinishedFollowUp() throws Exception {
		// Request and result go into one follow-up that is already finished when saved.
		ok(call("TimAtendimentoClienteSP.gravarAcompanhamentoFechado", "<params sac='3' solicitacao='Ligar ao síndico' resultado='Síndico avisado'/>"));

		Map<String, Object> sca = row("SELECT * FROM TIMSCA WHERE SCASAC = 3");
		assertEquals("Síndico avisado", sca.get("SCARESULTADO"));
		assertEquals(BigDecimal.ZERO, sca.get("SCAUSUDEST")); // the logged-in user when none is given
		assertNotNull(sca.get("SCAHORAFIM"));
	}

	@Test
	public void serviceCodeIsTheParameterOrTheHistoryTypeOfTheOrigin() throws Exception {
		// buscaCodServico with no parameters answers 5. pegaCodServicoAtual maps history type 5 to
		// 1502 with origin PA and to 0 without an origin.
		assertEquals("5", ok(call("TimAtendimentoClienteSP.buscaCodServico", "")).getAttributeValue("HISTORICO"));
		assertEquals("1502", ok(call("TimAtendimentoClienteSP.pegaCodServicoAtual", "<params tipoHistorico='5' origem='PA'/>")).getAttributeValue("HISTORICO"));
		assertEquals("0", ok(call("TimAtendimentoClienteSP.pegaCodServicoAtual", "<params tipoHistorico='5'/>")).getAttributeValue("HISTORICO"));
	}

	@Test
	public void serviceOrderDataAndStage() throws Exception {
		// alterarDadosOS sets stage EX together with payer, value and provider; the estagioOS call
		// right after changes only the stage, so the row ends with AC and the other fields kept.
		ok(call("TimAtendimentoClienteSP.alterarDadosOS", "<params sac='2' estagio='EX' quemPaga='PR' valorOS='350' prestador='20' contestacao='N'/>"));
		ok(call("TimAtendimentoClienteSP.estagioOS", "<params sac='2' estagio='AC'/>"));

		Map<String, Object> sac = row("SELECT * FROM TIMSAC WHERE SACCODIGO = 2");
		assertEquals("AC", sac.get("SACESTAGIOOS"));
		assertEquals("PR", sac.get("SACQUEMPAGA"));
		// compareTo is used because the stored scale may differ from that of 350, and
		// BigDecimal.equals also compares scale.
		assertEquals(0, new BigDecimal("350").compareTo((BigDecimal) sac.get("SACVALORSERVICO")));
		assertEquals(new BigDecimal("20"), sac.get("SACCODPARCPREST"));
	}

	@Test
	public void gerarFinanceiroCreatesOnePayableForAServiceOrder() throws Exception {
		// SAC 3 is refused because it is not a service request; SAC 2 is the service order.
		assertTrue(error(call("TimAtendimentoClienteSP.gerarFinanceiro", "<params sac='3' parceiro='20' imovel='11' valor='100'/>"))
				.contains("não é solicitação de serviços"));

		// The value 350.456 is stored rounded to two places as 350.46.
		ok(call("TimAtendimentoClienteSP.gerarFinanceiro", "<params sac='2' parceiro='20' imovel='10' valor='350.456'/>"));
		Map<String, Object> fin = row("SELECT * FROM TGFFIN WHERE TIMSAC = 2");
		// RECDESP -1 marks the title as a payable.
		assertEquals(new BigDecimal("-1"), fin.get("RECDESP"));
		assertEquals(new BigDecimal("350.46"), fin.get("VLRDESDOB"));
		assertEquals(new BigDecimal("20"), fin.get("CODPARC"));
		assertEquals(new BigDecimal("900"), fin.get("CODTIPOPER"));
		assertEquals(new BigDecimal("3"), fin.get("CODEMP")); // the account's company
		assertEquals(new BigDecimal("10"), fin.get("TIMIMOVEL"));

		// A second call for the same SAC is refused, and the count of all TGFFIN rows shows
		// nothing was added.
		assertTrue(error(call("TimAtendimentoClienteSP.gerarFinanceiro", "<params sac='2' parceiro='20' imovel='10' valor='1'/>"))
				.contains("Já existe financeiro"));
		assertEquals(1, rows("SELECT NUFIN FROM TGFFIN").size());
	}
}
