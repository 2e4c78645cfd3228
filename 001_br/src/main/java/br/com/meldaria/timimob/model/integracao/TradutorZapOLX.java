/*
 * For each row, replaces the Zap type, subtype and category codes with their TIMTPI option labels
 * from MetaUtil, with double quotes removed.
 */
package br.com.meldaria.timimob.model.integracao;

import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;

import java.util.List;
import java.util.Map;

public class TradutorZapOLX extends Tradutor {
	@Override
	public void traduzir(List<Map<String,Object>> rows) throws Exception {
		for(Map<String,Object> row : rows) {
			// Each field has its own try, so a NullPointerException from a missing label leaves
			// only that field unchanged and the next field is still translated.
			try {
				String valorTipo = (String)row.get("TPIZAPTIPOIMOVEL");
				String novoValorTipo = MetaUtil.optionLabel("TIMTPI", "TPIZAPTIPOIMOVEL", valorTipo).replace("\"", "");
				row.put("TPIZAPTIPOIMOVEL", novoValorTipo);
			} catch(NullPointerException e) {}
			try {
				String valorSubtipo = (String)row.get("TPIZAPSUBTIPOIMOVEL");
				String novoValorSubtipo = MetaUtil.optionLabel("TIMTPI", "TPIZAPSUBTIPOIMOVEL", valorSubtipo).replace("\"", "");
				row.put("TPIZAPSUBTIPOIMOVEL", novoValorSubtipo);
			} catch(NullPointerException e) {}
			try {
				// The key TPIZAPCATEGRIAIMOVEL is used as spelled, both for the lookup and for the
				// write-back.
				String valorCategoria = (String)row.get("TPIZAPCATEGRIAIMOVEL");
				String novoValorCategoria = MetaUtil.optionLabel("TIMTPI", "TPIZAPCATEGRIAIMOVEL", valorCategoria).replace("\"", "");
				row.put("TPIZAPCATEGRIAIMOVEL", novoValorCategoria);
			} catch(NullPointerException e) {}

		}
	} 
}
