/*
 * Keeps at most one tenant per lease marked as responsible for the boleto. Inserts are always
 * checked, while updates are checked only when LCLBOLETO is among the modified fields, so changes
 * to other fields skip the check.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

/**
 * 
 * Classe para escutar as acoes sobre o locatario
 * 
 */
public class TimLocatarioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validaLocatarioBoletoUnico(vo);

	}


	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		ModifingFields modFields = event.getModifingFields();
		
		if (modFields.isModifing("LCLBOLETO")) {
			validaLocatarioBoletoUnico(vo);
		}

		

	}


	private void validaLocatarioBoletoUnico(DynamicVO locatarioVO) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		
		// Only a value of "S" is checked; clearing the flag or leaving it off never conflicts.
		if ("S".equals(locatarioVO.asString("LCLBOLETO"))) {

			// Rows for the same LCLLOCACAO are searched while excluding this tenant's own
			// LCLLOCATARIO, so an update does not clash with the stored copy of the same row.
			FinderWrapper finder = new FinderWrapper("TimLocatario",
					"this.LCLLOCACAO = ? AND this.LCLLOCATARIO <> ? AND this.LCLBOLETO = 'S'", new Object[] { locatarioVO.asBigDecimal("LCLLOCACAO"), locatarioVO.asBigDecimal("LCLLOCATARIO")});
			Collection<DynamicVO> outrosLocatariosBoleto =  dwfFacade.findByDynamicFinderAsVO(finder);
			if (!outrosLocatariosBoleto.isEmpty()) {
				// When several other tenants are flagged, the name in the message comes from the
				// first one returned, read through its Parceiro relation's NOMEPARC.
				DynamicVO outroLocatarioBoletoVO = outrosLocatariosBoleto.iterator().next();
				String nomeOutroLocatario = outroLocatarioBoletoVO.asDymamicVO("Parceiro").asString("NOMEPARC");
				
				throw SKError.registry(TSLevel.ERROR, "TIM_E01600",
						new MGEModelException("Somente um locatário pode ser responsável pelo boleto. O locatário ("+nomeOutroLocatario + ") já está marcado como responsável." ));
			}
		}


	}

}
