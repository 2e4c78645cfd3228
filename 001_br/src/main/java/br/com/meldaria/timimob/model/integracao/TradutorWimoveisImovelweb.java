/*
 * For each row, replaces the Wimoveis type and subtype codes with the option labels that MetaUtil
 * returns for table TIMTPI, with double quotes removed.
 */
package br.com.meldaria.timimob.model.integracao;

import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;

import java.util.List;
import java.util.Map;

public class TradutorWimoveisImovelweb extends Tradutor {
	@Override
	public void traduzir(List<Map<String,Object>> rows) throws Exception {
		for(Map<String,Object> row : rows) {
			// If the label lookup yields null, calling replace throws NullPointerException, which
			// is swallowed so the field keeps its old value; the subtype is still attempted.
			try {
				String valorTipo = (String)row.get("TPIWIMOVEISTIPO");
				String novoValorTipo = MetaUtil.optionLabel("TIMTPI", "TPIWIMOVEISTIPO", valorTipo).replace("\"", "");
				row.put("TPIWIMOVEISTIPO", novoValorTipo);
			} catch(NullPointerException e) {}
			try {
				String valorSubtipo = (String)row.get("TPIWIMOVEISSUBTIPO");
				String novoValorSubtipo = MetaUtil.optionLabel("TIMTPI", "TPIWIMOVEISSUBTIPO", valorSubtipo).replace("\"", "");
				row.put("TPIWIMOVEISSUBTIPO", novoValorSubtipo);
			} catch(NullPointerException e) {}

		}
	} 
}
