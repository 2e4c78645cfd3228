/*
 * Tests importarAnuncios of TimClassificadoSP on classified 1, over the properties of the Imoveis
 * base class. The setup inserts the classified and three sale ads and registers two H2 Java
 * aliases. It points the TSIPAR parameters TIMFUNDESCRANUN and TIMFUNVLRANUN at those aliases, so
 * the call takes each ad's description and value from them. importar runs the import for one use
 * and returns its message.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.timimob.model.imoveis.Imoveis;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The ads of a classified: the next ad of each property for sale (or for rent), with the text and price its functions give. */
public class TimClassificadoSPBeanTest extends Imoveis {

	/** Classified 1 of vehicle 7, ads for sale of properties 1 and 3, and the database functions the parameters name. */
	@Before
	public void classificado() throws Exception {
		// Property 1 gets ads 1 and 3 and property 3 gets ad 2, so a second import can take
		// property 1's next ad. ANUNCIO_TEXTO returns the property description followed by the ad
		// number; ANUNCIO_VALOR returns the length of its text argument.
		sql("INSERT INTO TIMCLF (CLFCODIGO, CLFVEICULO) VALUES (1, 7)",
				"INSERT INTO TIMANU (ANUCODIGO, ANUIMOVEL, ANUVEICULO, ANUTIPO) VALUES (1, 1, 7, 'V')",
				"INSERT INTO TIMANU (ANUCODIGO, ANUIMOVEL, ANUVEICULO, ANUTIPO) VALUES (2, 3, 7, 'V')",
				"INSERT INTO TIMANU (ANUCODIGO, ANUIMOVEL, ANUVEICULO, ANUTIPO) VALUES (3, 1, 7, 'V')",
				"CREATE ALIAS ANUNCIO_TEXTO AS $$ String texto(java.sql.Connection c, java.math.BigDecimal clf, java.math.BigDecimal imv, "
						+ "java.math.BigDecimal anu) throws Exception { java.sql.ResultSet r = c.createStatement().executeQuery("
						+ "\"SELECT IMVDESCRICAO FROM TIMIMV WHERE IMVCODIGO = \" + imv); r.next(); return r.getString(1) + \" (anúncio \" + anu + \")\"; } $$",
				"CREATE ALIAS ANUNCIO_VALOR AS $$ java.math.BigDecimal valor(String texto) { return new java.math.BigDecimal(texto.length()); } $$",
				"MERGE INTO TSIPAR (CHAVE, TIPO, TEXTO) KEY (CHAVE) VALUES ('TIMFUNDESCRANUN', 'T', 'ANUNCIO_TEXTO')",
				"MERGE INTO TSIPAR (CHAVE, TIPO, TEXTO) KEY (CHAVE) VALUES ('TIMFUNVLRANUN', 'T', 'ANUNCIO_VALOR')");
	}

	static String importar(String paraQue) throws Exception {
		return ok(call("TimClassificadoSP.importarAnuncios", "<params clfCodigo='1' clfParaQue='" + paraQue + "'/>")).getChildText("mensagem");
	}

	@Test
	public void importarAnunciosTakesEachPropertysNextAdInTurn() throws Exception {
		assertEquals("Foram importado(s) 2 anúncio(s) com sucesso.\n", importar("V"));

		List<Map<String, Object>> anuncios = rows("SELECT CFIIMOVEL, CFIANUNCIO, CFIESTAGIO, CFIDESCRICAO, CFIVALOR FROM TIMCFI ORDER BY CFIIMOVEL");
		assertEquals("1", anuncios.get(0).get("CFIANUNCIO").toString());
		assertEquals("Apartamento na Augusta (anúncio 1)", anuncios.get(0).get("CFIDESCRICAO"));
		// 34 is the length of "Apartamento na Augusta (anúncio 1)", which ANUNCIO_VALOR turns into
		// the value.
		assertEquals(34, ((java.math.BigDecimal) anuncios.get(0).get("CFIVALOR")).intValue());
		// IMVULTANU keeps the last ad imported for the property, which decides the next one to
		// take.
		assertEquals("1", rows("SELECT IMVULTANU FROM TIMIMV WHERE IMVCODIGO = 1").get(0).get("IMVULTANU").toString());

		// next time: property 1's next ad; property 3's only ad is there already
		assertEquals("Foram importado(s) 1 anúncio(s) com sucesso.\nSendo que 1 já havia(m) sido importado(s) ", importar("V"));
		// Property 1's highest imported ad is now 3, the one after 1.
		assertEquals("3", rows("SELECT MAX(CFIANUNCIO) A FROM TIMCFI WHERE CFIIMOVEL = 1").get(0).get("A").toString());
	}

	@Test
	public void importarAnunciosForRentAndWithoutItsUse() throws Exception {
		// Setting property 2 to stage DI changes which properties the rent import considers; the
		// message reports one ad imported and one property without an ad.
		sql("UPDATE TIMIMV SET IMVESTAGIO = 'DI' WHERE IMVCODIGO = 2");
		assertEquals("Foram importado(s) 1 anúncio(s) com sucesso.\nSendo que 1 imóvel(is) não posuia(m) anúncio ", importar("L"));
		// Without clfParaQue the call is refused with this exact message.
		assertEquals("Defina o campo 'Utilizado para:'", error(call("TimClassificadoSP.importarAnuncios", "<params clfCodigo='1'/>")));
	}
}
