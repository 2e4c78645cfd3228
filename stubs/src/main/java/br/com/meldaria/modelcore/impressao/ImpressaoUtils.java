// Stand-in for the ERP host's printing utilities (not the real product): the print queue of the logged-in user
// (FilaImpressao, table TSIFIM, one row per user), created the first time it is asked for.
package br.com.meldaria.modelcore.impressao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.math.BigDecimal;
import java.util.Collection;

public class ImpressaoUtils {

	public static DynamicVO getFilaImpressao(EntityFacade dwf) throws Exception {
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		BigDecimal codUsu = auth == null ? BigDecimal.ZERO : auth.getUserID();
		Collection<?> filas = dwf.findByDynamicFinderAsVO(new FinderWrapper("FilaImpressao", "this.CODUSU = ?", new Object[] { codUsu }));
		if (!filas.isEmpty())
			return (DynamicVO) filas.iterator().next();
		DynamicVO filaVO = dwf.getDefaultValueObjectInstance("FilaImpressao");
		filaVO.setProperty("CODUSU", codUsu);
		dwf.createEntity("FilaImpressao", filaVO);
		return dwf.findEntityByPrimaryKeyAsVO("FilaImpressao", codUsu);
	}
}
