/*
 * Keeps an installment in step with its detail rows: after a detail row is inserted, after an
 * update that touches its value, payer, payee or history, and after a delete, it asks
 * DetalhaLoteamBO to recalculate the installment named in LDTPARCELA. Every handler first returns
 * early when the session property DESABILITAR_LISTENER is true, so callers doing bulk work can
 * switch the recalculation off.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timloteamento.model.bo.DetalhaLoteamBO;

import java.math.BigDecimal;

public class TimDetalhamentoLoteamentoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 3890547210291992284L;
	
	/**
	 * Session property key; when it is true in the JapeSession, all three handlers skip
	 * recalculation.
	 */
	public static final String DESABILITAR_LISTENER = "br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners";

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean(DESABILITAR_LISTENER, false)) {
			return;
		}

		DynamicVO detaVO = (DynamicVO) event.getVo();
		
		DetalhaLoteamBO.recalcularParcela(detaVO.asBigDecimal("LDTPARCELA"), null);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean(DESABILITAR_LISTENER, false)) {
			return;
		}
		
		DynamicVO detaVO = (DynamicVO) event.getVo();

		ModifingFields modFields = event.getModifingFields();
		// Updates that change only other fields do not trigger a recalculation.
		if (modFields.isModifingAny("LDTVALOR,LDTRECEBEDE,LDTREPASSAPARA,LDTHISTORICO")) {
			DetalhaLoteamBO.recalcularParcela(detaVO.asBigDecimal("LDTPARCELA"), null);
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean(DESABILITAR_LISTENER, false)) {
			return;
		}

		// exclusões feitas durante o estorno de um movimento financeiro não recalculam a parcela
		if (JapeSession.getPropertyAsBoolean("mov.financeiro.estornando", Boolean.FALSE)) {
			return;
		}
		
		// The installment key is read through getEntityProperty rather than from a VO, unlike the
		// insert and update handlers.
		DetalhaLoteamBO.recalcularParcela((BigDecimal) event.getEntityProperty("LDTPARCELA"), null);
	}
}
