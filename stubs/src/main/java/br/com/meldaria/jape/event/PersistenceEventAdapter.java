// Stand-in for the ERP host's entity listener base class (not the real product): the hooks the host runs around
// each insert, update and delete of the entity the listener is registered on in the data dictionary.
package br.com.meldaria.jape.event;

import java.io.Serializable;

public class PersistenceEventAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
	}
}
