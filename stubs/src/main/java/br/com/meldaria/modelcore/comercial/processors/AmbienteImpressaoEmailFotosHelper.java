// Stand-in for the ERP host's environment of the photo-album e-mail (not the real product): the values an e-mail
// template of an invoice reads: the invoice's fields, the invoice and its partner row.
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AmbienteImpressaoEmailFotosHelper {
	private final Map<String, Object> environment = new LinkedHashMap<String, Object>();

	private AmbienteImpressaoEmailFotosHelper() {
	}

	/** The invoice's fields by name, the invoice itself as "CabecalhoNota" and its partner as "Parceiro". */
	public static AmbienteImpressaoEmailFotosHelper build(DynamicVO cabVO) throws Exception {
		AmbienteImpressaoEmailFotosHelper helper = new AmbienteImpressaoEmailFotosHelper();
		for (Iterator<?> it = cabVO.iterator(); it.hasNext();) {
			VOProperty p = (VOProperty) it.next();
			helper.environment.put(p.getName(), p.getValue());
		}
		helper.environment.put("CabecalhoNota", cabVO);
		helper.environment.put("Parceiro", cabVO.asDymamicVO("Parceiro"));
		return helper;
	}

	public Map<String, Object> getEnvironment() {
		return environment;
	}
}
