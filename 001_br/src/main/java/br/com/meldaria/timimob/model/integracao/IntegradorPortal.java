/*
 * Base for portal integrators: IntegracaoHelper.processar sets the helper, then calls integrar
 * with the JDBC session and the view's rows.
 */
package br.com.meldaria.timimob.model.integracao;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.util.List;
import java.util.Map;

public abstract class IntegradorPortal {

	private IntegracaoHelper helper;

	public abstract void integrar(JdbcWrapper jdbc,
			List<Map<String, Object>> rows) throws Exception;

	public void setHelper(IntegracaoHelper helper) {
		this.helper = helper;
	}
	public IntegracaoHelper getHelper() {
		return helper;
	}

}
