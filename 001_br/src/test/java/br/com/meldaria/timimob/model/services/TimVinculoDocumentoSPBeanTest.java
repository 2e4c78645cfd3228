/*
 * Checks that scanned files are linked to a property record. Setup writes two PDF files into a new
 * folder under pasta, stores that folder as user 0's scanner path, and creates link record 1
 * pointing at the folder and at property 1. getPathScanner returns the configured folder or fails
 * when none is set. vincular turns both files into attachments stored in the repository, leaves
 * the folder empty and marks the link processed.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.model.imoveis.Imoveis;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Scanned documents linked to the record of a product: the files of the scanner's folder become its attachments. */
public class TimVinculoDocumentoSPBeanTest extends Imoveis {

	/**
	 * The scanner folder of the current test, created again by the setup before each test.
	 */
	File scanner;

	@Before
	public void scanner() throws Exception {
		scanner = pasta.newFolder("scanner");
		Files.write(new File(scanner, "escritura.pdf").toPath(), "%PDF escritura".getBytes());
		Files.write(new File(scanner, "matricula.pdf").toPath(), "%PDF matricula".getBytes());
		sql("UPDATE TSIUSU SET TIMPATHSCANNER = '" + scanner.getPath() + "' WHERE CODUSU = 0",
				"INSERT INTO TIMVDO (VDOCODIGO, VDOPRODUTO, VDOPASTA, VDODESCRICAO, VDOPATHSCANNER, VDOIMOVEL) VALUES (1, 'IM', 1, 'Escritura', '" + scanner.getPath() + "', 1)");
	}

	@Test
	public void getPathScannerIsTheUsersElseTheSystemsFolder() throws Exception {
		// The property is cleared in finally, so later tests do not run as user 5 even when an
		// assertion fails.
		System.setProperty("timimob.user", "5");
		try {
			assertEquals(scanner.getPath(), ok(call("TimVinculoDocumentoSP.getPathScanner", "")).getChildText("PATH"));
			// Once no user has a path, the service reports the missing user field instead of
			// returning a path.
			sql("UPDATE TSIUSU SET TIMPATHSCANNER = NULL");
			assertEquals("A pasta do SCANNER não foi configurada no cadastro do usuário campo: \"Pasta do scanner\"",
					error(call("TimVinculoDocumentoSP.getPathScanner", "")));
		} finally {
			System.clearProperty("timimob.user");
		}
	}

	@Test
	public void vincularAttachesTheScannedFilesToTheRecordAndEmptiesTheFolder() throws Exception {
		ok(call("TimVinculoDocumentoSP.vincular", "<params vdocodigo='1'/>"));

		List<Map<String, Object>> anexos = rows("SELECT NOMEINSTANCIA, PKREGISTRO, NOMEARQUIVO, DESCRICAO, RESOURCEID, CHAVEARQUIVO FROM TSIANX ORDER BY NOMEARQUIVO");
		assertEquals(2, anexos.size());
		assertEquals("TimImovel", anexos.get(0).get("NOMEINSTANCIA"));
		// The record key joins the property code and the instance name.
		assertEquals("1_TimImovel", anexos.get(0).get("PKREGISTRO"));
		assertEquals("CONTRATOS - ESCRITURA - 001000.pdf", anexos.get(0).get("NOMEARQUIVO"));
		assertEquals("br.com.meldaria.tim.cad.imoveis", anexos.get(0).get("RESOURCEID"));
		// The stored copy lies in the repository under the instance name and the generated file
		// key.
		assertTrue(new File(repositorio, "Sistema/Anexos/TimImovel/" + anexos.get(1).get("CHAVEARQUIVO")).isFile());
		assertEquals(0, scanner.list().length);
		assertEquals("S", rows("SELECT VDOPROCESSADO FROM TIMVDO").get(0).get("VDOPROCESSADO"));

		// A link record that has already been processed cannot be linked again.
		assertEquals("Os documentos já foram vinculados", error(call("TimVinculoDocumentoSP.vincular", "<params vdocodigo='1'/>")));
	}

	@Test
	public void vincularNeedsTheLinkedRecordAndAFolderWithFiles() throws Exception {
		sql("UPDATE TIMVDO SET VDOIMOVEL = NULL");
		assertEquals("O campo \"Imóvel\" deve ser informado", error(call("TimVinculoDocumentoSP.vincular", "<params vdocodigo='1'/>")));
		// VDOIMOVEL is still null at this point, so the empty folder is reported ahead of the
		// missing property.
		sql("UPDATE TIMVDO SET VDOPATHSCANNER = '" + pasta.newFolder("vazia").getPath() + "'");
		assertEquals("Não foram localizados documentos para vincular na pasta do SCANNER", error(call("TimVinculoDocumentoSP.vincular", "<params vdocodigo='1'/>")));
		// Neither failure leaves an attachment behind.
		assertEquals(0, rows("SELECT 1 FROM TSIANX").size());
	}
}
