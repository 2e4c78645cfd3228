// Stand-in for the ERP host's entity criteria (not the real product): the fixed filter of an entity's rows.
package br.com.meldaria.jape.metadata;

public class EntityCriteria {
	private final String expression;

	public EntityCriteria(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}
}
