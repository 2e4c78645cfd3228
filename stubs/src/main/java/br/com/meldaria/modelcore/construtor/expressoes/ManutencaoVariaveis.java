// Stand-in for the ERP host's formula variables (not the real product): a named set of variables that formulas
// keep between evaluations through the functions SETVAR(name, value), GETVAR(name) and INCVAR(name)
// (registered with AvaliadorFormula.registryInstanceFunctions).
package br.com.meldaria.modelcore.construtor.expressoes;

import java.util.HashMap;
import java.util.Map;

public class ManutencaoVariaveis {
	/** The set's name (e.g. VARS_EDI). */
	private final String nome;
	private final Map<String, Object> variaveis = new HashMap<String, Object>();

	public ManutencaoVariaveis(String nome) {
		this.nome = nome;
	}

	/** Sets the variable and gives its value back. */
	public Object setVar(String variavel, Object valor) {
		variaveis.put(variavel, valor);
		return valor;
	}

	/** The variable's value, null when never set. */
	public Object getVar(String variavel) {
		return variaveis.get(variavel);
	}

	/** Adds one to the numeric variable (unset counts as 0) and gives the new value. */
	public double incVar(String variavel) {
		Object valor = variaveis.get(variavel);
		double novo = (valor instanceof Number ? ((Number) valor).doubleValue() : 0) + 1;
		variaveis.put(variavel, novo);
		return novo;
	}
}
