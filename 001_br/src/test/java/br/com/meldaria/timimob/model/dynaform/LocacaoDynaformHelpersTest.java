/*
 * Checks how the launcher's form verb shows the rental screens: which fields and relations are
 * visible and which toolbar buttons can be used. Only the contracts are set up, as no rents are
 * read here.
 */
package br.com.meldaria.timimob.model.dynaform;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.timimob.model.aluguel.Locacoes;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** What the rental screens show. */
public class LocacaoDynaformHelpersTest extends Locacoes {

	@Before
	public void parametros() throws Exception {
		contratos();
	}

	/**
	 * Finds the element with the given name in a form. Buttons sit under toolbar and answer with
	 * their use attribute; fields and relations sit under fields and relations and answer with
	 * visible. Gives null when no element has that name.
	 */
	static String visible(Element form, String kind, String name) {
		for (Object o : form.getChild(kind.equals("button") ? "toolbar" : kind + "s").getChildren(kind))
			if (name.equals(((Element) o).getAttributeValue("name")))
				return ((Element) o).getAttributeValue(kind.equals("button") ? "use" : "visible");
		return null;
	}

	@Test
	public void rentalScreens() throws Exception {
		Element alugueis = launcher("form", "AlugueisRepasses");
		assertEquals("S", visible(alugueis, "field", "TIMCONTRATOLOC")); // TimImob's own field of the title
		assertEquals("S", visible(alugueis, "field", "VLRDESDOB")); // marked timVisible
		// Null here means the form holds no CODNAT field at all.
		assertEquals(null, visible(alugueis, "field", "CODNAT"));
		assertEquals("N", visible(alugueis, "relation", "TimDetalhamentoLoteamento"));
		assertEquals("S", visible(alugueis, "relation", "TimDetalhamento"));

		assertEquals("N", visible(launcher("form", "TimLocacao"), "button", "PersonalizedFilter"));
		Element contas = launcher("form", "TimLocImovelConta");
		assertEquals(null, visible(contas, "field", "CIMRESPONSAVEL"));
		assertEquals("S", visible(contas, "field", "CIMVALORFIXO"));
		assertEquals("N", visible(contas, "button", "DBNavAddButton"));
		assertEquals("N", visible(launcher("form", "TimRepassePendente"), "button", "DBNavSaveButton"));
		assertEquals("N", visible(launcher("form", "TimModelosFinanceiro"), "relation", "TimDetalhamento"));
		Element parceiro = launcher("form", "TimParceiroRenovacaoVenda");
		assertEquals("S", visible(parceiro, "field", "EMAIL"));
		assertEquals("N", visible(parceiro, "field", "CGC_CPF"));
		// The agency screen is only checked to build with status 1.
		assertEquals("1", launcher("form", "TimImobiliaria").getAttributeValue("status"));
	}
}
