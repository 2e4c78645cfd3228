/*
 * Exercises the property file repository service against a real folder under repositorio and its
 * database tables. Before each test, property 1 is linked with its FTP folder and its album
 * Imoveis/0000001 gets an 800x600 photo sala.jpg and a 150x100 thumbnail in thumb. Each test then
 * calls service methods through call and checks the disk, the session attributes and rows of
 * TIMLFI and TSIFSN. Files sent by the client are not passed in the request: they are put in the
 * session as FileItems under a key, and the request names that key.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.model.imoveis.Imoveis;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The file repository of the properties: the photo album, files and folders, and who may use them. */
public class RepositorioArquivoImobSPBeanTest extends Imoveis {

	File album;

	@Before
	public void album() throws Exception {
		// Runs before any file is written, so later calls that look up property 1 or event 1 find
		// its folder /Imoveis/0000001/.
		ok(call("ImovelSP.vincularFtpImovel", "<params codimv='1'/>"));
		album = new File(repositorio, "Imoveis/0000001");
		// mkdirs creates both the album and its thumb subfolder, which the two writes below need
		// to exist.
		new File(album, "thumb").mkdirs();
		Files.write(new File(album, "sala.jpg").toPath(), foto(800, 600));
		// The thumbnail's 150 px width is what the download test uses to tell which image came
		// back.
		Files.write(new File(album, "thumb/sala.jpg").toPath(), foto(150, 100));
	}

	/** A file the client sent (its name may be a path: where the service copies it from). */
	static FileItem enviado(String nome, byte[] dados) throws Exception {
		// Field name "arquivo", content type image/jpeg, not a form field, and nome as the
		// client's file name.
		FileItem item = new DiskFileItemFactory().createItem("arquivo", "image/jpeg", false, nome);
		// Closing the stream through try-with-resources completes the item's content before the
		// service reads it.
		try (OutputStream out = item.getOutputStream()) {
			out.write(dados);
		}
		return item;
	}

	@Test
	public void albumMetadataEventAndDownloadOfItsPhotos() throws Exception {
		// The first photo of the album's metadata is the original sala.jpg, keyed by its file
		// name.
		Element foto = ok(call("RepositorioArquivoImobSP.getMetadadosFotos", "<params nupev='1' pastaFtp='/Imoveis/0000001/'/>")).getChild("fotos").getChild("foto");
		assertEquals("sala.jpg", foto.getAttributeValue("id"));

		assertEquals("/Imoveis/0000001/", ok(call("RepositorioArquivoImobSP.getEventoInfo", "<params nupev='1'/>")).getChild("eventoInfo").getChildText("pastaFtp"));
		// An unknown event code still comes back through ok; the message is an error child of the
		// response, not a failed call.
		assertEquals("Código de acesso inválido!", ok(call("RepositorioArquivoImobSP.getEventoInfo", "<params nupev='9'/>")).getChildText("error"));

		Element baixada = ok(call("RepositorioArquivoImobSP.downloadFotos", "<fotos pastaFtp='/Imoveis/0000001/'><foto id='sala.jpg'/></fotos>"))
				.getChild("fotos").getChild("foto");
		// A width of 150 shows that downloadFotos returns the thumbnail, not the 800 px original.
		assertEquals("150", baixada.getAttributeValue("width"));
		assertTrue(Base64.getDecoder().decode(baixada.getChildText("data")).length > 0);
	}

	@Test
	public void salvaArquivoAddsThePhotosSentWithTheirThumbnails() throws Exception {
		List<FileItem> arquivos = new ArrayList<FileItem>();
		// A name with a space and an upper-case extension: the saved file becomes
		// varanda_gourmet.jpg, lower case with the space turned into an underscore.
		arquivos.add(enviado("Varanda Gourmet.JPG", foto(640, 480)));
		// salvaArquivo reads the list of sent files from the session key named in its chaveSessao
		// attribute.
		ServiceContext.getSessionAttributes().put("FOTOS", arquivos);

		ok(call("RepositorioArquivoImobSP.salvaArquivo", "<config chaveSessao='FOTOS' imovel='1'/>"));

		assertTrue(new File(album, "varanda_gourmet.jpg").isFile());
		assertTrue(new File(album, "thumb/varanda_gourmet.jpg").isFile());
		Map<String, Object> log = rows("SELECT LFIIMOVEL, LFITIPO, LFIPATH FROM TIMLFI").get(0);
		assertEquals("I", log.get("LFITIPO"));
		assertEquals("/Imoveis/0000001/varanda_gourmet.jpg", log.get("LFIPATH"));
		// Repeating the save with the same key fails, so after the first save no files remain
		// under that key.
		assertEquals("Nenhum arquivo encontrado.", error(call("RepositorioArquivoImobSP.salvaArquivo", "<config chaveSessao='FOTOS' imovel='1'/>")));
	}

	@Test
	public void foldersAndWhoMayUseThem() throws Exception {
		// The service takes the current user from this system property; the finally block clears
		// it so that later tests do not run as user 5.
		System.setProperty("timimob.user", "5");
		try {
			assertEquals("/Imoveis/0000001/Plantas/", ok(call("RepositorioArquivoImobSP.criaPasta", "<config path='/Imoveis/0000001/' nome='Plantas'/>"))
					.getChild("novapasta").getAttributeValue("path"));
			// Creating a folder that already exists at the same path is refused.
			assertTrue(error(call("RepositorioArquivoImobSP.criaPasta", "<config path='/Imoveis/0000001/' nome='Plantas'/>")).startsWith("Já existe uma pasta"));
			// in the tree, user 5 owns the folder it made, not the thumbnails' folder nobody gave it
			for (Object pasta : ok(call("RepositorioArquivoImobSP.montaArvore", "<config imovel='1'/>")).getChild("root").getChildren("node"))
				assertEquals("Plantas".equals(((Element) pasta).getAttributeValue("nome")) ? "S" : "N", ((Element) pasta).getAttributeValue("DONO"));
		} finally {
			System.clearProperty("timimob.user");
		}
		// The user who created the folder gets a TSIFSN row for that path with ACESSO 7.
		assertEquals("7", rows("SELECT ACESSO FROM TSIFSN WHERE PATH = '/Imoveis/0000001/Plantas/' AND CODUSU = 5").get(0).get("ACESSO").toString());

		// Renaming moves the folder on disk; the access rules below are then saved under its new
		// path.
		ok(call("RepositorioArquivoImobSP.editaPasta", "<criterio path='/Imoveis/0000001/Plantas/' nome='Projetos'/>"));
		assertTrue(new File(album, "Projetos").isDirectory());
		ok(call("RepositorioArquivoImobSP.salvaAcessos", "<acessos path='/Imoveis/0000001/Projetos/'>"
				+ "<acesso tipo='U' codigo='5' leitura='S' alteracao='S' dono='N'/><acesso tipo='G' codigo='1' leitura='S' alteracao='N' dono='N'/></acessos>"));
		Element acessos = ok(call("RepositorioArquivoImobSP.buscaAcessosPath", "<config path='/Imoveis/0000001/Projetos/'/>"));
		// One entry per access sent: user 5 first, described as ANA, then group 1 with alteracao
		// N.
		List<?> lista = acessos.getChild("acessos").getChildren();
		assertEquals(2, lista.size());
		assertEquals("ANA", ((Element) lista.get(0)).getAttributeValue("descricao"));
		assertEquals("N", ((Element) lista.get(1)).getAttributeValue("alteracao"));
		assertEquals("Corretores", ((Element) acessos.getChild("grupos").getChildren().get(1)).getAttributeValue("nome"));

		// Moving the folder moves it on disk and rewrites its TSIFSN rows: both rules now carry
		// the new path and none remain under the album.
		ok(call("RepositorioArquivoImobSP.enviarPasta", "<pasta path='/Imoveis/0000001/Projetos/' destino='/Imoveis/' pai='/' acao='mover'/>"));
		assertTrue(new File(repositorio, "Imoveis/Projetos").isDirectory());
		assertFalse(new File(album, "Projetos").exists());
		assertEquals(2, rows("SELECT 1 FROM TSIFSN WHERE PATH = '/Imoveis/Projetos/'").size());
		assertEquals(0, rows("SELECT 1 FROM TSIFSN WHERE PATH LIKE '/Imoveis/0000001/%'").size());

		// Deleting the folder removes it from disk and also removes its access rows, leaving
		// TSIFSN empty.
		ok(call("RepositorioArquivoImobSP.deletaPasta", "<config path='/Imoveis/Projetos/'/>"));
		assertFalse(new File(repositorio, "Imoveis/Projetos").exists());
		assertEquals(0, rows("SELECT 1 FROM TSIFSN").size());

		Element arvore = ok(call("RepositorioArquivoImobSP.montaArvore", "<config imovel='1'/>")).getChild("root");
		// With Projetos gone, the album's tree again begins with the thumbnail folder.
		assertEquals("thumb", arvore.getChild("node").getAttributeValue("nome"));
	}

	@Test
	public void filesListedOpenedReplacedMovedRenamedAndDeleted() throws Exception {
		// The album counts one file, sala.jpg; thumb counts as a subfolder, and its own file is
		// not added to the count.
		Element lista = ok(call("RepositorioArquivoImobSP.listarArquivos", "<criterio param='/Imoveis/0000001/' isFind='false'/>")).getChild("pasta");
		assertEquals("1", lista.getAttributeValue("qtdArquivos"));
		assertEquals("1", lista.getAttributeValue("numSubPastas"));
		// Listing a folder that does not exist fails with a message naming that folder.
		assertTrue(error(call("RepositorioArquivoImobSP.listarArquivos", "<criterio param='/Imoveis/0000009/' isFind='false'/>")).contains("0000009"));

		String chave = ok(call("RepositorioArquivoImobSP.abreArquivo", "<config path='repo:///Imoveis/0000001/sala.jpg' tipoconteudo='I'/>"))
				.getChild("chave").getAttributeValue("valor");
		assertEquals("image/jpeg", ((SessionFile) ServiceContext.getSessionAttributes().get(chave)).getContentType());

		// The sent item's name is the full path of a real sala.jpg, from which the service copies
		// the new content.
		File nova = pasta.newFile("sala.jpg");
		ServiceContext.getSessionAttributes().put("NOVA", enviado(nova.getPath(), foto(1024, 768)));
		ok(call("RepositorioArquivoImobSP.atualizarArquivo", "<config path='/Imoveis/0000001/sala.jpg' chaveSessao='NOVA' imovel='1'/>"));
		// A width of 1024 proves that the album's sala.jpg was replaced by the 1024x768 image.
		assertEquals(1024, javax.imageio.ImageIO.read(new File(album, "sala.jpg")).getWidth());
		// A session key that holds nothing yields "Arquivo não encontrado".
		assertEquals("Arquivo não encontrado", error(call("RepositorioArquivoImobSP.atualizarArquivo",
				"<config path='/Imoveis/0000001/sala.jpg' chaveSessao='NENHUMA' imovel='1'/>")));

		// The file is first moved up to /Imoveis/ and then renamed there; the renamed file exists
		// and the album's copy is gone.
		ok(call("RepositorioArquivoImobSP.enviarArquivo", "<arquivos acao='mover' destino='/Imoveis/'><arquivo path='/Imoveis/0000001/sala.jpg'/></arquivos>"));
		ok(call("RepositorioArquivoImobSP.renomearArquivo", "<config path='/Imoveis/sala.jpg' nome='sala-principal.jpg' imovel='1'/>"));
		assertTrue(new File(repositorio, "Imoveis/sala-principal.jpg").isFile());
		assertFalse(new File(album, "sala.jpg").exists());

		ok(call("RepositorioArquivoImobSP.deletaArquivo", "<arquivos imovel='1'><arquivo path='/Imoveis/sala-principal.jpg'/></arquivos>"));
		assertFalse(new File(repositorio, "Imoveis/sala-principal.jpg").exists());
		// The deletion is logged with LFITIPO D.
		assertEquals("D", rows("SELECT LFITIPO FROM TIMLFI").get(0).get("LFITIPO"));
	}
}
