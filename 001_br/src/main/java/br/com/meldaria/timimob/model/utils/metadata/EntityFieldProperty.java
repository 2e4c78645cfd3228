/*
 * Holds one named property of an entity field as a pair of strings: name and value.
 */
package br.com.meldaria.timimob.model.utils.metadata;

public class EntityFieldProperty {
	
	private String nome;

	private String valor;
	
	public EntityFieldProperty(String nome, String valor) {
		this.nome = nome;
		this.valor = valor;
	}

	public String getNome() {
		return nome;
	}

	public String getValor() {
		return valor;
	}
}
