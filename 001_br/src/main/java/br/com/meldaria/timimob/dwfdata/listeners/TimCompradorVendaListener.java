/*
 * Overrides the insert and update hooks with empty bodies, so rows of this entity pass through
 * them unchanged.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class TimCompradorVendaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

}
