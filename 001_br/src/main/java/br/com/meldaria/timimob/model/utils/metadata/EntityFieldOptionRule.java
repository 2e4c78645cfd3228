/*
 * Links one origin option to the destination options it allows. EntityField creates each rule with
 * a one-element list and appends to the list returned by getOpcoesDestino, so that list is shared
 * by reference and can be changed.
 */
package br.com.meldaria.timimob.model.utils.metadata;

import java.util.List;

public class EntityFieldOptionRule {

	private String opcaoOrig;
	private List<String> opcoesDestino;
	
	public EntityFieldOptionRule(String opcaoOrig, List<String> opcoesDestino) {
		this.opcaoOrig = opcaoOrig;
		this.opcoesDestino = opcoesDestino;
	}
	
	public String getOpcaoOrig() {
		return opcaoOrig;
	}

	public void setOpcaoOrig(String opcaoOrig) {
		this.opcaoOrig = opcaoOrig;
	}

	/**
	 * Returns the list held by the rule itself, so adding to it changes this rule.
	 */
	public List<String> getOpcoesDestino() {
		return opcoesDestino;
	}

	public void setOpcoesDestino(List<String> opcoesDestino) {
		this.opcoesDestino = opcoesDestino;
	}
	 

}
