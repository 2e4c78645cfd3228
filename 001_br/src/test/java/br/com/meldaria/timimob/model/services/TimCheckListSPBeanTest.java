/*
 * Checks that importaModeloCheckList copies the items of checklist model 1 into checklist 5 and
 * refuses a second import. venda.sql provides the model, and checklist 5 is inserted before each
 * test, so the import starts with an empty target.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.HostTest;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TimCheckListSPBeanTest extends HostTest {

	@Before
	public void checklist() throws Exception {
		TimEDISPBeanTest.load("venda.sql"); // checklist model 1: items 1 and 2 required, 3 optional
		sql("INSERT INTO TIMCHK (CHKNUCHECK, CHKTIPOCONTRATO, CHKCONTRATOADM) VALUES (5, 'A', 1)");
	}

	@Test
	public void importaModeloCheckListCopiesTheModelsItemsOnce() throws Exception {
		ok(call("TimCheckListSP.importaModeloCheckList", "<params nuChecklist='5' modeloChecklist='1'/>"));

		List<Map<String, Object>> itens = rows("SELECT CHINUITEM, CHIOBIGATORIO, CHIUSUARIO FROM TIMCHI WHERE CHICHKNUCHECK = 5 ORDER BY CHINUITEM");
		assertEquals(3, itens.size());
		assertEquals("S", itens.get(1).get("CHIOBIGATORIO"));
		assertEquals("N", itens.get(2).get("CHIOBIGATORIO"));
		// Copied items get the logged-in user, 0.
		assertEquals("0", itens.get(0).get("CHIUSUARIO").toString());

		String message = error(call("TimCheckListSP.importaModeloCheckList", "<params nuChecklist='5' modeloChecklist='1'/>"));
		assertTrue(message, message.contains("já existe itens vinculados"));
		// Counting every TIMCHI row shows the refused import added nothing.
		assertEquals(3, rows("SELECT CHINUITEM FROM TIMCHI").size());
	}
}
