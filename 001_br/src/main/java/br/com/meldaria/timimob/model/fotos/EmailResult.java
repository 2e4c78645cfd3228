/*
 * Collects partners with no e-mail, keyed by partner code so each appears once; the getter returns
 * the map's values view.
 */
package br.com.meldaria.timimob.model.fotos;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EmailResult {
	Map<BigDecimal,DynamicVO> parceirosSemEmail = new HashMap<BigDecimal,DynamicVO>();
	
	public Collection<DynamicVO> getParceirosSemEmail() {
		return parceirosSemEmail.values();
	}
}
