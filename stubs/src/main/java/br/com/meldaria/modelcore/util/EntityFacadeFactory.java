// Stand-in for the ERP host's entity facade factory (not the real product).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public class EntityFacadeFactory {

	public static EntityFacade getDWFFacade() {
		return new EntityFacade("mge-dwf");
	}
}
