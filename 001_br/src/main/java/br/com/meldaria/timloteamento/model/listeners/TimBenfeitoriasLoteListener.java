/*
 * Stamps each new row with the current time in LBFDTBENFT and the current user's code in
 * LBFUSUARIO, replacing any supplied values; this listener does not touch them on update.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;

import com.meldaria.util.TimeUtils;

public class TimBenfeitoriasLoteListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		TimAuthenticationInfo authHelper = new TimAuthenticationInfo();

		vo.setProperty("LBFDTBENFT", TimeUtils.getNow());
		vo.setProperty("LBFUSUARIO", authHelper.getCodUsuario());

	}
}
