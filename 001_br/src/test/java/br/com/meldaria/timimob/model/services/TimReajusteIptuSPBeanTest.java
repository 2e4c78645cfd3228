/*
 * Checks the yearly IPTU readjustment. Last year's IPTUs of properties 100 and 101 are linked with
 * the percentage applied, copied into this year's IPTUs with installments, charged in the rents,
 * and then cancelled. The readjustment moves through stages CA, PE, CN and CC. Each service method
 * needs the previous one to have run, and executarReajuste is refused while no IPTU is linked.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** IPTU readjustment: last year's accounts of the properties copied into this year's, readjusted, charged, undone. */
public class TimReajusteIptuSPBeanTest extends RotinasLocacao {
	/**
	 * This year, the year of INICIO; the setup saves the old IPTUs with ANO - 1 and the new ones
	 * are expected on 1 January of ANO.
	 */
	static final int ANO = INICIO.getYear();

	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
		gerar(2);
		rotinas();
		// Moving the rental start into the year makes the first quarter split between owner and
		// tenant, which yields the sums asserted at the end.
		sql("UPDATE TIMLOC SET LOCDATAINICIO = DATE '" + ANO + "-01-15'"); // rented from inside the IPTU's year
		for (int imovel = 100; imovel <= 101; imovel++)
			saved("TimIptu", "<IPTINSCRICAO>" + imovel + "</IPTINSCRICAO><IPTREFERENCIA>01/01/" + (ANO - 1) + "</IPTREFERENCIA><IPTTIPO>IM</IPTTIPO>"
					+ "<IPTIMOVEL>" + imovel + "</IPTIMOVEL><IPTVLRTOT>" + (imovel == 100 ? 1200 : 800) + "</IPTVLRTOT><IPTQTDPARC>4</IPTQTDPARC>"
					+ "<IPTRECEBEDE>I</IPTRECEBEDE><IPTREPASSAPARA>A</IPTREPASSAPARA>");
		// A readjustment of 10% with no fee and no discount, charged from the month after INICIO.
		saved("TimIptuReajuste", "<RIPREFERENCIA>20/02/" + ANO + "</RIPREFERENCIA><RIPREFINICOBRANCA>" + dmy(INICIO.plusMonths(1))
				+ "</RIPREFINICOBRANCA><RIPPERCREAJUSTE>10</RIPPERCREAJUSTE><RIPTXEXPEDIENTE>0</RIPTXEXPEDIENTE><RIPDESCONTO>0</RIPDESCONTO>");
	}

	static Element reajuste(String metodo) throws Exception {
		return call("TimReajusteIptuSP." + metodo, "<params ripCodigo='1'/>");
	}

	@Test
	public void copiesLastYearsAccountsReadjustedChargesThemAndCancelUndoesIt() throws Exception {
		Map<String, Object> reajuste = rows("SELECT * FROM TIMRIP").get(0);
		assertEquals("CA", reajuste.get("RIPESTAGIO"));
		// The reference 20/02 is saved as 1 January, as IPTU references are.
		assertEquals(ts(LocalDate.of(ANO, 1, 1)), reajuste.get("RIPREFERENCIA"));
		refused(reajuste("executarReajuste"), "Não existem contas de IPTU");

		ok(reajuste("vincularImoveis"));
		List<Map<String, Object>> imoveis = rows("SELECT * FROM TIMRIC ORDER BY RICIMOVEL");
		assertEquals(2, imoveis.size());
		// 1200 + 10% = 1320; for property 101, 800 + 10% = 880, in 4 installments of 220.
		assertValor("1320", imoveis.get(0).get("RICVALOR")); // 1200 + 10%
		assertValor("220", imoveis.get(1).get("RICPARCELA")); // 880 in 4

		ok(reajuste("executarReajuste"));
		assertEquals("PE", rows("SELECT RIPESTAGIO FROM TIMRIP").get(0).get("RIPESTAGIO"));
		List<Map<String, Object>> novas = rows("SELECT I.* FROM TIMIPT I INNER JOIN TIMRIC R ON R.RICNOVOIPTU = I.IPTCODIGO ORDER BY I.IPTIMOVEL");
		assertEquals(2, novas.size());
		assertValor("1320", novas.get(0).get("IPTVLRTOT"));
		assertEquals(ts(LocalDate.of(ANO, 1, 1)), novas.get(0).get("IPTREFERENCIA"));
		// The new IPTU's installments add up to its readjusted total of 880.
		assertValor("880", rows("SELECT SUM(PIPVLRPARCELA) S FROM TIMPIP WHERE PIPIPTU = " + novas.get(1).get("IPTCODIGO")).get(0).get("S"));

		ok(reajuste("efetivarReajuste"));
		assertEquals("CN", rows("SELECT RIPESTAGIO FROM TIMRIP").get(0).get("RIPESTAGIO"));
		// the tenant from 15/01 (330 / 91 x 169 + 330 + 330), the owner the 14 days before (330 / 92 x 14); 220 a quarter for 101
		assertValor("1323.08", rows("SELECT SUM(DTLVALOR) S FROM TIMDTL WHERE DTLCODIPTU IS NOT NULL AND DTLIMOVEL = 100").get(0).get("S"));
		assertValor("882.05", rows("SELECT SUM(DTLVALOR) S FROM TIMDTL WHERE DTLCODIPTU IS NOT NULL AND DTLIMOVEL = 101").get(0).get("S"));
		// One expense per new installment, adding up to 1320 + 880 = 2200.
		assertValor("2200", rows("SELECT SUM(VLRDESDOB) S FROM TGFFIN WHERE RECDESP = -1 AND CODIPTU IS NOT NULL").get(0).get("S"));

		ok(reajuste("cancelarReajuste"));
		assertEquals("CC", rows("SELECT RIPESTAGIO FROM TIMRIP").get(0).get("RIPESTAGIO"));
		assertEquals(0, rows("SELECT * FROM TIMDTL WHERE DTLCODIPTU IS NOT NULL").size());
		assertEquals(0, titulos("CODIPTU IS NOT NULL").size());
		// Cancelling deletes this year's IPTUs and clears each link to them, but the stage CC row
		// and last year's IPTUs stay.
		assertEquals(0, rows("SELECT * FROM TIMIPT WHERE IPTREFERENCIA = DATE '" + ANO + "-01-01'").size());
		assertEquals(0, rows("SELECT * FROM TIMRIC WHERE RICNOVOIPTU IS NOT NULL").size());
	}
}
