/*
 * Holds one stack row (property, order, stage), as ImovelEstagioHelper reads it. Items compare by
 * ordem alone, so sorting puts lower orders first. remove deletes the persisted row with the same
 * property and order.
 */
package br.com.meldaria.timimob.model.utils.imoveis;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import java.math.BigDecimal;

public class ItemPilha implements Comparable {

	private BigDecimal imovel;
	private BigDecimal ordem;
	private String estagio;
	
	public ItemPilha(BigDecimal imovel, BigDecimal ordem, String estagio) {
		super();
		this.setImovel(imovel);
		this.setOrdem(ordem);
		this.setEstagio(estagio);
	}
	
	public void setEstagio(String estagio) {
		this.estagio = estagio;
	}
	
	public String getEstagio() {
		return estagio;
	}
	
	public void setOrdem(BigDecimal ordem) {
		this.ordem = ordem;
	}
	
	public BigDecimal getOrdem() {
		return ordem;
		
	}
	
	public void setImovel(BigDecimal imovel) {
		this.imovel = imovel;
	}
	
	public BigDecimal getImovel() {
		return imovel;
	}
	
	/**
	 * The argument is cast to ItemPilha, so any other type throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		ItemPilha i = (ItemPilha) o;
		
		return this.getOrdem().compareTo(i.getOrdem());
	}	
	
	/**
	 * The row is searched again by property and order. If it is gone, next() on the empty result
	 * throws instead of skipping the delete.
	 */
	public void remove() throws Exception {
		FinderWrapper finder = new FinderWrapper("TimPilhaEstagiosImovel", "this.PEIIMOVEL = ? AND this.PEIORDEM = ? ");
		finder.setFinderArguments(new Object[] { imovel, ordem });
		
		((WrapperVO) EntityFacadeW.newDWF().findByDynamicFinder(finder).iterator().next()).remove();
	}
	
	
}
