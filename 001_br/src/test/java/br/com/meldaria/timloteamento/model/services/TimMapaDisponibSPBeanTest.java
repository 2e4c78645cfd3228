/*
 * Checks the TimMapaDisponibSP map service, which sends the subdivision's map image together with
 * its lots that are placed on it. The first test builds a temporary file repository holding a
 * small JPEG and points the map folder parameter at it. The second test shows that the call needs
 * that parameter unless only lots are asked for, and that another parameter overrides the refresh
 * delay.
 */
package br.com.meldaria.timloteamento.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.timimob.HostTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class TimMapaDisponibSPBeanTest extends HostTest {

	@Before
	public void lots() throws Exception {
		// Lot 10 is placed, available, on a corner and priced by area and metre. Lot 11 is placed
		// and sold but has no block. Lot 12 has no coordinates, no situation and no price.
		sql("INSERT INTO TIMLOT (LOTCODIGO, LOTNOME, LOTCIRCLESIZE) VALUES (1, 'Jardim', 20)",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE, LTESITUACAO, LTEAREA, LTEPRECODOMETRO, LTEX, LTEY, LTEESQUINA)"
						+ " VALUES (10, 1, 'A', '01', 'DI', 300, 200, 10, 20, 'S')",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE, LTESITUACAO, LTEX, LTEY) VALUES (11, 1, NULL, '02', 'VE', 30, 20)",
				"INSERT INTO TIMLTE (LTECODIGO, LTELOTEAMENTO, LTEQUADRA, LTELOTE) VALUES (12, 1, 'A', '03')");
	}

	@Test
	public void getMapaSendsTheMapAndThePlacedLots() throws Exception {
		// A temporary folder, set through the base folder system property, holds the image at
		// mapas/1/mapa.jpg, matching the folder name stored in TIMPMAPLOT and subdivision 1.
		File repository = Files.createTempDirectory("repo").toFile();
		System.setProperty(SWRepositoryUtils.BASE_FOLDER_PROPERTY, repository.getPath());
		new File(repository, "mapas/1").mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(repository, "mapas/1/mapa.jpg"));
		sql("MERGE INTO TSIPAR (CHAVE, TIPO, TEXTO) KEY (CHAVE) VALUES ('TIMPMAPLOT', 'T', 'mapas')");
		try {
			Element body = ok(call("TimMapaDisponibSP.getMapa", "<params lotcodigo='1'/>"));

			Element map = body.getChild("mapa");
			// The map carries the image width 40 and the subdivision's circle size 20 as c.
			assertEquals("40", map.getAttributeValue("w"));
			assertEquals("20", map.getAttributeValue("c"));
			assertTrue(map.getText().startsWith("/9j/")); // the JPEG, in base 64
			// With no TIMDELMDISP parameter, the refresh delay is 60000.
			assertEquals("60000", body.getAttributeValue("delayRefresh"));
			// Only lots 10 and 11 come back, so lot 12 is left out. The first label's value is 300
			// x 200 = 60000, and the second falls back to text for its missing block and value.
			assertEquals(2, body.getChildren("lote").size());
			String first = ((Element) body.getChildren("lote").get(0)).getAttributeValue("LABEL");
			assertTrue(first, first.contains("Situação: Disponível") && first.contains("R$ 60") && first.contains("Esquina: Sim"));
			String second = ((Element) body.getChildren("lote").get(1)).getAttributeValue("LABEL");
			assertTrue(second, second.contains("Quadra: Não Informada") && second.contains("Valor: Não Informado"));
		} finally {
			// Clearing the property in finally keeps the temporary repository from reaching later
			// tests.
			System.clearProperty(SWRepositoryUtils.BASE_FOLDER_PROPERTY);
		}
	}

	@Test
	public void getMapaWithoutTheMapFolderParameterFailsUnlessOnlyLotsAreAsked() throws Exception {
		// Without TIMPMAPLOT the call fails with a message naming the parameter.
		assertTrue(error(call("TimMapaDisponibSP.getMapa", "<params lotcodigo='1'/>")).contains("timpmaplot"));

		sql("MERGE INTO TSIPAR (CHAVE, TIPO, INTEIRO) KEY (CHAVE) VALUES ('TIMDELMDISP', 'I', 30000)");
		// With apenas-lotes the map is skipped, so the missing parameter no longer matters, and
		// the delay is read from TIMDELMDISP.
		Element body = ok(call("TimMapaDisponibSP.getMapa", "<params lotcodigo='1' apenas-lotes='true'/>"));
		assertEquals(null, body.getChild("mapa"));
		assertEquals("30000", body.getAttributeValue("delayRefresh"));
		assertEquals(2, body.getChildren("lote").size());
	}
}
