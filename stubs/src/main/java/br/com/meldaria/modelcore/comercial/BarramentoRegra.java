// Stand-in for the ERP host's business-rules bus (not the real product): the outcome of a write made by the
// commercial central, holding the state of the row as it was stored.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.PrePersistEntityState;

public class BarramentoRegra {
	private final PrePersistEntityState state;

	public BarramentoRegra(PrePersistEntityState state) {
		this.state = state;
	}

	/** The state after the write: getNewVO() is the row as stored (with its generated key). */
	public PrePersistEntityState getState() {
		return state;
	}
}
