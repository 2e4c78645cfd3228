/*
 * Copies fire-insurance data into the contract's latest negotiation when the insurance being saved
 * is the most recent one. Inserts and updates both go through atualizarNegociacao, which runs up
 * to three finder queries by SGICONTRATOLOC and stops at the first one that does not allow the
 * copy.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import java.util.Collection;

public class TimLocacaoSeguroIncendioListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		atualizarNegociacao(vo);
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		atualizarNegociacao(vo);
		
	}

	private void atualizarNegociacao(DynamicVO vo) throws Exception {
		
		// Só atualiza a última negociação se já existir seguro para o contrato e nenhum com início posterior
		FinderWrapper finderExisteSeguro = new FinderWrapper("TimLocacaoSeguroIncendio", "this.SGICONTRATOLOC = ? ");
		finderExisteSeguro.setFinderArguments(new Object[] { vo.asBigDecimal("SGICONTRATOLOC") });

		// On insert, the record being saved is not stored yet, so the first insurance of a
		// contract finds nothing and leaves the negotiation unchanged; on update, the record
		// itself counts.
		if (!EntityFacadeW.newDWF().findByDynamicFinder(finderExisteSeguro).isEmpty()) {
			// The comparison is strict, so another insurance starting on the same date does not
			// block the copy.
			FinderWrapper finderSeguros = new FinderWrapper("TimLocacaoSeguroIncendio", "this.SGICONTRATOLOC = ? AND this.SGIDTINICIO > ? ");
			finderSeguros.setFinderArguments(new Object[] { vo.asBigDecimal("SGICONTRATOLOC"), vo.asTimestamp("SGIDTINICIO") });

			if (EntityFacadeW.newDWF().findByDynamicFinder(finderSeguros).isEmpty()) {
				FinderWrapper finderNegoc = new FinderWrapper("TimUltimaNegociacao", "this.LCRCONTRATO = ? ");
				finderNegoc.setFinderArguments(new Object[] { vo.asBigDecimal("SGICONTRATOLOC") });
				
				Collection<WrapperVO> negocColl = EntityFacadeW.newDWF().findByDynamicFinder(finderNegoc);
				
				if (!negocColl.isEmpty()) {
					// Only the first negotiation row the finder returns is changed: SGIAPOLICE,
					// SGIVLRSEGURO, SGIDTINICIO, SGIDTFIM and SGIFEITOADM are copied to their LCR
					// fields and saved with persist.
					WrapperVO negocVO = negocColl.iterator().next();
					negocVO.setProperty("LCRAPOLICE", vo.asString("SGIAPOLICE"));
					negocVO.setProperty("LCRVALORSEGURO", vo.asBigDecimal("SGIVLRSEGURO"));
					negocVO.setProperty("LCRINICIOSEGURO", vo.asTimestamp("SGIDTINICIO"));
					negocVO.setProperty("LCRTERMINOSEGURO", vo.asTimestamp("SGIDTFIM"));
					negocVO.setProperty("LCRSEGADM", vo.asString("SGIFEITOADM"));
					
					negocVO.persist();
				}
			}
		}
	}

}
