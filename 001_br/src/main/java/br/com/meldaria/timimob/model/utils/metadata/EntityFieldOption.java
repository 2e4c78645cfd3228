/*
 * Holds one selectable option of a field, pairing the stored value with its display label.
 */
package br.com.meldaria.timimob.model.utils.metadata;

public class EntityFieldOption {
	
	private String valor;

	private String opcao;
	
	public EntityFieldOption(String valor, String opcao) {
		this.valor = valor;
		this.opcao = opcao;
	}

	public String getValor() {
		return valor;
	}

	public String getOpcao() {
		return opcao;
	}
}
