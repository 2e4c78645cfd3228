/*
 * Checks what the save listeners of the rental screens fill in or refuse. Each save goes through
 * the launcher's crud on top of the two contracts Locacoes sets up, with contract 1's rents
 * already generated. A save that goes through gives back the stored record, whose fields are then
 * read; a refused save is matched by a piece of its status message.
 */
package br.com.meldaria.timimob.model.crudlisteners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.timimob.model.aluguel.Locacoes;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The rental screens' saves: rents and transfers, details, the property's charges. */
public class LocacaoCRUDListenersTest extends Locacoes {

	@Before
	public void locacoes() throws Exception {
		contratos();
		// Must follow contratos, since it generates from the negotiation of contract 1 saved
		// there.
		gerar(1);
	}

	@Test
	public void alugueisRepassesFillsAnInstallmentFromItsNegotiation() throws Exception {
		Element av = saved("AlugueisRepasses", "<TIMORIGEM>AV</TIMORIGEM><TIMCONTRATOLOC>1</TIMCONTRATOLOC><TIMNEGOCIACAO>1</TIMNEGOCIACAO>"
				+ "<DTNEG>" + dmy(INICIO) + "</DTNEG><DTVENC>" + dmy(INICIO) + "</DTVENC>");
		assertEquals("10", av.getChildText("CODPARC"));
		// The twelve generated rents hold installments 1 to 12, so a rent entered by hand
		// continues at 13.
		assertEquals("13", av.getChildText("TIMPARCELA"));
		assertEquals("1002", av.getChildText("CODNAT")); // guaranteed rents
		assertEquals("500", av.getChildText("CODTIPOPER"));
		assertEquals("1", av.getChildText("NUMNOTA"));
		// A transfer (origin RP) entered by hand is refused on this screen.
		refused("save", "AlugueisRepasses", "<TIMORIGEM>RP</TIMORIGEM><TIMCONTRATOLOC>1</TIMCONTRATOLOC>", "podem ser inserirdas");
	}

	@Test
	public void detalhamentoOfARentWithoutValueTakesTheProportionalRent() throws Exception {
		Element dtl = saved("TimDetalhamento", "<DTLPARCELA>2</DTLPARCELA><DTLHISTORICO>1</DTLHISTORICO><DTLRECEBEDE>I</DTLRECEBEDE>"
				+ "<DTLREPASSAPARA>L</DTLREPASSAPARA><DTLVALOR>0</DTLVALOR><DTLDTINIC>01/03/2027</DTLDTINIC><DTLDTFIM>15/03/2027</DTLDTFIM>");
		assertValor("967.74", new java.math.BigDecimal(dtl.getChildText("DTLVALOR"))); // 2000 x 15 / 31
		// The same zero-valued rent detail without its start and end dates has no days to take a
		// share of, and is refused.
		refused("save", "TimDetalhamento", "<DTLPARCELA>2</DTLPARCELA><DTLHISTORICO>1</DTLHISTORICO><DTLRECEBEDE>I</DTLRECEBEDE>"
				+ "<DTLREPASSAPARA>L</DTLREPASSAPARA><DTLVALOR>0</DTLVALOR>", "obrigat");
	}

	@Test
	public void locImovelContaKeepsTheContractField() throws Exception {
		saved("TimLocImovelConta", "<CIMIMOVEL>100</CIMIMOVEL><CIMCODIGO>1</CIMCODIGO><CIMCONTRATO>N</CIMCONTRATO><CIMVALORFIXO>320</CIMVALORFIXO>");
		assertValor("320", rows("SELECT CIMVALORFIXO FROM TIMCIM").get(0).get("CIMVALORFIXO"));
		refused("save", "TimLocImovelConta", "<CIMIMOVEL>100</CIMIMOVEL><CIMCODIGO>1</CIMCODIGO><CIMCONTRATO>S</CIMCONTRATO>", "Contrato");
	}
}
