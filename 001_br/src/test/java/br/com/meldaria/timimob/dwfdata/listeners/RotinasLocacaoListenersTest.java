package br.com.meldaria.timimob.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.timimob.model.aluguel.Locacoes;

import java.math.BigDecimal;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** The checks and completions the screens of buildings, condominium, IPTU and readjustment records get on save. */
public class RotinasLocacaoListenersTest extends Locacoes {

	@Test
	public void buildingCondominiumAndIptuReadjustmentRecordsAreCheckedAndCompleted() throws Exception {
		// The construction year must lie between 1500 and 9999.
		refused("save", "TimEdificioGaleria", "<EDGCODIGO>1</EDGCODIGO><EDGANOCONSTRUCAO>1400</EDGANOCONSTRUCAO>", "menor que 1500");
		refused("save", "TimEdificioGaleria", "<EDGCODIGO>1</EDGCODIGO><EDGANOCONSTRUCAO>10000</EDGANOCONSTRUCAO>", "maior que 9999");
		saved("TimEdificioGaleria", "<EDGCODIGO>1</EDGCODIGO><EDGANOCONSTRUCAO>1998</EDGANOCONSTRUCAO>");

		// Reference dates are moved to the first of their month: the 17th becomes the 1st.
		assertEquals("2027-03-01 00:00:00.0", saved("TimCustosCond", "<ECRREFERENCIA>17/03/2027</ECRREFERENCIA>").getChildText("ECRREFERENCIA"));
		assertEquals("2027-05-01 00:00:00.0", saved("TimFechamentoAluguel", "<FEAREFERENCIA>20/05/2027</FEAREFERENCIA>").getChildText("FEAREFERENCIA"));

		// a property's share of a readjusted IPTU paid at once: the value with the discount, plus the fee
		sql("INSERT INTO TIMIPT (IPTCODIGO, IPTVLRTOT) VALUES (1, 1000)",
				"INSERT INTO TIMRIP (RIPCODIGO, RIPPERCREAJUSTE, RIPDESCONTO, RIPTXEXPEDIENTE) VALUES (1, 10, 5, 3)");
		// IPTU 1000 readjusted by 10% is 1100, and this property's 50% share is 550.
		Element ric = saved("TimIptuReajusteImovel", "<RICREAJUSTE>1</RICREAJUSTE><RICIPTU>1</RICIPTU><RICIMOVEL>7</RICIMOVEL><RICPERCENTUAL>50</RICPERCENTUAL>"
				+ "<RICQTDEPARC>1</RICQTDEPARC>");
		assertValor("550", new BigDecimal(ric.getChildText("RICVALOR")));
		// One installment is 550 less 5% (522.50) plus the fee of 3, which gives 525.50.
		assertValor("525.50", new BigDecimal(ric.getChildText("RICPARCELA")));

		// the building's characterization screen leaves out the development
		List<?> campos = launcher("form", "TimCaracterizacaoEdificio").getChild("fields").getChildren("field");
		// The form shows three fields and leaves out IEOEMPREEND.
		assertEquals(3, campos.size());
		for (Object campo : campos)
			assertEquals(false, "IEOEMPREEND".equals(((Element) campo).getAttributeValue("name")));
	}

	@Test
	public void theContractsOfAnEffectiveReadjustmentStay() throws Exception {
		// Readjustment 1 is effective (EF), so its contracts cannot be removed, added or restaged.
		sql("INSERT INTO TIMRLO (RLOCODIGO, RLOESTAGIO) VALUES (1, 'EF')",
				"INSERT INTO TIMRLC (RLCREAJUSTE, RLCCONTRATO, RLCESTAGIO) VALUES (1, 1, 'RE')");
		refused("remove", "TimReajusteLocContrato", "<RLCREAJUSTE>1</RLCREAJUSTE><RLCCONTRATO>1</RLCCONTRATO>", "Não é permitido remover um contrato vinculado");
		refused("save", "TimReajusteLocContrato", "<RLCREAJUSTE>1</RLCREAJUSTE><RLCCONTRATO>2</RLCCONTRATO>", "Só é permitido vincular");
		refused("save", "TimReajusteLocContrato", "<RLCREAJUSTE>1</RLCREAJUSTE><RLCCONTRATO>1</RLCCONTRATO><RLCESTAGIO>PE</RLCESTAGIO>", "Não é permitido alterar o estágio");
	}
}
