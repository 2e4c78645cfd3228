package br.com.meldaria.timimob.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.timimob.model.imoveis.Imoveis;

import host.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

/** The rules of the property records, their types, keys and key places, and of the links of scanned documents. */
public class ImovelListenersTest extends Imoveis {

	@Test
	public void aNewPropertyGetsItsFolderInTheRepositoryOwnedByItsAuthor() throws Exception {
		// The new property's author, cleared in finally so later tests do not inherit it.
		System.setProperty("timimob.user", "5");
		try {
			// An empty result is the success case throughout. The latitude comes back at 10
			// decimals, and NUPEV is not stored.
			assertEquals("", crud("save", "TimImovel", "<IMVDESCRICAO>Sobrado</IMVDESCRICAO><IMVESTAGIO>DI</IMVESTAGIO><IMVIFEANO>2005</IMVIFEANO>"
					+ "<IMVLATITUDEGPS>-23.56541781234567891</IMVLATITUDEGPS><NUPEV>9</NUPEV>"));
		} finally {
			System.clearProperty("timimob.user");
		}
		Map<String, Object> imovel = rows("SELECT IMVCODIGO, IMVLATITUDEGPS, NUPEV FROM TIMIMV WHERE IMVDESCRICAO = 'Sobrado'").get(0);
		assertEquals(new BigDecimal("-23.5654178123"), imovel.get("IMVLATITUDEGPS"));
		assertNull(imovel.get("NUPEV"));
		// Code 6 gets a 7-digit folder, 0000006, with ACESSO 7 for user 5.
		assertTrue(new File(repositorio, "Imoveis/0000006").isDirectory());
		assertEquals("7", rows("SELECT ACESSO FROM TSIFSN WHERE PATH = '/Imoveis/0000006/' AND CODUSU = 5").get(0).get("ACESSO").toString());

		// The year must be between 1500 and 9999.
		assertEquals("O ano não pode ser menor que 1500.", crud("save", "TimImovel", "<IMVDESCRICAO>Antiga</IMVDESCRICAO><IMVIFEANO>1400</IMVIFEANO>"));
		assertEquals("O ano de construção não pode ser maior que 9999.", crud("save", "TimImovel", "<IMVCODIGO>1</IMVCODIGO><IMVIFEANO>10000</IMVIFEANO>"));
	}

	@Test
	public void aNewAddressDropsTheCoordinates() throws Exception {
		// Both have coordinates, but only 1 changes its address, so only 1 loses them.
		sql("UPDATE TIMIMV SET IMVLATITUDEGPS = -23.55, IMVLONGITUDEGPS = -46.65 WHERE IMVCODIGO IN (1, 3)");

		assertEquals("", crud("save", "TimImovel", "<IMVCODIGO>1</IMVCODIGO><IMVNUMERO>1510</IMVNUMERO>"));
		assertEquals("", crud("save", "TimImovel", "<IMVCODIGO>3</IMVCODIGO><IMVDESCRICAO>Casa reformada</IMVDESCRICAO>"));

		Map<String, Object> imovel = rows("SELECT IMVLATITUDEGPS, IMVDATAALTERACAO, IMVUSUARIO FROM TIMIMV WHERE IMVCODIGO = 1").get(0);
		assertNull(imovel.get("IMVLATITUDEGPS"));
		assertTrue(imovel.get("IMVDATAALTERACAO") != null);
		// compareTo is used, since the stored scale may differ.
		assertEquals(0, new BigDecimal("-23.55").compareTo((BigDecimal) rows("SELECT IMVLATITUDEGPS FROM TIMIMV WHERE IMVCODIGO = 3").get(0).get("IMVLATITUDEGPS")));
	}

	@Test
	public void stageRules() throws Exception {
		// Property 2 is in none of the stages allowing rent. Property 1 is, and renting sets its
		// occupation to 1.
		assertEquals("Para alugar um imóvel ele deve estar em um dos seguintes estágios: Disponível,Com proposta,Desocupado.",
				crud("save", "TimImovel", "<IMVCODIGO>2</IMVCODIGO><IMVESTAGIO>AL</IMVESTAGIO>"));
		assertEquals("", crud("save", "TimImovel", "<IMVCODIGO>1</IMVCODIGO><IMVESTAGIO>AL</IMVESTAGIO>"));
		assertEquals("1", rows("SELECT IMVOCUPACAO FROM TIMIMV WHERE IMVCODIGO = 1").get(0).get("IMVOCUPACAO").toString());

		// A TIMPEI row marks property 2 suspended, which blocks a stage change through this save.
		sql("INSERT INTO TIMPEI (PEIIMOVEL, PEIORDEM, PEIESTAGIO) VALUES (2, 1, 'DI')");
		assertEquals("O imóvel está suspenso temporariamente, o estágio não pode ser modificado desta forma.",
				crud("save", "TimImovel", "<IMVCODIGO>2</IMVCODIGO><IMVESTAGIO>CP</IMVESTAGIO>"));
	}

	@Test
	public void aPropertyWithRecordsOfItsOwnStays() throws Exception {
		// A fixture contract and then a key block removal; once the keys go, property 4 can be
		// removed.
		assertEquals("Não é possível excluir! Imóvel relacionado ao contrato de administração 100.", crud("remove", "TimImovel", "<IMVCODIGO>1</IMVCODIGO>"));
		sql("INSERT INTO TIMCHV (CODCHV, IMVCODIGO, STATCOD, IMBCODIGO) VALUES (7, 4, 1, 1)");
		assertEquals("Não é possível excluir! Imóvel relacionado à chave 7.", crud("remove", "TimImovel", "<IMVCODIGO>4</IMVCODIGO>"));
		sql("DELETE FROM TIMCHV");
		assertEquals("", crud("remove", "TimImovel", "<IMVCODIGO>4</IMVCODIGO>"));
		assertEquals(0, rows("SELECT 1 FROM TIMIMV WHERE IMVCODIGO = 4").size());
	}

	@Test
	public void portalTypesGoTogether() throws Exception {
		// All portal fields filled with a matching type, subtype and category pass.
		assertEquals("", crud("save", "TimImovelTipo", "<TPIDESCRICAO>Cobertura</TPIDESCRICAO><TPIZAPTIPOIMOVEL>COB</TPIZAPTIPOIMOVEL>"
				+ "<TPIZAPSUBTIPOIMOVEL>COB</TPIZAPSUBTIPOIMOVEL><TPIZAPCATEGRIAIMOVEL>PAD</TPIZAPCATEGRIAIMOVEL>"
				+ "<TPIWIMOVEISTIPO>APE</TPIWIMOVEISTIPO><TPIWIMOVEISSUBTIPO>COB</TPIWIMOVEISSUBTIPO>"));
		assertEquals("ZAPImóveis / OLX: o tipo \"Apartamento\" só aceita os seguintes subtipos: \"Loft\", \"Apartamento Padrão\", "
				+ "\"Apartamento Residencial\", \"Apartamento Comercial\".", crud("save", "TimImovelTipo", "<TPICODIGO>1</TPICODIGO><TPIZAPSUBTIPOIMOVEL>CCD</TPIZAPSUBTIPOIMOVEL>"));
		assertEquals("ZAPImóveis / OLX: o subtipo \"Casa de Condomínio\" só aceita as seguintes categorias: \"Sobrado Duplex\", \"Sobrado Triplex\", "
				+ "\"Térrea\", \"Padrão\".", crud("save", "TimImovelTipo", "<TPICODIGO>2</TPICODIGO><TPIZAPCATEGRIAIMOVEL>COB</TPIZAPCATEGRIAIMOVEL>"));
		assertEquals("Wimoveis / Imovelweb: o tipo \"Rural\" só aceita os seguintes subtipos: \"Chácara\", \"Fazenda\", \"Haras\".",
				crud("save", "TimImovelTipo", "<TPICODIGO>1</TPICODIGO><TPIWIMOVEISTIPO>RUR</TPIWIMOVEISTIPO>"));
		// The Wimoveis fields are all or nothing.
		assertEquals("Quando algum campo de \"Wimoveis / Imovelweb\" está preenchido, todos os demais também devem ser preenchidos.",
				crud("save", "TimImovelTipo", "<TPIDESCRICAO>Sítio</TPIDESCRICAO><TPIWIMOVEISTIPO>RUR</TPIWIMOVEISTIPO>"));
	}

	@Test
	public void keysAreAtTheAgencyOrWithABrokerAndTheirPlacesKeepTheirUse() throws Exception {
		// A key sits at the agency or with a broker, never both, and place 2 requires a broker.
		assertEquals("", crud("save", "TimImovelChaves", "<IMVCODIGO>1</IMVCODIGO><STATCOD>1</STATCOD><IMBCODIGO>1</IMBCODIGO>"));
		assertEquals("Informe apenas uma localização para a chave (Imobiliária ou Corretor)",
				crud("save", "TimImovelChaves", "<IMVCODIGO>1</IMVCODIGO><STATCOD>1</STATCOD><IMBCODIGO>1</IMBCODIGO><CORCODIGO>60</CORCODIGO>"));
		assertEquals("De acordo com o local da chave é necessário informar o corretor",
				crud("save", "TimImovelChaves", "<CODCHV>1</CODCHV><STATCOD>2</STATCOD>"));
		// A waiting queue on property 1 forces place 3 for a new key.
		sql("INSERT INTO TIMFILCHV (FILIMOVEL, FILFAC, FILSEQ, FILDHENT) VALUES (1, 10, 1, SYSDATE)");
		assertEquals("Há uma fila de espera para este imóvel, insira a chave com o local nº 3",
				crud("save", "TimImovelChaves", "<IMVCODIGO>1</IMVCODIGO><STATCOD>1</STATCOD><IMBCODIGO>1</IMBCODIGO>"));
		assertEquals("", crud("remove", "TimImovelChaves", "<CODCHV>1</CODCHV>"));
		assertEquals(0, rows("SELECT 1 FROM TIMFILCHV").size()); // no key left: the queue goes

		// Place 2 (visits) must stay unavailable and place 1 (agency) available; place 4 has no
		// such rule.
		assertEquals("Este local não pode ser marcado como disponível, pois ele é usado quando uma chave está em visita.",
				crud("save", "TimStatusChv", "<STATCOD>2</STATCOD><STATDISP>S</STATDISP>"));
		assertEquals("Este local não pode ser marcado como indisponível, pois ele é usado quando uma chave está na imobiliária.",
				crud("save", "TimStatusChv", "<STATCOD>1</STATCOD><STATDISP>N</STATDISP>"));
		assertEquals("", crud("save", "TimStatusChv", "<STATCOD>4</STATCOD><STATDISP>N</STATDISP>"));
	}

	@Test
	public void aProcessedDocumentLinkStaysAsItIs() throws Exception {
		assertEquals("", crud("save", "TimVinculoDocumento", "<VDOPRODUTO>IM</VDOPRODUTO><VDOPASTA>1</VDOPASTA><VDOIMOVEL>1</VDOIMOVEL>"));
		Map<String, Object> vinculo = rows("SELECT VDOCODIGO, VDODHINC, VDOUSUINC FROM TIMVDO").get(0);
		assertTrue(vinculo.get("VDODHINC") != null);
		// Marked processed in the database. After that the link can be neither changed nor
		// removed.
		sql("UPDATE TIMVDO SET VDOPROCESSADO = 'S'");

		assertEquals("Não é permitido alterar o vínculo de documentos após seu processamento",
				crud("save", "TimVinculoDocumento", "<VDOCODIGO>1</VDOCODIGO><VDODESCRICAO>Outra</VDODESCRICAO>"));
		assertEquals("Não é permitido remover o vínculo de documentos após seu processamento", crud("remove", "TimVinculoDocumento", "<VDOCODIGO>1</VDOCODIGO>"));
	}

	@Test
	public void thePropertyScreenHasNoPersonalizedFilter() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Main.form("TimImovel", new PrintStream(out, true, "UTF-8")));
		// Matches the exact serialised form, attribute order and self-closing tag included.
		assertTrue(out.toString("UTF-8").contains("<button name=\"PersonalizedFilter\" use=\"N\" />"));
	}
}
