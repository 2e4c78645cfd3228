/*
 * Drives the property service and its geocoding against sample properties 1 to 5. Coordinates come
 * from a gazetteer by CEP, or from the company's record when the CEP is not found, and only for
 * properties in stages that allow it. Photos reach a property's album through an embedded FTP
 * server and are then turned into thumbnails. Stage changes keep the previous stage in TIMPEI, so
 * removing a suspension restores it. Grid, presentation and extra-information calls are read back
 * from XML or JSON, and the FTP server and the user system property are released in finally
 * blocks.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.model.fotos.FtpHelper;
import br.com.meldaria.timimob.model.imoveis.Imoveis;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.jdom.Element;
import org.junit.Test;

/** Property records: geocoding, photos sent by FTP, stages, the grid and the presentation, and the property's extra information. */
public class ImovelSPBeanTest extends Imoveis {

	/**
	 * Reads one coordinate column of one property. The column name is spliced into the SQL, so it
	 * must be a real column; null means no coordinate was stored.
	 */
	static BigDecimal coordenada(int imovel, String campo) throws Exception {
		return (BigDecimal) rows("SELECT " + campo + " FROM TIMIMV WHERE IMVCODIGO = " + imovel).get(0).get(campo);
	}

	@Test
	public void geocodeJobTakesTheGazetteersCoordinatesElseTheCompanys() throws Exception {
		// The job's log starts with "ok" when it runs through.
		assertTrue(job("TimGeocodeJob").startsWith("ok"));

		assertEquals(new BigDecimal("-23.5587421000"), coordenada(1, "IMVLATITUDEGPS"));
		assertEquals(new BigDecimal("-46.6527896000"), coordenada(2, "IMVLONGITUDEGPS")); // suspended, a stage the parameter names
		assertEquals(new BigDecimal("-23.5614000000"), coordenada(3, "IMVLATITUDEGPS")); // not in the gazetteer: the company's
		assertNull(coordenada(4, "IMVLATITUDEGPS")); // no CEP
		assertNull(coordenada(5, "IMVLATITUDEGPS")); // vacated
	}

	@Test
	public void geocodificarGeocodesInTheBackground() throws Exception {
		ok(call("ImovelSP.geocodificar", ""));

		// The call returns before the work is done, so the test polls until property 3 has a
		// latitude.
		aguardar(() -> coordenada(3, "IMVLATITUDEGPS") != null);
		assertEquals(new BigDecimal("-46.6593877000"), coordenada(1, "IMVLONGITUDEGPS"));
	}

	@Test
	public void geocoderWithoutTheCompanysCoordinatesStoresNothing() throws Exception {
		// Clears the latitude of every company row.
		sql("UPDATE TSIEMP SET LATITUDE = NULL");

		// Runs the resolver directly. Without the company's fallback it logs the missing
		// coordinates and stores none at all, not even the gazetteer coordinates of property 1.
		String log = job("br.com.meldaria.timimob.model.imoveis.geocoderesolver.GeocoderResolverHelper");

		assertTrue(log, log.contains("As coordenadas no cadastro da empresa '1' não foram definidas."));
		assertEquals(0, rows("SELECT 1 FROM TIMIMV WHERE IMVLATITUDEGPS IS NOT NULL").size());
	}

	@Test
	public void photosSentByFtpToTheAlbumGetThumbnails() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Binds to loopback only; port 0 lets the system pick a free port, which is read back once
		// the server runs.
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser usuario = new BaseUser();
		usuario.setName("fotos");
		usuario.setPassword("segredo");
		// The account's home is the photo repository, so the uploads land where the thumbnails are
		// later made.
		usuario.setHomeDirectory(repositorio.getPath());
		usuario.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(usuario);
		FtpServer servidor = factory.createServer();
		servidor.start();
		try {
			int porta = factory.getListener("default").getPort();
			// Setting format: host:port@user:password, with the password Base64-encoded.
			String config = "127.0.0.1:" + porta + "@fotos:" + Base64.getEncoder().encodeToString("segredo".getBytes());
			sql("MERGE INTO TSIPAR (CHAVE, TIPO, TEXTO) KEY (CHAVE) VALUES ('mge.config.ftp.album', 'T', '" + config + "')");

			// Linking creates the property's album and returns its NUPEV; a second call returns
			// the same album.
			String nupev = ok(call("ImovelSP.vincularFtpImovel", "<params codimv='1'/>")).getChildText("ftp");
			assertEquals(nupev, ok(call("ImovelSP.vincularFtpImovel", "<params codimv='1'/>")).getChildText("ftp")); // one album
			String pasta = (String) rows("SELECT CAMINHOPASTA FROM TGFPEV WHERE NUPEV = " + nupev).get(0).get("CAMINHOPASTA");
			// The folder name is the property code padded to seven digits.
			assertEquals("/Imoveis/0000001/", pasta);

			// the photographer sends the photos to the album's folder, at the address and with the account of the setting
			FtpHelper ftp = FtpHelper.connect((String) rows("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'mge.config.ftp.album'").get(0).get("TEXTO"));
			ftp.selectFolder(pasta, true);
			// One landscape photo and one portrait photo.
			ftp.uploadFile(foto(800, 600), "sala.jpg");
			ftp.uploadFile(foto(600, 900), "quarto.jpg");
			ftp.close();
		} finally {
			// Stops the server even if an upload fails, so its port and thread are not left
			// behind.
			servidor.stop();
		}

		// Album 1, without recreating existing thumbnails; nothing is reported in info, and the
		// album counts two photos.
		Element info = ok(call("ImovelSP.gerarThumbnails", "<pedidosPorEvento codimv='1' recriarThumbnail='false'><pedido nupev='1'/></pedidosPorEvento>"));
		assertEquals(0, info.getChild("info").getChildren().size());
		assertEquals("2", rows("SELECT TIMQTDFOTOS FROM TGFPEV").get(0).get("TIMQTDFOTOS").toString());

		List<?> fotos = ok(call("ImovelSP.getListaFotos", "<params imvcodigo='1'/>")).getChildren();
		// Two entries per photo, a thumbnail and the photo. The thumbnail of sala.jpg is first or
		// second, depending on which file is listed first.
		assertEquals(4, fotos.size());
		Element thumb = (Element) fotos.get(((Element) fotos.get(0)).getAttributeValue("name").equals("sala.jpg") ? 0 : 1);
		assertEquals("thumb", thumb.getAttributeValue("type"));
		assertEquals("136", thumb.getAttributeValue("width")); // landscape: 100 high
		assertEquals("http://imob.exemplo.com.br/timimob/integracao/downloadfotos/?imovel=1&foto=sala.jpg", thumb.getAttributeValue("url"));
		assertEquals("foto", ((Element) fotos.get(3)).getAttributeValue("type"));

		String json = ok(call("ImovelSP.getFotosImovel", "{\"imvcodigo\": 1}")).getText();
		// The JSON gives the dimensions as doubles: 600.0 by 900.0 for the portrait photo.
		assertTrue(json, json.contains("\"name\":\"quarto.jpg\"") && json.contains("\"width\":600.0,\"height\":900.0"));

		Element progresso = ok(call("ImovelSP.getThumbGeneratorProgress", "")).getChild("progress");
		// Progress reports the two thumbnails made.
		assertEquals("2", progresso.getAttributeValue("qtdFotosGeradas"));
	}

	@Test
	public void vincularFtpImovelOfAnUnknownProperty() throws Exception {
		// The error names the unknown property, and no album row is created.
		assertTrue(error(call("ImovelSP.vincularFtpImovel", "<params codimv='99'/>")).contains("TimImovel 99"));
		assertEquals(0, rows("SELECT 1 FROM TGFPEV").size());
	}

	@Test
	public void suspensionStacksTheStageAndItsRemovalRestoresIt() throws Exception {
		// Suspension sets ST on the property and keeps its previous stage, DI, in TIMPEI.
		ok(call("ImovelSP.suspenderTemporariamente", "<params codimv='1'/>"));
		assertEquals("ST", rows("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 1").get(0).get("IMVESTAGIO"));
		assertEquals("DI", rows("SELECT PEIESTAGIO FROM TIMPEI WHERE PEIIMOVEL = 1").get(0).get("PEIESTAGIO"));

		// Removing the suspension restores DI from that row and deletes the row.
		ok(call("ImovelSP.removerSuspensao", "<params codimv='1'/>"));
		assertEquals("DI", rows("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 1").get(0).get("IMVESTAGIO"));
		assertEquals(0, rows("SELECT 1 FROM TIMPEI").size());

		// Property 5 is made available directly.
		ok(call("ImovelSP.disponibilizarImovel", "<params codimv='5'/>"));
		assertEquals("DI", rows("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 5").get(0).get("IMVESTAGIO"));
	}

	@Test
	public void stagesNeedTheRightToMakePropertiesAvailable() throws Exception {
		// Acts as user 5, who lacks the right. The property is cleared in finally, so later tests
		// do not run as user 5.
		System.setProperty("timimob.user", "5");
		try {
			assertTrue(error(call("ImovelSP.suspenderTemporariamente", "<params codimv='1'/>")).contains("não possui permissão para disponibilizar imóvel"));
			// Granting dispimv on the property screen to group 1 lets the same call through.
			sql("INSERT INTO TDDPER (IDACESSO, SIGLA, CODGRUPO) VALUES ('br.com.meldaria.tim.cad.imoveis', 'dispimv', 1)");
			ok(call("ImovelSP.suspenderTemporariamente", "<params codimv='1'/>"));
		} finally {
			System.clearProperty("timimob.user");
		}
		assertEquals("ST", rows("SELECT IMVESTAGIO FROM TIMIMV WHERE IMVCODIGO = 1").get(0).get("IMVESTAGIO"));
	}

	@Test
	public void gridFiltersByTheGivenParameters() throws Exception {
		// City 10 and type 2 match two properties.
		Element entidades = ok(call("ImovelSP.getGridData", "<entity name='TimImovel'><literalCriteria><expression><prompt-parameters>"
				+ "<parameter id='CIDADE' metadata='entity:Cidade'>10</parameter><parameter id='TIPO' metadata='entity:TimImovelTipo'>2</parameter>"
				+ "</prompt-parameters></expression></literalCriteria></entity>")).getChild("entidades");

		assertEquals(2, entidades.getChildren().size());
		assertEquals("R Desconhecida, 10 - Jardim Paulista - São Paulo/SP", entidades.getChild("entidade").getChildText("ENDERECO"));
		// A parameter marked required but given no value is refused by its id.
		assertTrue(error(call("ImovelSP.getGridData", "<entity name='TimImovel'><literalCriteria><expression><prompt-parameters>"
				+ "<parameter id='CIDADE' metadata='entity:Cidade' required='true'/></prompt-parameters></expression></literalCriteria></entity>"))
				.contains("Parametro requerido 'CIDADE'"));

		// the row limit keeps the most recently changed
		sql("UPDATE TIMIMV SET IMVDATAALTERACAO = CASE IMVCODIGO WHEN 3 THEN SYSDATE ELSE SYSDATE - 1 END");
		// TOTALREG 1, with property 3 changed now and the others a day earlier, leaves only
		// property 3.
		entidades = ok(call("ImovelSP.getGridData", "<entity name='TimImovel'><literalCriteria><expression><prompt-parameters>"
				+ "<parameter id='TOTALREG' metadata='integer'>1</parameter></prompt-parameters></expression></literalCriteria></entity>")).getChild("entidades");
		assertEquals("3", entidades.getChild("entidade").getChildText("IMVCODIGO"));
	}

	@Test
	public void presentationListsThePropertiesForSaleAroundTheirCentreAndLogsTheSearch() throws Exception {
		// Geocodes first, so the properties have coordinates for the presentation to centre on.
		job("TimGeocodeJob");
		Element entidades = ok(call("ImovelSP.getListApresentacao", "<prompt-parameters><parameter id='CIDADE' metadata='entity:Cidade'>10</parameter>"
				+ "<parameter id='PARAVENDA' metadata='boolean'>true</parameter></prompt-parameters>")).getChild("entidades");

		List<?> imoveis = entidades.getChildren("entidade");
		assertEquals(2, imoveis.size()); // 1 and 3; 2 is for rent, 4 has no contract
		assertEquals("450000", ((Element) imoveis.get(0)).getChildText("ADMDFPRECODEVENDA"));
		assertEquals("/timimob/ApresentacaoImoveis/imagens/sem-thumbnail.jpg", ((Element) imoveis.get(1)).getChildText("THUMBPRINC"));
		// The median of two latitudes is their mean: (-23.5587421 + -23.5614) / 2 = -23.56007105,
		// from property 1's gazetteer value and property 3's company value.
		assertEquals("-23.5600710500", entidades.getAttributeValue("LAT")); // the median of the two
		// The search is logged in TIMLPP with its result count.
		Map<String, Object> busca = rows("SELECT LPPRESULTADOS, LPPUSUARIO FROM TIMLPP").get(0);
		assertEquals("2", busca.get("LPPRESULTADOS").toString());
	}

	@Test
	public void extraInformationOfAProperty() throws Exception {
		// Each extra field carries its value and a DESCRICAO attribute.
		Element campos = ok(call("ImovelSP.getMaisFields", "<params imvcodigo='1'/>")).getChild("imv");
		assertEquals("1998", campos.getChildText("IMVIFEANO"));
		assertEquals("Área construída (m²)", campos.getChild("IMVIFEAREACONSTRUIDA").getAttributeValue("DESCRICAO"));

		// This operation takes imvCodigo in camel case, unlike the others, which take imvcodigo.
		Element infos = ok(call("ImovelSP.getMaisInfos", "<params imvCodigo='1'/>"));
		assertEquals(2, infos.getChildren("prop").size());
		assertEquals("Carlos Corretor", infos.getChild("capVen").getAttributeValue("descr"));
		Element estagio = infos.getChild("infosRetroAd").getChild("field");
		assertEquals("Estágio", estagio.getChildText("label"));
		assertEquals("Disponível", estagio.getChildText("value"));

		sql("INSERT INTO TIMCHV (CODCHV, IMVCODIGO, STATCOD, IMBCODIGO) VALUES (1, 1, 1, 1)");
		// Key 1 with status 1 at place 1 comes back as one comma-joined line.
		assertEquals("Chave: 1, Disponível, Na imobiliária", ok(call("ImovelSP.getChavesInfo", "<params imvcodigo='1'/>")).getChild("chaves").getChildText("chave"));

		// The description is built from the type, built area, neighbourhood and city.
		ok(call("ImovelSP.gerarDescricao", "<params imvCodigo='1'/>"));
		assertEquals("Apartamento, 80 m², Consolação, São Paulo", rows("SELECT IMVDESCRICAO FROM TIMIMV WHERE IMVCODIGO = 1").get(0).get("IMVDESCRICAO"));
	}
}
