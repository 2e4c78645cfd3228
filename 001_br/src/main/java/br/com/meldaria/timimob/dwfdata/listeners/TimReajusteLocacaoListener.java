/*
 * Validates readjustment rows through ReajusteBO and stamps audit columns through a LogCadastroMgm
 * built for each event. On update, a change to the readjustment date first deletes the contract
 * readjustment rows linked to this readjustment. Only then does the business check run, with the
 * changed-field set.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.aluguel.reajuste.ReajusteBO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;

public class TimReajusteLocacaoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.getLog(event).inserting();
		DynamicVO vo = (DynamicVO) event.getVo();

		ReajusteBO reajusteBO = new ReajusteBO(vo);
		reajusteBO.permiteIncluir();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.getLog(event).updating();
		ModifingFieldsTrigger modFields = ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields());

		// Changing RLODHREAJUSTE deletes every TimReajusteLocContrato row whose RLCREAJUSTE equals
		// this row's RLOCODIGO. The deletion is issued before permiteAlterar, so it runs even for
		// an update that the check then rejects.
		if (modFields.isModifing("RLODHREAJUSTE")) {
			FinderWrapper finder = new FinderWrapper("TimReajusteLocContrato", " RLCREAJUSTE = ? ",
					vo.asBigDecimal("RLOCODIGO"));
			EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
			dwf.removeByCriteria(finder);
		}

		ReajusteBO reajusteBO = new ReajusteBO(vo);
		reajusteBO.permiteAlterar(modFields);

		event.getModifingFields().setReavaliate(true);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		ReajusteBO reajusteBO = new ReajusteBO((DynamicVO) event.getVo());
		reajusteBO.permiteRemover();
	}

	/**
	 * Builds a new audit helper for each call, naming this entity's four audit columns;
	 * beforeInsert and beforeUpdate each call it separately.
	 */
	private LogCadastroMgm getLog(PersistenceEvent e) throws Exception {
		LogCadastroMgm logMgm = new LogCadastroMgm(e);
		logMgm.setFieldUsuInclusao("RLOUSUINCLUSAO");
		logMgm.setFieldUsuAlteracao("RLOUSUALTERACAO");
		logMgm.setFieldDhInclusao("RLODHINCLUSAO");
		logMgm.setFieldDhAlteracao("RLODHALTERACAO");
		return logMgm;
	}
}
