/*
 * Checks the screens and service for renewing a property's sale. The service works on three
 * records: the property, its administration contract and the owner partner. venda.sql is loaded
 * before each test to provide the records and the parameters that choose the editable fields.
 * obterMetadados lists those fields per record, and salvarCadastros saves them in one call that is
 * undone as a whole when a field outside the list is sent. Main.form renders the two renewal
 * screens with only those fields visible.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** Renewal of a property's sale: the fields of the property, administration contract and owner it shows and saves. */
public class TimRenovacaoVendaSPBeanTest extends HostTest {

	@Before
	public void cadastros() throws Exception {
		TimEDISPBeanTest.load("venda.sql"); // the parameters add IMVEMPREENDIMENTO, ADMIMOVEL and RAZAOSOCIAL to the fields
	}

	/**
	 * Joins each field's name with its isReadOnly attribute (empty when absent) and a space, so
	 * "IMVCODIGON " is IMVCODIGO with isReadOnly N and "ADMNUCONTRATOS " is ADMNUCONTRATO with S.
	 */
	static String fields(Element list) {
		StringBuilder sb = new StringBuilder();
		for (Object f : list.getChildren("field"))
			sb.append(((Element) f).getText()).append(((Element) f).getAttributeValue("isReadOnly", "")).append(' ');
		return sb.toString();
	}

	@Test
	public void obterMetadadosListsTheFieldsOfEachRecord() throws Exception {
		Element body = ok(call("TimRenovacaoVendaSP.obterMetadados", ""));

		// The space right after the name means that field has no isReadOnly value.
		assertTrue(fields(body.getChild("TimImovel")).contains("IMVEMPREENDIMENTO "));
		assertTrue(fields(body.getChild("TimContratoAdm")).contains("ADMIMOVEL "));
		assertTrue(fields(body.getChild("Parceiro")).contains("RAZAOSOCIAL "));
		assertEquals("IMVCODIGON ", fields(body.getChild("TimImovel_PK")));
		assertEquals("ADMNUCONTRATOS ", fields(body.getChild("TimContratoAdm_PK")));
	}

	@Test
	public void salvarCadastrosChangesOnlyTheRenewalsFields() throws Exception {
		// Each record is found by its key (IMVCODIGO, ADMNUCONTRATO, CODPARC), and only the fields
		// sent are changed.
		ok(call("TimRenovacaoVendaSP.salvarCadastros", "<TimImovel><IMVCODIGO>2</IMVCODIGO><IMVDESCRICAO>Casa reformada</IMVDESCRICAO></TimImovel>"
				+ "<TimContratoAdm><ADMNUCONTRATO>1</ADMNUCONTRATO><ADMDFPRECODEVENDA>320000</ADMDFPRECODEVENDA></TimContratoAdm>"
				+ "<Parceiro><CODPARC>8</CODPARC><RAZAOSOCIAL>Bruno Lima ME</RAZAOSOCIAL></Parceiro>"));
		assertEquals("Casa reformada", rows("SELECT IMVDESCRICAO FROM TIMIMV WHERE IMVCODIGO = 2").get(0).get("IMVDESCRICAO"));
		assertEquals("320000", rows("SELECT ADMDFPRECODEVENDA FROM TIMADM").get(0).get("ADMDFPRECODEVENDA").toString());
		assertEquals("Bruno Lima ME", rows("SELECT RAZAOSOCIAL FROM TGFPAR WHERE CODPARC = 8").get(0).get("RAZAOSOCIAL"));

		String message = error(call("TimRenovacaoVendaSP.salvarCadastros", "<TimImovel><IMVCODIGO>2</IMVCODIGO><IMVDESCRICAO>Casa</IMVDESCRICAO></TimImovel>"
				+ "<Parceiro><CODPARC>8</CODPARC><CGC_CPF>1</CGC_CPF></Parceiro>"));
		assertTrue(message, message.contains("O campo CGC_CPF de Parceiro não pode ser alterado"));
		// The rejected CGC_CPF also undoes the property description sent before it in the same
		// call.
		assertEquals("Casa reformada", rows("SELECT IMVDESCRICAO FROM TIMIMV WHERE IMVCODIGO = 2").get(0).get("IMVDESCRICAO"));
		// A partner sent without CODPARC is refused, since the record cannot be found.
		assertTrue(error(call("TimRenovacaoVendaSP.salvarCadastros", "<Parceiro><NOMEPARC>X</NOMEPARC></Parceiro>")).contains("CODPARC de Parceiro deve ser informado"));
	}

	@Test
	public void renewalScreensShowOnlyTheRenewalsFields() throws Exception {
		for (String[] screen : new String[][] { { "TimRenovacaoVenda", "IMVDESCRICAO", "IMVPISCINA" },
				{ "TimContratoAdmRenovacaoVenda", "ADMCONDICOESDAVENDA", "ADMNUCHECKLIST" } }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Main.form writes the screen's XML to the stream and returns 0 on success; UTF-8 is
			// used on both ends so accented labels survive the comparison.
			assertEquals(0, Main.form(screen[0], new PrintStream(out, true, "UTF-8")));
			String form = out.toString("UTF-8");
			// Each screen pair holds a renewal field that must be shown and a field of the same
			// record that must be hidden.
			assertTrue(form, form.contains("<field name=\"" + screen[1] + "\" label=\"" + screen[1] + "\" visible=\"S\""));
			assertTrue(form, form.contains("<field name=\"" + screen[2] + "\" label=\"" + screen[2] + "\" visible=\"N\""));
			assertTrue(form, form.contains("<button name=\"DBNavAddButton\" use=\"N\""));
		}
	}
}
