/*
 * Checks the dictionary metadata service against the TimLote and TimLoteamento entities. Setup
 * gives the LTEESQUINA field of TIMLTE a description, options S and N with N as the default, and a
 * checkbox UIType property. Each test then asks a different operation to describe fields and reads
 * those values back from the XML reply. Error replies are checked for a missing entity name, a
 * missing entity child and a criterion holding a subquery.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class EntityMetadataSPBeanTest extends HostTest {

	/**
	 * Runs before each test. Each insert picks NUCAMPO by table and field name, so rows are added
	 * only for LTEESQUINA.
	 */
	@Before
	public void dictionary() throws Exception {
		sql("UPDATE TDDCAM SET DESCRCAMPO = 'Esquina' WHERE NOMETAB = 'TIMLTE' AND NOMECAMPO = 'LTEESQUINA'",
				"INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO, ORDEM) SELECT NUCAMPO, 'S', 'Sim', 1 FROM TDDCAM WHERE NOMETAB = 'TIMLTE' AND NOMECAMPO = 'LTEESQUINA'",
				"INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO, ORDEM, PADRAO) SELECT NUCAMPO, 'N', 'Não', 2, 'S' FROM TDDCAM WHERE NOMETAB = 'TIMLTE' AND NOMECAMPO = 'LTEESQUINA'",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) SELECT NUCAMPO, 'UIType', 'checkbox' FROM TDDCAM WHERE NOMETAB = 'TIMLTE' AND NOMECAMPO = 'LTEESQUINA'");
	}

	/**
	 * Returns the first field child whose nome matches, or null. Calling name.equals keeps a field
	 * with no nome from throwing. The cast suits JDOM's untyped child list.
	 */
	private static Element field(Element fields, String name) {
		for (Element f : (List<Element>) fields.getChildren("field"))
			if (name.equals(f.getAttributeValue("nome")))
				return f;
		return null;
	}

	@Test
	public void getFormFormatFieldsDescribesTheNamedFieldsFromTheDictionary() throws Exception {
		// The space before LTELOTEAMENTO does not stop it from being found: all five fields come
		// back.
		Element fields = ok(call("EntityMetadataSP.getFormFormatFields", "<params entityName='TimLote' fieldsNames='LTECODIGO, LTELOTEAMENTO,LTESITUACAO,LTEAREA,LTEESQUINA'/>"))
				.getChild("fields");

		assertEquals(5, fields.getChildren("field").size());
		Element codigo = field(fields, "LTECODIGO");
		assertEquals("I", codigo.getAttributeValue("tipo"));
		assertEquals("S", codigo.getAttributeValue("requerido")); // NOT NULL in the DDL
		assertEquals("10", codigo.getAttributeValue("precisao"));
		Element loteamento = field(fields, "LTELOTEAMENTO");
		// A link to another entity is reported with the target instance and its field.
		assertEquals("S", loteamento.getAttributeValue("ehLigacao"));
		assertEquals("TimLoteamento", loteamento.getAttributeValue("nomeInstDest"));
		assertEquals("LOTCODIGO", loteamento.getAttributeValue("nomeCampoDest"));
		Element area = field(fields, "LTEAREA");
		assertEquals("15", area.getAttributeValue("precisao"));
		assertEquals("4", area.getAttributeValue("scala"));
		assertEquals("N", area.getAttributeValue("opcionado"));
		Element situacao = field(fields, "LTESITUACAO");
		// Having options does not make a field boolean; LTEESQUINA, with only S and N, is boolean.
		assertEquals("S", situacao.getAttributeValue("opcionado"));
		assertEquals("N", situacao.getAttributeValue("boleano"));
		assertEquals("Disponível", ((Element) situacao.getChildren("opcao").get(0)).getAttributeValue("opcao"));
		Element esquina = field(fields, "LTEESQUINA");
		assertEquals("S", esquina.getAttributeValue("boleano")); // options S and N only
		// The second option is N, the one setup marked as the default.
		assertEquals("S", ((Element) esquina.getChildren("opcao").get(1)).getAttributeValue("padrao"));
	}

	@Test
	public void getFormFormatFieldsWithoutNamesGivesEveryFieldInOrder() throws Exception {
		List<Element> fields = ok(call("EntityMetadataSP.getFormFormatFields", "<params entityName='TimLoteamento'/>")).getChild("fields").getChildren("field");

		// Without fieldsNames, every dictionary field of TIMLOT comes back, starting with
		// LOTCODIGO.
		assertEquals(rows("SELECT COUNT(1) N FROM TDDCAM WHERE NOMETAB = 'TIMLOT'").get(0).get("N").toString(), String.valueOf(fields.size()));
		assertEquals("LOTCODIGO", fields.get(0).getAttributeValue("nome"));
		// A request without entityName gives an error that names the attribute.
		assertTrue(error(call("EntityMetadataSP.getFormFormatFields", "<params/>")).contains("entityName"));
	}

	@Test
	public void getMetadataAndGetMetadataEntityDescribeTheInstance() throws Exception {
		Element entity = ok(call("EntityMetadataSP.getMetadata", "<params><NOMEINSTANCIA>TimLote</NOMEINSTANCIA></params>")).getChild("entities").getChild("entity");
		assertEquals("TIMLTE", entity.getAttributeValue("NOMETAB"));
		// The instance is a root one, and its FILTRO is an empty string rather than absent.
		assertEquals("S", entity.getAttributeValue("RAIZ"));
		assertEquals("", entity.getAttributeValue("FILTRO"));

		entity = ok(call("EntityMetadataSP.getMetadataEntity", "<params><NOMEINSTANCIA>TimLote</NOMEINSTANCIA></params>")).getChild("entity");
		assertEquals("true", entity.getAttributeValue("ativo"));
		// Fields are child elements named after each field, with their options and properties
		// nested inside.
		Element esquina = entity.getChild("fields").getChild("LTEESQUINA");
		assertEquals("Esquina", esquina.getChildText("DESCRCAMPO"));
		assertEquals(2, esquina.getChild("options").getChildren("option").size());
		assertEquals("checkbox", esquina.getChild("properties").getChild("property").getText());
	}

	@Test
	public void getFieldsMetadataGivesTheFieldsOfEachEntityAndRequiresOne() throws Exception {
		Element params = ok(call("EntityMetadataSP.getFieldsMetadata", "<params><entity nomeInstancia='TimLote'><field nomeCampo='LTEESQUINA'/></entity>"
				+ "<entity nomeInstancia='TimLoteamento'><field nomeCampo='LOTNOME'/></entity></params>")).getChild("params");

		// One entity element per requested entity, in request order.
		List<Element> entities = params.getChildren("entity");
		assertEquals(2, entities.size());
		Element esquina = entities.get(0).getChild("field");
		assertEquals("Esquina", esquina.getAttributeValue("descrCampo"));
		assertEquals("S", esquina.getAttributeValue("tipCampo"));
		assertEquals(2, esquina.getChildren("option").size());
		assertEquals("UIType", esquina.getChild("property").getAttributeValue("nome"));
		assertEquals("LOTNOME", entities.get(1).getChild("field").getAttributeValue("nomeCampo"));

		// A request with no entity child is refused with that message.
		assertTrue(error(call("EntityMetadataSP.getFieldsMetadata", "<params/>")).contains("O child entity é obrigatório."));
	}

	@Test
	public void getFieldsPropertiesGroupsThePropertiesByTableAndField() throws Exception {
		Element props = ok(call("EntityMetadataSP.getFieldsProperties", "<fieldsCriteria>NOMETAB = 'TIMLTE' AND NOMECAMPO IN ('LTEESQUINA', 'LTEAREA')</fieldsCriteria>"))
				.getChild("fieldsProperties").getChild("TIMLTE");

		assertEquals("checkbox", props.getChild("LTEESQUINA").getChildText("UIType"));
		// A field with no properties still appears, only without a UIType child.
		assertNull(props.getChild("LTEAREA").getChild("UIType"));
		// A criterion with a subquery on another table is rejected.
		assertTrue(error(call("EntityMetadataSP.getFieldsProperties", "<fieldsCriteria>NOMETAB = 'TIMLTE' AND EXISTS (SELECT 1 FROM TSIUSU)</fieldsCriteria>"))
				.contains("Critério de campos inválido"));
	}
}
