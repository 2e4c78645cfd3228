/*
 * Maintains audit fields and the month-based reference date of readjustment rows, then delegates
 * permission checks to ReajusteBO. Insert stamps the creation time, both user fields and stage CA.
 * Update refreshes only the last-altering user. RETDTREAJUSTE is passed through truncMonth when it
 * is set or changed, and the current date is used when it is null. When that date changes on
 * update, the TimReajusteContrato rows linked to this readjustment are deleted.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.ReajusteBO;

import com.meldaria.util.TimeUtils;

public class TimReajusteListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		TimAuthenticationInfo authInf = new TimAuthenticationInfo();
		// Both user columns receive the current user's code on insert, so a new row starts with
		// creator and last editor equal.
		vo.setProperty("RETDTCADASTRO", TimeUtils.getNow());
		vo.setProperty("RETDTUSUINCLIU", authInf.getCodUsuario());
		vo.setProperty("RETDTUSUALTEROU", authInf.getCodUsuario());
		vo.setProperty("RETESTAGIO", "CA");

		// A supplied date is truncated to its month; otherwise the current date is truncated, so
		// the column is never left null.
		if (vo.getProperty("RETDTREAJUSTE") != null) {
			vo.setProperty("RETDTREAJUSTE", TimTimeUtils.truncMonth(vo.asTimestamp("RETDTREAJUSTE")));
		} else {
			vo.setProperty("RETDTREAJUSTE", TimTimeUtils.truncMonth(TimTimeUtils.getNowDate()));
		}
		ReajusteBO reajusteBO = new ReajusteBO(vo);
		reajusteBO.permiteIncluir();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		TimAuthenticationInfo authInf = new TimAuthenticationInfo();
		vo.setProperty("RETDTUSUALTEROU", authInf.getCodUsuario());

		ModifingFieldsTrigger modFields = ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields());

		// Only a modified, non-null date is truncated. An unchanged date keeps its stored value,
		// and a null date falls to the next branch and gets the current month.
		if (modFields.isModifing("RETDTREAJUSTE") && vo.getProperty("RETDTREAJUSTE") != null) {
			vo.setProperty("RETDTREAJUSTE", TimTimeUtils.truncMonth(vo.asTimestamp("RETDTREAJUSTE")));
		} else if (vo.getProperty("RETDTREAJUSTE") == null) {
			vo.setProperty("RETDTREAJUSTE", TimTimeUtils.truncMonth(TimTimeUtils.getNowDate()));
		}

		// Runs after the date normalization, so the BO sees the truncated value.
		ReajusteBO reajusteBO = new ReajusteBO(vo);
		reajusteBO.permiteAlterar(modFields);

		// Reached only if permiteAlterar did not throw, so linked contract readjustments are
		// removed only for an accepted change.
		if (modFields.isModifing("RETDTREAJUSTE")) {

			// Matches contract readjustments whose RCVREAJUSTE equals this row's RETCODIGO.
			FinderWrapper finder = new FinderWrapper("TimReajusteContrato", " RCVREAJUSTE = ? ",
					vo.asBigDecimal("RETCODIGO"));
			EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
			dwf.removeByCriteria(finder);
		}

		event.getModifingFields().setReavaliate(true);

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ReajusteBO reajusteBO = new ReajusteBO(vo);
		reajusteBO.permiteRemover();
	}

}
