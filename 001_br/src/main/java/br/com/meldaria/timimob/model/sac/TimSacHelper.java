/*
 * Reports whether a SAC code has an attendance follow-up still open, using its own Jape session
 * for each check.
 */
package br.com.meldaria.timimob.model.sac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import java.math.BigDecimal;
import java.util.Collection;

public class TimSacHelper {

	/**
	 * These fields are reassigned on every check, so an instance should not run two checks at the
	 * same time.
	 */
	private EntityFacade dwfFacade;
	private JapeSession.SessionHandle hnd;

	public boolean temAtendimentoAberto(BigDecimal codSac)  throws Exception {
		if (codSac != null) {
			return temAtendAberto(codSac);
		}
		return false;
	}
	/**
	 * The result is true when at least one follow-up is found; on an exception nothing is returned
	 * and the exception propagates.
	 */
	private boolean temAtendAberto(BigDecimal codSac) throws Exception {
		boolean temAberto = true;

		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactoryW.newEntityFacade();

			// An attendance is open while its follow-up has no end time
			Collection<DynamicVO> top = dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TimAtendClienteAcompanhamento",
							"this.SCASAC = ? AND this.SCAHORAFIM IS NULL", new Object[] {codSac}));
			if (top.isEmpty()) {
				temAberto = false;
			}
		} finally {
			JapeSession.close(hnd);
		}
		return temAberto;
	}
}
