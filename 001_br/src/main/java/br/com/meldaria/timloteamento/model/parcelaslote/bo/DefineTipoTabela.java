/*
 * Picks PRICE when the contract's LTVTABELAPRICE is "S" or the optional renegotiation record's
 * LVRALTERATABELA is "S", and GRADIENTE otherwise. Both flags are read once, in the constructor.
 * The single-argument constructor passes null, which leaves alteraPraPrice false.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.bo;

import br.com.meldaria.jape.vo.DynamicVO;

public class DefineTipoTabela implements IDefineTipoTabela {
	
	private boolean ehPrice;
	private boolean alteraPraPrice;
	
	public DefineTipoTabela(DynamicVO contratoVO, DynamicVO renegVO) throws Exception {
		this.ehPrice = "S".equals(contratoVO.asString("LTVTABELAPRICE"));
		
		if(renegVO != null)
			this.alteraPraPrice = "S".equals(renegVO.asString("LVRALTERATABELA"));
	}
	
	public DefineTipoTabela(DynamicVO contratoVO) throws Exception {
		this(contratoVO, null);
	}
	
	@Override
	public TipoTabela getTipoTabela() {
		
		if(ehPrice || alteraPraPrice)
			return TipoTabela.PRICE;
		
		return TipoTabela.GRADIENTE;
	}

}
