/*
 * Finds the note's Financeiro rows with RECDESP 0, 1 or -1 and wraps them as WrapperVO. It passes
 * the collection, possibly empty, to a VisitorParcelas that performs the change, using a facade
 * created once per instance.
 */
package br.com.meldaria.timimob.model.utils.nota;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import java.math.BigDecimal;
import java.util.Collection;

public class AlteraParcelasHelper2 {
	
	private BigDecimal nuNota;
	private EntityFacade dwf;
	
	public AlteraParcelasHelper2(BigDecimal nuNota) {
		dwf = EntityFacadeFactoryW.newEntityFacade();
		this.nuNota = nuNota; 
	}
	
	public void alterar(VisitorParcelas visitor) throws Exception {
		FinderWrapper finder = new FinderWrapper("Financeiro", " NUNOTA = ? AND RECDESP IN(0,1,-1) ", this.nuNota);
		
		Collection<WrapperVO> finVOColl = WrapperVO.toList(dwf.findByDynamicFinder(finder));
		
		visitor.visitParcelas(finVOColl);
	}
}
