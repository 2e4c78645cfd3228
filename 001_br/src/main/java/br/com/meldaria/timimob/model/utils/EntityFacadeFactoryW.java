/*
 * Static factory that creates a new facade bound to "mge-dwf", or a new native SQL wrapper over a
 * given JDBC wrapper, on each call.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeDefault;
import br.com.meldaria.timimob.model.utils.jape.NativeSqlDefault;

public class EntityFacadeFactoryW {

	/**
	 * The private constructor stops instantiation.
	 */
	private EntityFacadeFactoryW() {

	}

	public static EntityFacade newEntityFacade() {
		return new EntityFacadeDefault("mge-dwf");
	}

	public static NativeSql newNativeSQL(JdbcWrapper jdbc) {
		return new NativeSqlDefault(jdbc);
	}

}
