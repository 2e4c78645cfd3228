package br.com.meldaria.timimob.model.integracao;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Coleta informações sobre as fotos do imóvel.
 */
public class ColetorFotos extends Coletor {
	
	/**
	 * Coleta informações sobre as fotos do imóvel.
	 * @param rows lista de linhas a serem preenchidas.
	 * @param campoImovel nome do campo que identifica o imóvel.
	 * @throws Exception
	 */
    @Override
	public void coletar(List<Map<String, Object>> rows, String campoImovel) throws Exception {
		for (Map<String, Object> row : rows) {
			// Every row always gets a FOTOS list. It stays empty when campoImovel is null, so
			// later steps can read the key without checking for it.
			List<Map<String, Object>> lista = new ArrayList<>();
			if (campoImovel != null) {
				// The identifying field must hold a BigDecimal, or this cast throws.
				BigDecimal imvcodigo = (BigDecimal) row.get(campoImovel);
				for (File foto : ImovelHelper.getFotos(imvcodigo)) {
					Map<String, Object> mf = new HashMap<>();
					mf.put("NAME", foto.getName());
					mf.put("URL", ImovelHelper.buildLinkFoto(imvcodigo, foto.getName()));
					lista.add(mf);
				}
			}
			row.put("FOTOS", lista);
		}
	}

}
