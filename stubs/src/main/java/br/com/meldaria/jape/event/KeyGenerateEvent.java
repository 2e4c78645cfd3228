// Stand-in for the ERP host's key-generation event (not the real product): what a key generator is asked with.
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;

public class KeyGenerateEvent {
	private final EntityDAO dao;
	private final JdbcWrapper jdbc;
	private final Object vo;

	public KeyGenerateEvent(EntityDAO dao, JdbcWrapper jdbc, Object vo) {
		this.dao = dao;
		this.jdbc = jdbc;
		this.vo = vo;
	}

	public EntityDAO getDao() {
		return dao;
	}

	public JdbcWrapper getJdbc() {
		return jdbc;
	}

	public Object getVo() {
		return vo;
	}
}
