/*
 * Builds one XML document with an imovel element for each row of the integration's view. Each
 * element holds the row's code, its description and a foto element with a link for each of its
 * photos. The document is then written through the helper to a new .xml file under
 * INTEGRACAO/TESTE.
 */
package br.com.meldaria.timimob.model.integracao;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Integrador de um cliente (o que TimPortal.IPOCLASSNAME nomeia): grava em INTEGRACAO/TESTE um XML com os imóveis
 * da visão da integração e os links das suas fotos.
 */
public class IntegradorPortalTeste extends IntegradorPortal {

	@Override
	public void integrar(JdbcWrapper jdbc, List<Map<String, Object>> rows) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element imoveis = doc.createElement("imoveis");
		doc.appendChild(imoveis);
		for (Map<String, Object> row : rows) {
			BigDecimal codigo = (BigDecimal) row.get("IMVCODIGO");
			Element imovel = doc.createElement("imovel");
			imovel.setAttribute("codigo", codigo.toString());
			// String.valueOf writes a missing description as the text null.
			imovel.setAttribute("descricao", String.valueOf(row.get("IMVDESCRICAO")));
			for (File foto : getHelper().getFotos(codigo)) {
				Element fotoEl = doc.createElement("foto");
				fotoEl.setTextContent(getHelper().buildLinkFoto(codigo, foto.getName()));
				imovel.appendChild(fotoEl);
			}
			imoveis.appendChild(imovel);
		}
		// Written once after the loop, so an empty list of rows still gives a file with an empty
		// imoveis element.
		getHelper().writeFile(getHelper().createFile("INTEGRACAO/TESTE", ".xml"), getHelper().toXMLString(doc, "UTF-8"));
	}
}
