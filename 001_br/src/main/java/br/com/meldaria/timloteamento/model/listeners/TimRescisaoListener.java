/*
 * Prepares and guards termination records around persistence. Before insert, and before some
 * updates, it runs a RescisaoBO over the incoming VO to fill defaults and recompute total,
 * installment count, installment value and discount percentage, and it stamps the audit user and
 * timestamp fields through one log helper. An update that moves the stage into EF is checked so a
 * contract has at most one effective termination. Deletion is refused unless the stage is CA.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timloteamento.model.bo.RescisaoBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class TimRescisaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();

		final RescisaoBO rescisaoBO = new RescisaoBO(vo);
		rescisaoBO.definirDefaults();
		rescisaoBO.calcValorTotal();
		rescisaoBO.ajustarQtdParcelas();
		rescisaoBO.calcValorParcela();
		rescisaoBO.calcPercVlrDescontado();

		this.getLog(event).inserting();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		final ModifingFields modFields = event.getModifingFields();
		final RescisaoBO rescisaoBO = new RescisaoBO(vo);

		final String newEstagio = vo.asString("DLVESTAGIO");
		// Recalculation runs on every update while the stage is CA. For EF it runs only on the
		// update that actually changes DLVESTAGIO into EF, so later edits to an effective record
		// skip it.
		if ("CA".equals(newEstagio) || (modFields.isModifing("DLVESTAGIO") && "EF".equals(newEstagio))) {
			this.validarSeEhUnica(vo);
			rescisaoBO.definirAplicarFruicao();
			rescisaoBO.calcValorTotal();
			rescisaoBO.ajustarQtdParcelas();
			rescisaoBO.calcValorParcela();
			rescisaoBO.calcPercVlrDescontado();
		}

		// Runs after any recalculation, so the trigger is built from the VO already holding the
		// recomputed values, plus the set of modified fields.
		rescisaoBO.permiteAlterar(ModifingFieldsTrigger.forUpdate(vo, modFields));

		this.getLog(event).updating();
		modFields.setReavaliate(true);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		// Only stage CA may be deleted; the error text shows the display label for CA, read from
		// the entity metadata.
		if (!"CA".equals(vo.asString("DLVESTAGIO"))) {
			EntityMetadata meta = new EntityMetadata("TimRescisao");
			throw SKError.registry(TSLevel.ERROR, "TIM_E01438", new MGEModelException(
					"É permitido excluir apenas Rescisões com estágio de \"" + meta.getFieldOptionLabel("DLVESTAGIO", "CA") + "\"."));
		}
	}

	/**
	 * Builds a new audit helper for each event and maps it to the DLV insertion and alteration
	 * user and datetime columns; callers choose inserting() or updating().
	 */
	private LogCadastroMgm getLog(PersistenceEvent e) {
		LogCadastroMgm logMgm = new LogCadastroMgm(e);
		logMgm.setFieldUsuInclusao("DLVUSUINCLUSAO");
		logMgm.setFieldUsuAlteracao("DLVUSUALTERACAO");
		logMgm.setFieldDhInclusao("DLVDHINCLUSAO");
		logMgm.setFieldDhAlteracao("DLVDHALTERACAO");
		return logMgm;
	}

	private void validarSeEhUnica(DynamicVO vo) throws Exception {

		// Only one effective termination is allowed per contract
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
		// DLVCODIGO is excluded so that re-saving a termination that is already effective does not
		// count as a duplicate of itself; one result is enough to prove another exists.
		FinderWrapper finder = new FinderWrapper("TimRescisao", " DLVCONTRATO = ? AND DLVCODIGO != ? AND DLVESTAGIO = 'EF' ",
				new Object[] { vo.asBigDecimal("DLVCONTRATO"), vo.asBigDecimal("DLVCODIGO") });
		finder.setMaxResults(1);
		Collection<PersistentLocalEntity> list = dwf.findByDynamicFinder(finder);
		// Because of the stage test here, a CA record passes even when another EF record exists on
		// the contract; only an EF record is rejected.
		if ((list.size() > 0) && "EF".equals(vo.asString("DLVESTAGIO"))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01439", new MGEModelException("Não é permitido efetivar mais de uma Rescisão por contrato."));
		}

	}
}
