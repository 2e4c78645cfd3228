package br.com.meldaria.timimob.model.contrato;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import java.math.BigDecimal;
import java.util.Collection;

public class ContratoVendaHelper {

	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

	/**
	 * Método que retorna o contrato encontrado no estágio informado no imóvel informado.
	 * 
	 * @param estagio Estágio
	 * @param imovel Imóvel
	 * @return contrato
	 * @throws Exception 
	 */
	public BigDecimal getContratoPorEstagio(String estagio, BigDecimal imovel) throws Exception{
		// Zero means "not found", both for null arguments and for no matching contract.
		if (estagio == null || imovel == null) {
			return BigDecimal.ZERO;
		}
		
		FinderWrapper finder = new FinderWrapper("TimContratoVenda", " CLAESTAGIO = ? AND CLAIMOVEL = ? ", new Object[]{estagio, imovel});
		Collection<DynamicVO> coll = dwf.findByDynamicFinderAsVO(finder);
		
		if(coll.isEmpty()) {
			return BigDecimal.ZERO;
		}
		
		// With several matches, this returns whichever the finder yields first; no order is
		// requested.
		return coll.iterator().next().asBigDecimal("CLACODIGO");
	}
}
