/*
 * Loads a TimCorretor record by key when constructed and returns the record named in its
 * CORGERENTE field, wrapped in a WrapperVO.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import java.math.BigDecimal;

public class CorretorInfo {

	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	private DynamicVO corretorVO;

	public CorretorInfo(BigDecimal corretor) throws Exception {
		// The lookup runs in the constructor, so getSuperior always works from this snapshot.
		corretorVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimCorretor", new Object[] { corretor });
	}

	public WrapperVO getSuperior() throws Exception {
		
		BigDecimal gerente = corretorVO.asBigDecimal("CORGERENTE");
		
		if(gerente != null) {
			// Loads the entity itself, not a VO, which is what WrapperVO is built from here.
			PersistentLocalEntity corretorPLE =  dwf.findEntityByPrimaryKey("TimCorretor", new Object[] { gerente });
			return new WrapperVO(corretorPLE);
		}
		
		// Returns null when CORGERENTE is empty.
		return null;
	}
}
