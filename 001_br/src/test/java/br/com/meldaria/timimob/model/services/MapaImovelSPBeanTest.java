package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.model.imoveis.Imoveis;

import java.math.BigDecimal;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** The map of a property: its coordinates, the properties near it and the addresses the map shows. */
public class MapaImovelSPBeanTest extends Imoveis {

	static void coordenadas(int imovel, String lat, String lon) throws Exception {
		ok(call("MapaImovelSP.salvarCoordenadas", "<params imvcodigo='" + imovel + "' lat='" + lat + "' lon='" + lon + "'/>"));
	}

	@Test
	public void salvarCoordenadasKeepsTenDecimalPlaces() throws Exception {
		coordenadas(4, "-23.565417812345678", "-46.670432123456789");

		assertEquals(new BigDecimal("-23.5654178123"), rows("SELECT IMVLATITUDEGPS FROM TIMIMV WHERE IMVCODIGO = 4").get(0).get("IMVLATITUDEGPS"));
		assertTrue(error(call("MapaImovelSP.salvarCoordenadas", "<params imvcodigo='4' lat='-23.5'/>")).contains("'lon'"));
	}

	@Test
	public void nearbyPropertiesWithinTheRadiusNearestFirst() throws Exception {
		coordenadas(1, "-23.5587421", "-46.6593877");
		coordenadas(2, "-23.5647402", "-46.6527896"); // 0.9 km
		coordenadas(3, "-23.5614", "-46.6559"); // 0.5 km
		coordenadas(4, "-23.5654178", "-46.6704321"); // 1.3 km
		coordenadas(5, "-25.4295963", "-49.2712724"); // Curitiba

		List<?> proximos = ok(call("MapaImovelSP.getImoveisProximos", "<params imvcodigo='1'/>")).getChildren("entidade");

		assertEquals(3, proximos.size()); // the radius: 2 km (parameter); not itself nor the one in Curitiba
		assertEquals("3", ((Element) proximos.get(0)).getChildText("IMVCODIGO"));
		assertEquals("0.462", ((Element) proximos.get(0)).getChildText("DISTANCIA"));
		assertEquals("2", ((Element) proximos.get(1)).getChildText("IMVCODIGO"));
		assertEquals("4", ((Element) proximos.get(2)).getChildText("IMVCODIGO"));

		List<?> paraVenda = ok(call("MapaImovelSP.getImoveisProximos", "<params imvcodigo='1' paraVenda='S'/>")).getChildren("entidade");
		assertEquals(1, paraVenda.size());
		assertEquals("SEM_FAC", ((Element) paraVenda.get(0)).getChildText("interesse"));
	}

	@Test
	public void noNearbyPropertiesForOneWithoutCoordinates() throws Exception {
		assertEquals(0, ok(call("MapaImovelSP.getImoveisProximos", "<params imvcodigo='4'/>")).getChildren().size());
	}

	@Test
	public void buscarCoordenadasGeograficasGivesThePropertiesAndTheCompanysAddresses() throws Exception {
		coordenadas(2, "-23.5647402", "-46.6527896");
		Element resposta = ok(call("MapaImovelSP.buscarCoordenadasGeograficas",
				"<param><imoveis><imovel IMVCODIGO='2'/></imoveis><empresas><empresa CODEMP='1'/></empresas></param>"));

		assertEquals("-23.5647402000", resposta.getAttributeValue("LAT"));
		Element result = resposta.getChild("results").getChild("result");
		assertEquals("AV Paulista, 2000 - Bela Vista, São Paulo - SP, 01310-200", result.getChild("imovel").getAttributeValue("ENDERECOFORMATADO_IMB"));
		assertEquals("-23.5614", result.getChild("empresa").getAttributeValue("LATITUDE"));
		assertTrue(error(call("MapaImovelSP.buscarCoordenadasGeograficas", "<param><imoveis><imovel/></imoveis></param>")).contains("IMVCODIGO"));
	}
}
