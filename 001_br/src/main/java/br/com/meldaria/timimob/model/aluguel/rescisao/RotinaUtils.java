/*
 * Static helpers for rescission routines: one fetches an operation type by code through
 * ComercialUtils and wraps it as a WrapperVO named TipoOperacao, and two read the VALOR column of
 * a TROPAR row by key, as text or as a number.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class RotinaUtils {
	
	/**
	 * The entity name passed to castToWrapper must match the kind of object getTipoOperacao
	 * returns.
	 */
	public static WrapperVO getTop(BigDecimal codTipOper) throws Exception {
		return WrapperVO.castToWrapper(ComercialUtils.getTipoOperacao(codTipOper),"TipoOperacao");
	}
	
	public static String getParametroAsString(String chave) throws Exception {
		try {
			return EntityFacadeW.newDWF().findEntityByPrimaryKey("TROPAR", chave).asString("VALOR");
		}catch(Exception e) {
			// Any exception from the lookup or the read is registered under code TIM_E01635 and
			// rethrown as MGEModelException carrying the original message.
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01635", new MGEModelException("Erro ao processar parâmetro adicional: "+e.getMessage()));
		}
	}
	
	public static BigDecimal getParametroAsBigDecimal(String chave) throws Exception {
		try {
			String valor = EntityFacadeW.newDWF().findEntityByPrimaryKey("TROPAR", chave).asString("VALOR");
			// A VALOR that is not a valid decimal, or is null, makes the constructor throw, and
			// the catch below turns that into the TIM_E01636 error.
			return new BigDecimal(valor);
		}catch(Exception e) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01636", new MGEModelException("Erro ao processar parâmetro adicional: "+e.getMessage()));
		}
	}

	
}
