/*
 * Stores a note's payment plan as TimFormaPagamento rows, one per due-date/value entry, and
 * returns a status message.
 */
package br.com.meldaria.timimob.model.utils.nota;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

public class FormaPagamentoHelper {
	
	public String salvaFormaPagamento(final Map<Timestamp, BigDecimal> dadosParcelas, BigDecimal nuNota) throws Exception {
	
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
		StringBuilder msg = new StringBuilder("");
		
		// An empty map creates nothing and only returns the not-provided message. No value or date
		// check is made here.
		if (!dadosParcelas.isEmpty()) {			
			Timestamp dtVcto = null;
			BigDecimal valorDesdob = null;
			EntityVO entityVO = null;
			DynamicVO dynamicVO = null;
		
			for (Map.Entry<Timestamp, BigDecimal> entry : dadosParcelas.entrySet()) {
				valorDesdob = entry.getValue();
				dtVcto = TimeUtils.clearTime(entry.getKey());
				
				// A fresh default instance per entry keeps the rows independent. The date has its
				// time cleared and the value is rounded to two decimals before creation.
				entityVO = dwf.getDefaultValueObjectInstance("TimFormaPagamento");
				dynamicVO = (DynamicVO) entityVO;
				dynamicVO.setProperty("NUNOTA", nuNota);
				dynamicVO.setProperty("DTVENC", dtVcto);
				dynamicVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdob, 2));
				
				dwf.createEntity("TimFormaPagamento", entityVO);
			}
			
			msg.append("Informações da forma de pagamento gravadas com sucesso!");
		} else {
			msg.append("Não foram fornecidas informações da forma de pagamento para serem gravadas!");
		}
		
		return msg.toString();
	}
	
}
