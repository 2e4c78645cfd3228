/*
 * Adds the key-related fields for one property row to an XML element, using ImovelChavesHelper
 * with the facContext code. Without facContext, only interesse SEM_FAC and chave IN are written.
 * With it, seqFila and the property's keys element are added first, followed by interesse and
 * chave.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.timimob.model.chaves.ImovelChavesHelper;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.jdom.Element;

public class InfosChavesForViewBuilder {

	private BigDecimal facContext;

	private ImovelChavesHelper chavesHelper;

	public InfosChavesForViewBuilder(BigDecimal facContext) throws Exception {
		this.facContext = facContext;
		chavesHelper = new ImovelChavesHelper();
	}

	public void build(Element entidade, Map<String, Object> row)
			throws Exception {
		addInfosChaves(entidade, row);
	}

	private void addInfosChaves(Element parent, Map<String, Object> row)
			throws Exception {
		String interesse = "SEM_FAC";

		String statusChave = "IN";

		if (facContext != null) {

			// The row must hold IMVCODIGO as a BigDecimal, or this cast fails.
			BigDecimal codImv = (BigDecimal) row.get("IMVCODIGO");

			BigDecimal codFac = this.facContext;

			String inter = (this.chavesHelper.isInteressado(codFac, codImv)) ? "S"
					: "N";

			if (inter.equals("S")) {

				interesse = "INTERESSADO";
			} else {

				interesse = "SEM_INTERESSE";
			}

			String disp = this.chavesHelper.verificarStatusChaveDoImovel(
					codFac, codImv);

			// PF maps to DI and ER maps to IN; any other status code is written unchanged.
			if ("PF".equals(disp)) {

				statusChave = "DI";
			} else if ("ER".equals(disp)) {

				statusChave = "IN";
			} else
			{
				statusChave = disp;
			}

			String sequenciaFila = this.chavesHelper.getSequenciaFila(codFac,
					codImv).toString();

			XMLUtils.addCDATAContentElement(parent, "seqFila", sequenciaFila);

			Element chaves = this.chavesHelper.getChavesInfo(codImv);

			parent.addContent(chaves);
		}

		XMLUtils.addCDATAContentElement(parent, "interesse", interesse);
		XMLUtils.addCDATAContentElement(parent, "chave", statusChave);
	}

}
