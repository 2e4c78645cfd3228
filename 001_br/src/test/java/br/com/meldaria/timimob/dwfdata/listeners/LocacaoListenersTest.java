package br.com.meldaria.timimob.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.timimob.model.aluguel.Locacoes;

import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** Rental contracts, their negotiations, parties, guarantees, details and titles saved as their screens do. */
public class LocacaoListenersTest extends Locacoes {

	@Before
	public void locacoes() throws Exception {
		contratos();
	}

	@Test
	public void locacaoAndNegociacaoStagesAndChecks() throws Exception {
		// TimLocacaoListener: a new contract is in registration; TimNegociacaoListener: the negotiation takes its stage,
		// its first due date and end
		assertEquals("CA", rows("SELECT LOCESTAGIO FROM TIMLOC WHERE LOCCODIGO = 1").get(0).get("LOCESTAGIO"));
		// The first due date is one month after the start, and the end is 12 months less a day.
		Map<String, Object> neg = rows("SELECT * FROM TIMLCR WHERE LCRCONTRATO = 1").get(0);
		assertEquals("CA", neg.get("LCRESTAGIO"));
		assertEquals(java.sql.Timestamp.valueOf(INICIO.plusMonths(1).atStartOfDay()), neg.get("LCRDTPRIVENC"));
		assertEquals(java.sql.Timestamp.valueOf(INICIO.plusMonths(12).minusDays(1).atStartOfDay()), neg.get("LCRDATATERMINO"));
		assertValor("2000", neg.get("LCRVALORALUGUELATUAL"));

		// refused matches only a fragment, so these fragments must stay in the listeners'
		// messages.
		refused("save", "TimLocacao", "<LOCCODIGO>3</LOCCODIGO><LOCIMOVEL>100</LOCIMOVEL><LOCGARANTIA>SF</LOCGARANTIA>", "Lembrete de problema");
		// An existing contract cannot change its property.
		refused("save", "TimLocacao", "<LOCCODIGO>1</LOCCODIGO><LOCIMOVEL>101</LOCIMOVEL>", "alterar o im");
		// The due day must lie between 1 and 31.
		refused("save", "TimNegociacao", "<LCRCONTRATO>2</LCRCONTRATO><LCRCONTADOR>1</LCRCONTADOR><LCRDIAVENC>40</LCRDIAVENC>", "entre 1 e 31");
		// Once the rents are generated, the negotiation can no longer change its value or be
		// removed, so this must come first.
		gerar(1);
		refused("save", "TimNegociacao", "<LCRCONTRATO>1</LCRCONTRATO><LCRCONTADOR>1</LCRCONTADOR><LCRVALORALUGUEL>2500</LCRVALORALUGUEL>", "gerar a parcelas");
		refused("remove", "TimNegociacao", "<LCRCONTRATO>1</LCRCONTRATO><LCRCONTADOR>1</LCRCONTADOR>", "parcelas geradas");
	}

	@Test
	public void partiesAndGuaranteesOfAContract() throws Exception {
		// Tenant 11 is refused with boleto S, and the message names the tenant; with N it is
		// accepted.
		refused("save", "TimLocatario", "<LCLLOCACAO>1</LCLLOCACAO><LCLLOCATARIO>11</LCLLOCATARIO><LCLBOLETO>S</LCLBOLETO>", "Ana Inquilina");
		saved("TimLocatario", "<LCLLOCACAO>1</LCLLOCACAO><LCLLOCATARIO>11</LCLLOCATARIO><LCLBOLETO>N</LCLBOLETO>");
		// A guarantor in stage 1 needs an exoneration date; stage 0 in contratos() does not.
		refused("save", "TimLocacaoFiador", "<LCFLOCACAO>1</LCFLOCACAO><LCFFIADOR>11</LCFFIADOR><LCFESTAGIO>1</LCFESTAGIO>", "Data da exonera");
		saved("TimLocacaoFiador", "<LCFLOCACAO>1</LCFLOCACAO><LCFFIADOR>11</LCFFIADOR><LCFESTAGIO>1</LCFESTAGIO><LCFCANCELAMENTO>01/01/2026</LCFCANCELAMENTO>");
		// a policy changed after the first one is copied to the last negotiation
		saved("TimLocacaoSeguroIncendio", "<SGICONTRATOLOC>1</SGICONTRATOLOC><SGIAPOLICE>AP-1</SGIAPOLICE><SGIDTINICIO>" + dmy(INICIO)
				+ "</SGIDTINICIO><SGIVLRSEGURO>350</SGIVLRSEGURO><SGIFEITOADM>S</SGIFEITOADM>");
		// Saving with SGICODIGO 1 updates the first policy, so the negotiation takes AP-1 and the
		// new 380.
		saved("TimLocacaoSeguroIncendio", "<SGICONTRATOLOC>1</SGICONTRATOLOC><SGICODIGO>1</SGICODIGO><SGIVLRSEGURO>380</SGIVLRSEGURO>");
		Map<String, Object> neg = rows("SELECT * FROM TIMLCR WHERE LCRCONTRATO = 1").get(0);
		assertEquals("AP-1", neg.get("LCRAPOLICE"));
		assertValor("380", neg.get("LCRVALORSEGURO"));
	}

	@Test
	public void ownersBeneficiariesAndTheAdministrationContract() throws Exception {
		// 30% on top of the owners already stored adds up to 130%.
		refused("save", "TimProprietario", "<IMPCONTRATO>52</IMPCONTRATO><IMPPROPRIETARIO>21</IMPPROPRIETARIO><IMPIMOVEL>100</IMPIMOVEL>"
				+ "<IMPPERCENTUAL>30</IMPPERCENTUAL><IMPCODTIPTIT>1</IMPCODTIPTIT>", "130");
		// Owner 20 goes down to 70%, so 70 + 30 = 100 passes below.
		saved("TimProprietario", "<IMPCONTRATO>52</IMPCONTRATO><IMPPROPRIETARIO>20</IMPPROPRIETARIO><IMPPERCENTUAL>70</IMPPERCENTUAL>");
		saved("TimProprietario", "<IMPCONTRATO>52</IMPCONTRATO><IMPPROPRIETARIO>21</IMPPROPRIETARIO><IMPIMOVEL>100</IMPIMOVEL>"
				+ "<IMPPERCENTUAL>30</IMPPERCENTUAL><IMPCODTIPTIT>1</IMPCODTIPTIT><IMPPERCENTUALRETIDO>80</IMPPERCENTUALRETIDO>");
		// A beneficiary's share cannot exceed 100%.
		refused("save", "TimBeneficiario", "<IRBCONTRATO>52</IRBCONTRATO><IRBPROPIMOVEL>21</IRBPROPIMOVEL><IRBBENEFICIARIO>1</IRBBENEFICIARIO>"
				+ "<IRBIMOVEL>100</IRBIMOVEL><IRBPERCENTUAL>120</IRBPERCENTUAL>", "120");
		saved("TimBeneficiario", "<IRBCONTRATO>52</IRBCONTRATO><IRBPROPIMOVEL>21</IRBPROPIMOVEL><IRBBENEFICIARIO>1</IRBBENEFICIARIO>"
				+ "<IRBIMOVEL>100</IRBIMOVEL><IRBPERCENTUAL>100</IRBPERCENTUAL><IRBTIPOREPASSE>PC</IRBTIPOREPASSE>");
		// TimContratoAdmListener: only one active administration contract per property
		refused("save", "TimContratoAdm", "<ADMNUCONTRATO>52</ADMNUCONTRATO><ADMDATALIBERACAO>01/01/2026</ADMDATALIBERACAO>", "(50) ativo");
		// A new administration contract on property 101 starts in stage C.
		Element adm = saved("TimContratoAdm", "<ADMIMOVEL>101</ADMIMOVEL><ADMLOCACAO>S</ADMLOCACAO><ADMVENDA>N</ADMVENDA><ADMIMOBILIARIA>1</ADMIMOBILIARIA>");
		assertEquals("C", adm.getChildText("ADMESTAGIO"));
	}

	@Test
	public void detailsKeepTheRentsValueAndTheTitlesGuardTheirTransfers() throws Exception {
		// Title 3 only exists after the rents are generated.
		gerar(1);
		// Receiving from and passing to the same party ("I" and "I") is refused.
		refused("save", "TimDetalhamento", "<DTLPARCELA>3</DTLPARCELA><DTLHISTORICO>12</DTLHISTORICO><DTLRECEBEDE>I</DTLRECEBEDE>"
				+ "<DTLREPASSAPARA>I</DTLREPASSAPARA><DTLVALOR>80</DTLVALOR>", "Recebe de");
		Element dtl = saved("TimDetalhamento", "<DTLPARCELA>3</DTLPARCELA><DTLHISTORICO>12</DTLHISTORICO><DTLRECEBEDE>I</DTLRECEBEDE>"
				+ "<DTLREPASSAPARA>L</DTLREPASSAPARA><DTLVALOR>80</DTLVALOR>");
		// The detail of 80 is added to the title: 2300 + 80 = 2380.
		assertValor("2380", titulos("NUFIN = 3").get(0).get("VLRDESDOB"));
		assertEquals("1", dtl.getChildText("DTLCONTRATOLOC"));
		launcher("crud", "remove", "TimDetalhamento", "<DTLPARCELA>3</DTLPARCELA><DTLCODIGO>" + dtl.getChildText("DTLCODIGO") + "</DTLCODIGO>");
		// Removing the detail takes the 80 back off.
		assertValor("2300", titulos("NUFIN = 3").get(0).get("VLRDESDOB"));

		// TimFinanceiroListener: a rent with its transfer generated stays
		ok(call("AluguelSP.gerarRepasses", "<params nuFin='1'/>"));
		// Title 1 had its transfer generated just above, so it cannot be removed.
		refused("remove", "Financeiro", "<NUFIN>1</NUFIN>", "repasse gerado");
		launcher("crud", "remove", "Financeiro", "<NUFIN>12</NUFIN>");
		assertEquals(0, titulos("NUFIN = 12").size());
		// Removing title 12 also removes its details.
		assertEquals(0, rows("SELECT * FROM TIMDTL WHERE DTLPARCELA = 12").size());
	}

	@Test
	public void detailTypesNegotiationTypesAndControlledAccounts() throws Exception {
		// Detail types keep the same rule that a party cannot receive from itself.
		refused("save", "TimTipoDetalhamento", "<HCBCODIGO>30</HCBCODIGO><HCBRECEBEDE>I</HCBRECEBEDE><HCBREPASSAPARA>I</HCBREPASSAPARA>", "Recebe de");
		saved("TimTipoDetalhamento", "<HCBCODIGO>30</HCBCODIGO><HCBHISTORICO>Água</HCBHISTORICO><HCBRECEBEDE>I</HCBRECEBEDE><HCBREPASSAPARA>L</HCBREPASSAPARA>");
		// The installment count must be above 0.
		refused("save", "TipoNegociacao", "<CODTIPVENDA>2</CODTIPVENDA><DHALTER>01/01/2020</DHALTER><TIMQTDPARC>0</TIMQTDPARC>", "menor ou igual a 0");
		saved("TipoNegociacao", "<CODTIPVENDA>2</CODTIPVENDA><DHALTER>01/01/2020</DHALTER><TIMQTDPARC>3</TIMQTDPARC>");
		// Type 3 with the same values as type 2 is refused as duplicated.
		refused("save", "TipoNegociacao", "<CODTIPVENDA>3</CODTIPVENDA><DHALTER>01/01/2020</DHALTER><TIMQTDPARC>3</TIMQTDPARC>", "duplicado");

		String conta = "<CILIMOVEL>100</CILIMOVEL><CILRECEBEDE>I</CILRECEBEDE><CILDATAINICIO>01/01/2027</CILDATAINICIO><CILPARCELAS>3</CILPARCELAS>"
				+ "<CILVLORIGEM>100</CILVLORIGEM><CILREGISTRO>AG-1</CILREGISTRO>";
		refused("save", "TimContaControlada", conta + "<CILREPASSAPARA>I</CILREPASSAPARA>", "Recebe de");
		saved("TimContaControlada", conta + "<CILREPASSAPARA>L</CILREPASSAPARA>");
		assertEquals(3, rows("SELECT * FROM TIMCIP").size());
		// 100 in 3 installments gives 33.33, 33.33 and 33.34, with the last one taking the
		// rounding remainder.
		assertValor("33.34", rows("SELECT CIPVLORIGEM FROM TIMCIP WHERE CIPPARCELA = 3").get(0).get("CIPVLORIGEM"));
		assertNotNull(rows("SELECT CIPVENCIMENTO FROM TIMCIP WHERE CIPPARCELA = 1").get(0).get("CIPVENCIMENTO"));
	}
}
