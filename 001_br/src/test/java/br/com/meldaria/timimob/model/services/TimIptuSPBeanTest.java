/*
 * Checks the IPTU service: saving an IPTU for one property or for a building, splitting it into
 * installments, removing them, and charging them through the rents with an expense to the city
 * hall. Each test starts from the two rental contracts of RotinasLocacao, with contract 1's rents
 * generated and the routines run. The rental start is then moved to 15 January of INICIO's year so
 * that part of the first quarter belongs to the owner. The tests call the service methods in
 * order: save, then gerarParcelas or gerarFinanceiro, then removerParcelas, and they assert on the
 * rows each call leaves.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * IPTU: a year's tax split into installments per property (a building's by the units' built area), charged to the
 * tenant in the rents and paid by the agency to the city hall.
 */
public class TimIptuSPBeanTest extends RotinasLocacao {
	/**
	 * Year of the IPTUs under test; every IPTU reference and installment period is checked against
	 * this year.
	 */
	static final int ANO = INICIO.getYear();

	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
		rotinas();
		// Contracts and rents have to exist before this update, so the date is changed on rows
		// that gerar and rotinas have already built.
		sql("UPDATE TIMLOC SET LOCDATAINICIO = DATE '" + ANO + "-01-15'"); // rented from inside the IPTU's year
	}

	static String iptu(String tipo, String campos) {
		return "<IPTINSCRICAO>12.345</IPTINSCRICAO><IPTREFERENCIA>15/03/" + ANO + "</IPTREFERENCIA><IPTTIPO>" + tipo + "</IPTTIPO><IPTVLRTOT>1200</IPTVLRTOT>"
				+ "<IPTQTDPARC>4</IPTQTDPARC><IPTRECEBEDE>I</IPTRECEBEDE><IPTREPASSAPARA>A</IPTREPASSAPARA><IPTGERAAVULSO>N</IPTGERAAVULSO>" + campos;
	}

	@Test
	public void aBuildingsTaxIsSplitByBuiltAreaIntoInstallmentsAddingUpToTheYear() throws Exception {
		// Built areas 120 and 80 out of the building's 200 give the 60% and 40% shares asserted
		// below.
		sql("INSERT INTO TIMEDG (EDGCODIGO, EDGIFEAREACONSTRUIDA) VALUES (1, 200)",
				"UPDATE TIMIMV SET IMVEDIFICIO = 1, IMVIFEAREACONSTRUIDA = CASE IMVCODIGO WHEN 100 THEN 120 ELSE 80 END");
		saved("TimIptu", iptu("ED", "<IPTEDIFICIO>1</IPTEDIFICIO>"));
		// The saved reference 15/03 comes back as 1 January, so an IPTU always stands for a whole
		// year.
		assertEquals(ts(LocalDate.of(ANO, 1, 1)), rows("SELECT IPTREFERENCIA FROM TIMIPT").get(0).get("IPTREFERENCIA"));
		List<Map<String, Object>> imoveis = rows("SELECT * FROM TIMIVI ORDER BY IVIIMOVEL");
		assertValor("60", imoveis.get(0).get("IVIPERCENTUAL"));
		assertValor("40", imoveis.get(1).get("IVIPERCENTUAL"));

		// Shares of 1200: 720 for property 100 and 480 for property 101, each in 4 installments of
		// 180 and 120, ordered by property so that index 4 is 101's first.
		ok(call("TimIptuSP.gerarParcelas", "<params iptCodigo='1'/>"));
		List<Map<String, Object>> parcelas = rows("SELECT * FROM TIMPIP ORDER BY PIPIMOVEL, PIPCODIGO");
		assertEquals(8, parcelas.size());
		assertValor("180", parcelas.get(0).get("PIPVLRPARCELA"));
		assertValor("120", parcelas.get(4).get("PIPVLRPARCELA"));
		assertEquals(ts(LocalDate.of(ANO, 1, 1)), parcelas.get(0).get("PIPDTINIPERIODO"));
		// The four installments of a property cover the year, from 1 January to 31 December.
		assertEquals(ts(LocalDate.of(ANO, 12, 31)), parcelas.get(3).get("PIPDTFINPERIODO"));
		assertValor("1200", rows("SELECT SUM(PIPVLRPARCELA) S FROM TIMPIP").get(0).get("S"));
		assertEquals("S", rows("SELECT IVIGEROUPARCELAS FROM TIMIVI WHERE IVIIMOVEL = 101").get(0).get("IVIGEROUPARCELAS"));

		ok(call("TimIptuSP.removerParcelas", "<params iptCodigo='1'/>"));
		assertEquals(0, rows("SELECT * FROM TIMPIP").size());
		// Removing the installments clears each property's generated flag again, so gerarParcelas
		// can be run once more.
		assertNull(rows("SELECT IVIGEROUPARCELAS FROM TIMIVI WHERE IVIIMOVEL = 100").get(0).get("IVIGEROUPARCELAS"));
		refused(call("TimIptuSP.gerarParcelas", "<params/>"), "iptCodigo");
	}

	@Test
	public void theTenantPaysTheInstallmentsInTheRentsAndTheAgencyPaysTheCityHall() throws Exception {
		// An IPTU passed to the same code it is received from is refused before anything is saved.
		refused("save", "TimIptu", iptu("IM", "<IPTIMOVEL>100</IPTIMOVEL>").replace("<IPTREPASSAPARA>A", "<IPTREPASSAPARA>I"), "iguais");
		LocalDate cobranca = INICIO.plusMonths(1);
		saved("TimIptu", iptu("IM", "<IPTIMOVEL>100</IPTIMOVEL><IPTREFINICOBRANCA>" + dmy(cobranca) + "</IPTREFINICOBRANCA><IPTREFINIPAGTO>"
				+ dmy(cobranca.plusDays(10)) + "</IPTREFINIPAGTO>"));
		// A property takes only one IPTU of a year; a second one for property 100 is refused.
		refused("save", "TimIptu", iptu("IM", "<IPTIMOVEL>100</IPTIMOVEL>"), "já foi vinculado");

		// With partner 30 set to generate expenses, gerarFinanceiro is refused; the flag is put
		// back so the next call can go through.
		sql("UPDATE TIMHCB SET HCBGERADESP = 'S' WHERE HCBCODIGO = 30");
		refused(call("TimIptuSP.gerarFinanceiro", "<params iptCodigo='1'/>"), "Gera Despesa");
		sql("UPDATE TIMHCB SET HCBGERADESP = 'N' WHERE HCBCODIGO = 30");

		ok(call("TimIptuSP.gerarFinanceiro", "<params iptCodigo='1'/>"));
		List<Map<String, Object>> dtls = rows("SELECT D.*, F.TIMPARCELA, F.VLRDESDOB FROM TIMDTL D INNER JOIN TGFFIN F ON F.NUFIN = D.DTLPARCELA"
				+ " WHERE D.DTLCODIPTU = 1 ORDER BY D.DTLPARCELAIPTU");
		assertEquals(4, dtls.size());
		List<Map<String, Object>> despesas = titulos("CODIPTU = 1 AND RECDESP = -1");
		assertEquals(4, despesas.size());
		// in the first rents: the owner the 14 days before the rental (300 / 92 x 14), the tenant from it (300 / 91 x 169, 300, 300)
		String[] valores = { "45.65", "557.14", "300", "300" };
		// Installments 1 and 2 both fall into rent 1 (Math.max gives 1, 1, 2, 3). Rent 1's 2857.14
		// is 2000 + 300 + 557.14, so the owner's 45.65 is not added to the rent's value.
		for (int i = 0; i < 4; i++) {
			assertValor(String.valueOf(Math.max(i, 1)), dtls.get(i).get("TIMPARCELA"));
			assertValor(valores[i], dtls.get(i).get("DTLVALOR"));
			assertEquals("A", dtls.get(i).get("DTLREPASSAPARA"));
			assertValor(i < 2 ? "2857.14" : "2600", dtls.get(i).get("VLRDESDOB")); // rent 2000, condominium 300 and the tenant's IPTU
			assertValor("30", despesas.get(i).get("CODPARC"));
			assertValor("300", despesas.get(i).get("VLRDESDOB"));
			// Expense i falls due 10 days after the first charge month, plus i months.
			assertEquals(ts(cobranca.plusDays(10).plusMonths(i)), despesas.get(i).get("DTVENC"));
			assertValor(despesas.get(i).get("NUFIN").toString(), dtls.get(i).get("DTLFINDESP"));
		}
	}

	@Test
	public void aDiscountLowersTheInstallments() throws Exception {
		saved("TimIptu", iptu("IM", "<IPTIMOVEL>100</IPTIMOVEL><IPTPERCDESC>10</IPTPERCDESC>"));
		ok(call("TimIptuSP.gerarParcelas", "<params iptCodigo='1'/>"));
		// 10% off 1200 leaves 1080, and 1080 in 4 installments is 270.
		assertValor("270", rows("SELECT PIPVLRPARCELA FROM TIMPIP ORDER BY PIPCODIGO").get(0).get("PIPVLRPARCELA")); // 1200 - 10% in 4
	}
}
