/*
 * Fills audit fields on MFD records and validates them before they are saved. An insert records
 * the logged-in user and the current timestamp as both creator and last editor, and clears
 * MFDNUNOTA. An update refreshes only the editor and the change timestamp. Both paths then run
 * MFDBO's mandatory-field check; an update also calls permiteAlterar with the changed fields and
 * marks the modified fields for reevaluation.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.timloteamento.model.mfd.MFDBO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class TimMFDListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
				
		TimAuthenticationInfo info = new TimAuthenticationInfo();
		vo.setProperty("MFDUSUINCLUIU", info.getCodUsuario());
		vo.setProperty("MFDUSUALTEROU", info.getCodUsuario());
		// One timestamp serves both inclusion and change, so a new row shows identical values in
		// both fields.
		Timestamp dhAgora = TimeUtils.getNow();
		vo.setProperty("MFDDHINCLUSAO", dhAgora);
		vo.setProperty("MFDDHALTER", dhAgora);
		// A new record never keeps an MFDNUNOTA supplied by the caller.
		vo.setProperty("MFDNUNOTA", null);
		
		MFDBO mfdBO = new MFDBO(vo);
		mfdBO.validarComposObg();
	}
	

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {		
		DynamicVO vo = (DynamicVO) event.getVo();

		TimAuthenticationInfo info = new TimAuthenticationInfo();
		vo.setProperty("MFDUSUALTEROU", info.getCodUsuario());
		Timestamp dhAgora = TimeUtils.getNow();
		vo.setProperty("MFDDHALTER", dhAgora);
		
		MFDBO mfdBO = new MFDBO(vo);
		mfdBO.validarComposObg();
		mfdBO.permiteAlterar(ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields()));

		// Done last, after the audit fields have been written to the VO and both checks have
		// passed.
		event.getModifingFields().setReavaliate(true);
	}

}
