package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.util.FinderWrapper;

import java.util.ArrayList;
import java.util.Collection;

public class CriteriaBuilder {

	private String entity;
	private StringBuilder where;
	private Collection<Object> args;

	public CriteriaBuilder(String entityName) {
		entity = entityName;
		where = new StringBuilder();
		args = new ArrayList<Object>();

	}

	/**
	 * Adiciona um trecho ao criterio
	 * 
	 * @param clause
	 */
	public void add(String clause) {
		// The null resolves to the Object[] overload, so no argument is appended.
		add(clause, null);
	}

	/**
	 * Adiciona um trecho ao criterio com parametro
	 * 
	 * @param clause
	 * @param param
	 */
	public void add(String clause, Object param) {
		// A null param still contributes one null argument.
		add(clause, new Object[] { param });
	}

	/**
	 * Adiciona um trecho ao criterio com parametros
	 * 
	 * @param clause
	 * @param params
	 */
	public void add(String clause, Object[] params) {

		// Clauses are joined with AND, e.g. add("A = ?", 1) then add("B = ?", 2) gives " A = ? AND
		// B = ?" with args [1, 2].
		if (where.length() == 0) {
			where.append(" ");
		} else {
			where.append(" AND ");
		}
		where.append(clause);

		if (params != null) {
			for (Object param : params) {
				args.add(param);
			}
		}
	}

	/**
	 * Gera um finder com o criterio montado
	 * 
	 * @return FinderWrapper
	 */
	public FinderWrapper build() {
		FinderWrapper finder = new FinderWrapper(entity, where.toString(), args.toArray());
		return finder;
	}

}
