/*
 * Calls TimIntegracaoSP with JSON or XML params to create each portal's standard integration, link
 * properties to its plans and run it, then reads the feed file written under the repository. The
 * tests poll with aguardar until DHULTIMAEXEC is set on the process row before reading any file.
 * The fixture writes two photos for property 1, one landscape and one portrait, which the feeds
 * list as links. Other tests change a generator's layout, switch its output to JSON, run a custom
 * integrator over a database view, or run an unknown process.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.model.imoveis.Imoveis;
import br.com.meldaria.timimob.model.integracao.IntegradorPortalTeste;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The feeds of the property portals: their standard integration, and its run over the properties of its plans. */
public class TimIntegracaoSPBeanTest extends Imoveis {

	/**
	 * Each row holds the portal code sent to criarIntegracaoPadrao, the name given to it, and the
	 * feed's file name without extension.
	 */
	static final String[][] PORTAIS = { { "PORTAL_VIVAREAL", "VivaReal", "vivareal_ofertas" }, { "PORTAL_ZAPIMOVEIS", "ZAP", "zap_ofertas" },
			{ "PORTAL_OLX", "OLX", "olx_ofertas" }, { "PORTAL_CLIQUEIMUDEI", "CliqueiMudei", "cliqueimudei_ofertas" },
			{ "PORTAL_WIMOVEIS", "Wimoveis", "wi_ofertas" }, { "PORTAL_IMOVELWEB", "Imovelweb", "iw_ofertas" } };

	@Before
	public void fotos() throws Exception {
		// The two images are 80×60 and 60×80.
		File pasta = new File(repositorio, "Imoveis/0000001");
		pasta.mkdirs();
		Files.write(new File(pasta, "sala.jpg").toPath(), foto(80, 60));
		Files.write(new File(pasta, "quarto.jpg").toPath(), foto(60, 80));
	}

	/** Creates the portal's standard integration, puts the properties in its first plan and runs it: the feed's text. */
	static String feed(String portal, String nome, String arquivo, int... imoveis) throws Exception {
		// The NUPIN of the new process keys both the plan lookup and the wait below.
		String nupin = ok(call("TimIntegracaoSP.criarIntegracaoPadrao", "{\"portal\": \"" + portal + "\", \"nome\": \"" + nome + "\"}")).getAttributeValue("NUPIN");
		for (int imovel : imoveis)
			sql("INSERT INTO TIMTIP (TIPPLANO, TIPIMOVEL) SELECT MAX(P.TPLCODIGO), " + imovel + " FROM TIMTPL P JOIN TIMPIN I ON I.NUPOR = P.TPLPORTAL WHERE I.NUPIN = " + nupin);
		ok(call("TimIntegracaoSP.processarIntegracao", "{\"nupin\": " + nupin + "}"));
		// Reading the file before the finish time is recorded could find no file at all.
		aguardar(() -> rows("SELECT DHULTIMAEXEC FROM TIMPIN WHERE NUPIN = " + nupin + " AND DHULTIMAEXEC IS NOT NULL").size() > 0);
		File xml = new File(System.getProperty("timimob.repository"), "INTEGRACAO/" + portal + "/" + arquivo + ".xml");
		// The encoding used to read the file must match the one its generator writes; two portals
		// use UTF-8 and the rest ISO-8859-1.
		String encoding = portal.endsWith("OLX") || portal.endsWith("CLIQUEIMUDEI") ? "UTF-8" : "ISO-8859-1";
		return new String(Files.readAllBytes(xml.toPath()), encoding);
	}

	@Test
	public void getListaPortaisNamesTheSixPortals() throws Exception {
		List<?> portais = ok(call("TimIntegracaoSP.getListaPortais", "")).getChildren("portal");
		// The second portal's label differs from its code and carries an accent.
		assertEquals(6, portais.size());
		assertEquals("ZAPImóveis", ((Element) portais.get(1)).getAttributeValue("label"));
	}

	@Test
	public void criarIntegracaoPadraoMakesEachPortalsProcessAndPlans() throws Exception {
		for (String[] portal : PORTAIS)
			ok(call("TimIntegracaoSP.criarIntegracaoPadrao", "{\"portal\": \"" + portal[0] + "\", \"nome\": \"" + portal[1] + "\"}"));

		// Six portals give six processes and 13 plans in all; two of them use TradutorZapOLX, and
		// a single module serves all of them.
		assertEquals(6, rows("SELECT 1 FROM TIMPIN").size());
		assertEquals(13, rows("SELECT 1 FROM TIMTPL").size());
		assertEquals(2, rows("SELECT 1 FROM TIMTRA WHERE CLASSNAME = 'br.com.meldaria.timimob.model.integracao.TradutorZapOLX'").size());
		assertEquals(1, rows("SELECT 1 FROM TSIMAD").size()); // one module for all
		Map<String, Object> gerador = rows("SELECT DIRNAME, FILENAME, ENCODING, OUTPUTTYPE, TIPOLINGUA FROM TIMRND WHERE DESCRICAO = 'OLX'").get(0);
		assertEquals("PORTAL_OLX", gerador.get("DIRNAME"));
		assertEquals("UTF-8", gerador.get("ENCODING"));
		// An unknown portal code is refused and creates no process.
		assertEquals("Portal inválido.", error(call("TimIntegracaoSP.criarIntegracaoPadrao", "{\"portal\": \"PORTAL_OUTRO\", \"nome\": \"Outro\"}")));
		assertEquals(6, rows("SELECT 1 FROM TIMPIN").size());
	}

	@Test
	public void vivaRealFeedListsTheAvailablePropertiesOfItsPlansTranslated() throws Exception {
		// The geocode job runs first so the property has the coordinates the feed prints.
		job("TimGeocodeJob");
		String xml = feed("PORTAL_VIVAREAL", "VivaReal", "vivareal_ofertas", 1, 2, 3);

		// Splitting on the opening tag gives one more piece than there are listings.
		assertEquals(2, xml.split("<Listing>").length - 1); // 2 is suspended
		assertTrue(xml, xml.contains("<ListingID>1</ListingID>") && xml.contains("<ListingID>3</ListingID>"));
		assertTrue(xml, xml.contains("<PropertyType>Residential / Apartment</PropertyType>"));
		assertTrue(xml, xml.contains("<TransactionType>Sale/Rent</TransactionType>"));
		assertTrue(xml, xml.contains("<Featured>true</Featured>"));
		assertTrue(xml, xml.contains("<Neighborhood>Consolação</Neighborhood>"));
		assertTrue(xml, xml.contains("<Latitude>-23.5587421000</Latitude>"));
		assertTrue(xml, xml.contains("primary=\"true\">http://imob.exemplo.com.br/timimob/integracao/downloadfotos/?imovel=1&amp;foto=quarto.jpg</Item>"));
		Map<String, Object> processo = rows("SELECT FILEULTIMAEXEC, URLULTIMAEXEC FROM TIMPIN").get(0);
		assertTrue(((String) processo.get("FILEULTIMAEXEC")).endsWith("/PORTAL_VIVAREAL/vivareal_ofertas.xml"));
		assertEquals("http://imob.exemplo.com.br/timimob/integracao/carga/?portal=PORTAL_VIVAREAL&carga=vivareal_ofertas.xml", processo.get("URLULTIMAEXEC"));
		assertEquals("VivaReal", rows("SELECT TITULO FROM TSIAVI").get(0).get("TITULO"));
	}

	@Test
	public void anElementRightAfterAFalseNgIfIsStillFilled() throws Exception {
		String nupin = ok(call("TimIntegracaoSP.criarIntegracaoPadrao", "{\"portal\": \"PORTAL_OLX\", \"nome\": \"OLX\"}")).getAttributeValue("NUPIN");
		// Replaces the generator's layout with a minimal template whose first child is hidden by a
		// false ng-if while the next child must still print the property code; the doubled quotes
		// escape the single quotes inside the SQL literal.
		sql("INSERT INTO TIMTIP (TIPPLANO, TIPIMOVEL) SELECT MAX(P.TPLCODIGO), 3 FROM TIMTPL P JOIN TIMPIN I ON I.NUPOR = P.TPLPORTAL WHERE I.NUPIN = " + nupin,
				"UPDATE TIMRND SET LAYOUTXML = '<Carga><Imovel ng-repeat=\"imovel in rows\"><Sigilo ng-if=\"false\">S</Sigilo>"
						+ "<CodigoImovel>${imovel.get(''IMVCODIGO'')}</CodigoImovel></Imovel></Carga>' WHERE DESCRICAO = 'OLX'");
		ok(call("TimIntegracaoSP.processarIntegracao", "{\"nupin\": " + nupin + "}"));
		aguardar(() -> rows("SELECT DHULTIMAEXEC FROM TIMPIN WHERE NUPIN = " + nupin + " AND DHULTIMAEXEC IS NOT NULL").size() > 0);

		String xml = new String(Files.readAllBytes(new File(repositorio, "INTEGRACAO/PORTAL_OLX/olx_ofertas.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<CodigoImovel>3</CodigoImovel>") && !xml.contains("Sigilo"));
	}

	@Test
	public void aJsonFeedRecordsThePathAndLinkOfItsJsonFile() throws Exception {
		String nupin = ok(call("TimIntegracaoSP.criarIntegracaoPadrao", "{\"portal\": \"PORTAL_OLX\", \"nome\": \"OLX\"}")).getAttributeValue("NUPIN");
		// Setting OUTPUTTYPE to JSO with a script makes the run write a .json file, whose path and
		// link are then checked.
		sql("UPDATE TIMRND SET OUTPUTTYPE = 'JSO', JAVASCRIPT = 'JSON.stringify(rows.size())' WHERE DESCRICAO = 'OLX'");
		ok(call("TimIntegracaoSP.processarIntegracao", "{\"nupin\": " + nupin + "}"));
		aguardar(() -> rows("SELECT DHULTIMAEXEC FROM TIMPIN WHERE NUPIN = " + nupin + " AND DHULTIMAEXEC IS NOT NULL").size() > 0);

		Map<String, Object> processo = rows("SELECT FILEULTIMAEXEC, URLULTIMAEXEC FROM TIMPIN").get(0);
		assertTrue((String) processo.get("FILEULTIMAEXEC"), new File((String) processo.get("FILEULTIMAEXEC")).isFile());
		assertEquals("http://imob.exemplo.com.br/timimob/integracao/carga/?portal=PORTAL_OLX&carga=olx_ofertas.json", processo.get("URLULTIMAEXEC"));
	}

	@Test
	public void theOtherPortalsFeedsTakeTheirTypesLabels() throws Exception {
		// Each portal gets its own integration in turn, and each feed covers only the properties
		// linked to that portal's plans.
		String zap = feed("PORTAL_ZAPIMOVEIS", "ZAP", "zap_ofertas", 1, 3);
		assertTrue(zap, zap.contains("<SubTipoImovel>Casa de Condomínio</SubTipoImovel>") && zap.contains("<CategoriaImovel>Térrea</CategoriaImovel>"));
		assertTrue(zap, zap.contains("<TipoOferta>3</TipoOferta>") && zap.contains("<Principal>1</Principal>"));
		String olx = feed("PORTAL_OLX", "OLX", "olx_ofertas", 3);
		assertTrue(olx, olx.contains("<TipoImovel>Casa</TipoImovel>") && olx.contains("<Transacao>Venda</Transacao>"));
		String wimoveis = feed("PORTAL_WIMOVEIS", "Wimoveis", "wi_ofertas", 1);
		assertTrue(wimoveis, wimoveis.contains("<subTipoImovel>Padrão</subTipoImovel>") && wimoveis.contains("<tipoDestaque>Home</tipoDestaque>"));
		assertTrue(wimoveis, wimoveis.contains("<ordem>2</ordem>"));
		String cliquei = feed("PORTAL_CLIQUEIMUDEI", "CliqueiMudei", "cliqueimudei_ofertas", 1, 4);
		assertTrue(cliquei, cliquei.contains("<tipo>Apartamento</tipo>") && cliquei.contains("<referencia>4</referencia>"));
	}

	@Test
	public void processarRunsTheCustomersIntegratorsOverItsView() throws Exception {
		// The view exposes only properties at stage DI, and the integrator class comes from the
		// test sources; the run is expected to write one file under INTEGRACAO/TESTE with one
		// imovel element per view row.
		sql("CREATE VIEW VIMPORTALTESTE AS SELECT IMVCODIGO, IMVDESCRICAO FROM TIMIMV WHERE IMVESTAGIO = 'DI'",
				"INSERT INTO TIMINP (INPCODIGO, INPVIEW) VALUES (1, 'VIMPORTALTESTE')",
				"INSERT INTO TIMIPO (IPOCODIGO, IPOINTEGRACAO, IPOCLASSNAME) VALUES (1, 1, '" + IntegradorPortalTeste.class.getName() + "')");

		ok(call("TimIntegracaoSP.processar", "<params inpcodigo='1'/>"));

		File[] arquivos = new File(repositorio, "INTEGRACAO/TESTE").listFiles();
		assertEquals(1, arquivos.length);
		String xml = new String(Files.readAllBytes(arquivos[0].toPath()), StandardCharsets.UTF_8);
		assertEquals(3, xml.split("<imovel ").length - 1);
		assertTrue(xml, xml.contains("?imovel=1&amp;foto=sala.jpg</foto>"));
		// An unknown integration code fails with a message that names it.
		assertTrue(error(call("TimIntegracaoSP.processar", "<params inpcodigo='9'/>")).contains("TimIntegracaoPortal 9"));
	}

	@Test
	public void processarIntegracaoOfAnUnknownProcessWritesNothing() throws Exception {
		ok(call("TimIntegracaoSP.processarIntegracao", "{\"nupin\": 9}"));
		// There is no process row to poll here, so a fixed wait is used before checking that the
		// INTEGRACAO folder was never created.
		Thread.sleep(500);
		assertFalse(new File(repositorio, "INTEGRACAO").exists());
	}
}
