/*
 * Readjusts lot installments by the contracts' index through TimAtualizaParcelaSP. A readjustment
 * dated day 15 of next month is saved in stage CA and contracts 200 and 300 are linked.
 * Effectuation and cancelling run in background tasks, so the tests wait for them before reading
 * any result. The tests check the accumulated index, the new installment values and next
 * readjustment dates, the stage rules that block removing, linking or saving again, and that
 * pararTarefa cancels and drops each task of the readjustment.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.AtualizadorParcelaHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.Task;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.TaskStatus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Readjustment of lot installments by the contracts' index (TimAtualizaParcelaSP) and the listeners of its screens. */
public class TimAtualizaParcelaSPBeanTest extends ParcelasLoteTest {

	/**
	 * Service parameters for readjustment 1, the only one the tests create.
	 */
	private static final String REAJUSTE = "<params reajuste='1'/>";

	/** A readjustment of next month: contracts 200 (7 months of index) and 300 (6) are due to be readjusted. */
	private static void reajuste() throws Exception {
		// The service must report exactly two contracts linked.
		assertEquals("CA", save("TimReajuste", "<RETDTREAJUSTE>" + date(M10.plusMonths(1).plusDays(5)) + "</RETDTREAJUSTE>").getChildText("RETESTAGIO"));
		assertEquals("Foram vinculados 2 contratos!", ok("TimAtualizaParcelaSP.vincularContratos", REAJUSTE).getAttributeValue("message"));
	}

	private static String estagio() throws Exception {
		return (String) rows("SELECT RETESTAGIO FROM TIMRET").get(0).get("RETESTAGIO");
	}

	@Test
	public void readjustmentChangesTheOpenInstallmentsByTheIndexAndLeavesSettledOnesAlone() throws Exception {
		reajuste();
		List<Map<String, Object>> contratos = rows("SELECT RCVCONTRATO, RCVESTAGIO, RCVTXINDICEACM, RCVQTDMESES FROM TIMRCV ORDER BY RCVCONTRATO");
		// Contract 200 comes first by RCVCONTRATO and is pending (PE) with 7 months.
		assertEquals("PE", contratos.get(0).get("RCVESTAGIO"));
		assertEquals(new BigDecimal("7"), contratos.get(0).get("RCVQTDMESES"));
		// With 0.5% a month, 1.005^7 ≈ 1.0355294, so the expected rate is 3.55294 once moved two
		// places and set to five decimals.
		BigDecimal fator = new BigDecimal("1.005").pow(7);
		assertEquals(fator.subtract(BigDecimal.ONE).movePointRight(2).setScale(5, RoundingMode.HALF_UP), contratos.get(0).get("RCVTXINDICEACM"));

		ok("TimAtualizaParcelaSP.efetivarReajuste", REAJUSTE);
		// efetivarReajuste returns before the work ends; without waiting, the reads below would
		// see the old values.
		awaitBackground();

		assertEquals("EF", estagio());
		// 500 × 1.0355294 ≈ 517.7647, rounded half up to 517.76.
		BigDecimal reajustada = new BigDecimal("500").multiply(fator).setScale(2, RoundingMode.HALF_UP);
		List<Map<String, Object>> parcelas = rows("SELECT NUFIN, VLRDESDOB FROM TGFFIN WHERE TIMCONTRATOLTV = 200 ORDER BY NUFIN");
		for (int x = 1; x <= 12; x++) // the ones due from the readjustment on (7 to 12) change, the settled and earlier ones stay
			assertAmount(x >= 7 ? reajustada.toString() : "500", (BigDecimal) parcelas.get(x - 1).get("VLRDESDOB"));
		// Each of the six readjusted installments, 2007 to 2012, gets one detail of history 4 for
		// this readjustment.
		assertEquals(6, rows("SELECT LDTPARCELA FROM TIMLDT WHERE LDTREAJUSTE = 1 AND LDTHISTORICO = 4 AND LDTPARCELA BETWEEN 2001 AND 2012").size());
		// Both contracts end in stage RE.
		assertEquals(2, rows("SELECT RCVCONTRATO FROM TIMRCV WHERE RCVESTAGIO = 'RE'").size());
		// Compared with a date the database itself computes, so both sides use the same calendar.
		assertEquals(rows("SELECT ADD_MONTHS(TIMTRUNCMONTH(SYSDATE) + 9, 7) D FROM DUAL").get(0).get("D"),
				rows("SELECT LTVPROXREAJUSTE FROM TIMLTV WHERE LTVCODIGO = 200").get(0).get("LTVPROXREAJUSTE"));
		// After effectuation the readjustment and its contract rows can't be removed, and no more
		// contracts can be linked.
		assertHas(refused("remove", "TimReajuste", "<RETCODIGO>1</RETCODIGO>"), "Não é permitido remover");
		assertHas(refused("remove", "TimReajusteContrato", "<RCVCONTRATO>200</RCVCONTRATO><RCVREAJUSTE>1</RCVREAJUSTE>"), "Não é permitido remover");
		assertHas(error("TimAtualizaParcelaSP.vincularContratos", REAJUSTE), "Só é permitido vincular");

		// Cancels only contract 200, named in the element's text; its installments go back to 12 ×
		// 500 = 6000 while the readjustment stays EF.
		ok("TimAtualizaParcelaSP.cancelarReajustePorContrato", "<params reajuste='1'>200</params>");
		awaitBackground();

		assertAmount("6000", number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 200"));
		assertEquals("CN", rows("SELECT RCVESTAGIO FROM TIMRCV WHERE RCVCONTRATO = 200").get(0).get("RCVESTAGIO"));
		assertEquals("EF", estagio());

		// Cancelling the rest brings contract 300 back to 9600, the stage to CN, and its next
		// readjustment back to one month ahead.
		ok("TimAtualizaParcelaSP.cancelarReajuste", REAJUSTE);
		awaitBackground();

		assertAmount("9600", number("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE TIMCONTRATOLTV = 300"));
		assertEquals("CN", estagio());
		assertEquals(rows("SELECT ADD_MONTHS(TIMTRUNCMONTH(SYSDATE) + 9, 1) D FROM DUAL").get(0).get("D"),
				rows("SELECT LTVPROXREAJUSTE FROM TIMLTV WHERE LTVCODIGO = 300").get(0).get("LTVPROXREAJUSTE"));
	}

	@Test
	public void readjustmentRulesOfTheStagesAndOfTheIndices() throws Exception {
		reajuste();
		// A second readjustment for next month is refused while this one exists.
		assertHas(refused("save", "TimReajuste", "<RETDTREAJUSTE>" + date(M10.plusMonths(1)) + "</RETDTREAJUSTE>"), "Já existe um reajuste");

		// The stop request is recorded in RETDETALHES with user 0.
		ok("TimAtualizaParcelaSP.pararTarefa", REAJUSTE);
		assertHas((String) rows("SELECT RETDETALHES FROM TIMRET").get(0).get("RETDETALHES"), "Pedido de cancelamento feito pelo usuário:0");
		// The cancel fails in the background because the stage is still CA, so the error shows in
		// RETDETALHES and not in the service response.
		ok("TimAtualizaParcelaSP.cancelarReajuste", REAJUSTE);
		awaitBackground();
		assertHas((String) rows("SELECT RETDETALHES FROM TIMRET").get(0).get("RETDETALHES"), "Não é permitido cancelar um reajuste com estágio de \"Cadastro\"");

		// Deleting the index quotes from about 100 days before this month on makes linking fail on
		// TIMMAXMESDIF.
		sql("DELETE FROM TSICOT WHERE DTMOV >= TIMTRUNCMONTH(SYSDATE) - 100");
		assertHas(error("TimAtualizaParcelaSP.vincularContratos", REAJUSTE), "TIMMAXMESDIF");
	}

	@Test
	public void pararTarefaStopsEveryTaskOfTheReadjustment() throws Exception {
		reajuste();
		// Three cancel calls in stage CA leave tasks for readjustment 1 in the helper.
		for (int x = 0; x < 3; x++)
			ok("TimAtualizaParcelaSP.cancelarReajuste", REAJUSTE);
		awaitBackground();
		// Copied before stopping so the tasks can still be checked after they leave the helper's
		// list.
		List<Task> tarefas = new ArrayList<Task>(AtualizadorParcelaHelper.getTasks());

		ok("TimAtualizaParcelaSP.pararTarefa", REAJUSTE);

		for (Task tarefa : tarefas)
			if (tarefa.getName().equals("REAJUSTE:1")) {
				assertEquals(TaskStatus.CANCELADA, tarefa.getStatus());
				assertFalse(AtualizadorParcelaHelper.getTasks().contains(tarefa));
			}
	}
}
