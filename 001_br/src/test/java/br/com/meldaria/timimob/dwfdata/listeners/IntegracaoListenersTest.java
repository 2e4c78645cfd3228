package br.com.meldaria.timimob.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.timimob.model.imoveis.Imoveis;

import org.junit.Test;

/** The rules of the ads, the classifieds and their ads, and of the output of an integration. */
public class IntegracaoListenersTest extends Imoveis {

	@Test
	public void anAdIsTheNextOfItsVehicleOnlyForItsKind() throws Exception {
		// Ad 1 becomes the next sale of vehicle 7, so any later next-sale ad for vehicle 7 must be
		// refused.
		String proximaVenda = "<ANUIMOVEL>1</ANUIMOVEL><ANUVEICULO>7</ANUVEICULO><ANUTIPO>V</ANUTIPO><ANUPROXIMOVEN>S</ANUPROXIMOVEN>";
		// crud returns an empty string when the save passes, and the listener's message when it is
		// refused.
		assertEquals("", crud("save", "TimAnuncio", proximaVenda));
		// A sale ad ("V") cannot carry the next-rental flag.
		assertEquals("O anúncio (2) do imovel é do tipo venda e não pode definido o próximo locação.",
				crud("save", "TimAnuncio", "<ANUIMOVEL>1</ANUIMOVEL><ANUVEICULO>7</ANUVEICULO><ANUTIPO>V</ANUTIPO><ANUPROXIMOLOC>S</ANUPROXIMOLOC>"));
		String outra = "Somente um anúcio por veículo definido como proximo venda. O anúncio  (1) já está marcado como próximo venda.";
		// The same payload again is refused because ad 1 already holds the flag for vehicle 7.
		assertEquals(outra, crud("save", "TimAnuncio", proximaVenda));
		assertEquals("", crud("save", "TimAnuncio", "<ANUIMOVEL>1</ANUIMOVEL><ANUVEICULO>7</ANUVEICULO><ANUTIPO>V</ANUTIPO>"));
		assertEquals(outra, crud("save", "TimAnuncio", "<ANUCODIGO>2</ANUCODIGO><ANUPROXIMOVEN>S</ANUPROXIMOVEN>"));
		// The rule is per vehicle: ad 2 keeps the flag once it moves to vehicle 8.
		assertEquals("", crud("save", "TimAnuncio", "<ANUCODIGO>2</ANUCODIGO><ANUVEICULO>8</ANUVEICULO><ANUPROXIMOVEN>S</ANUPROXIMOVEN>"));
	}

	@Test
	public void aClassifiedKeepsItsVehicleAndItsAdsTheirPrice() throws Exception {
		assertEquals("", crud("save", "TimClassificado", "<CLFVEICULO>7</CLFVEICULO>"));
		// The vehicle is fixed once the classified exists.
		assertEquals("O campo Veículo de comunicação não pode ser alterado, gere outro classificado com o Veículo de comunicação desejado.",
				crud("save", "TimClassificado", "<CLFCODIGO>1</CLFCODIGO><CLFVEICULO>8</CLFVEICULO>"));

		// The ad's value comes from the function named in the TIMFUNVLRANUN parameter; this one
		// returns the description's length.
		sql("CREATE ALIAS ANUNCIO_VALOR AS $$ java.math.BigDecimal valor(String texto) { return new java.math.BigDecimal(texto.length()); } $$",
				"MERGE INTO TSIPAR (CHAVE, TIPO, TEXTO) KEY (CHAVE) VALUES ('TIMFUNVLRANUN', 'T', 'ANUNCIO_VALOR')");
		assertEquals("", crud("save", "TimClassificadoAnuncio", "<CFICLASSIFICADO>1</CFICLASSIFICADO><CFIIMOVEL>1</CFIIMOVEL><CFIANUNCIO>1</CFIANUNCIO>"
				+ "<CFIDESCRICAO>Apartamento</CFIDESCRICAO>"));
		// "Apartamento" has 11 characters, so the value is 11.
		assertEquals(11, ((java.math.BigDecimal) rows("SELECT CFIVALOR FROM TIMCFI").get(0).get("CFIVALOR")).intValue());
		assertEquals("", crud("save", "TimClassificadoAnuncio", "<CFICLASSIFICADO>1</CFICLASSIFICADO><CFIIMOVEL>1</CFIIMOVEL><CFIANUNCIO>1</CFIANUNCIO>"
				+ "<CFIDESCRICAO>Apartamento de 80 m²</CFIDESCRICAO>"));
		// The same keys update the single row, and "Apartamento de 80 m²" gives 20.
		assertEquals(20, ((java.math.BigDecimal) rows("SELECT CFIVALOR FROM TIMCFI").get(0).get("CFIVALOR")).intValue());
	}

	@Test
	public void anOutputNeedsWhatItsKindUses() throws Exception {
		assertEquals("Campo \"Layout XML\" é obrigatório.", crud("save", "TimGeradorDados", "<OUTPUTTYPE>XML</OUTPUTTYPE><TIPOLINGUA>JA</TIPOLINGUA>"));
		// The layout is escaped because it travels inside the record's XML.
		assertEquals("Campo \"Linguagem\" é obrigatório.", crud("save", "TimGeradorDados", "<OUTPUTTYPE>XML</OUTPUTTYPE><LAYOUTXML>&lt;a/&gt;</LAYOUTXML>"));
		assertEquals("Campo \"Javascript\" é obrigatório.", crud("save", "TimGeradorDados", "<OUTPUTTYPE>JSO</OUTPUTTYPE>"));
		assertEquals("", crud("save", "TimGeradorDados", "<OUTPUTTYPE>JSO</OUTPUTTYPE><JAVASCRIPT>JSON.stringify(rows.size())</JAVASCRIPT>"));
	}
}
