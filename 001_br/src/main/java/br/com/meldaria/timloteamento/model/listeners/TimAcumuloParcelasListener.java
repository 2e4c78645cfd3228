/*
 * Persistence listener for accumulated installment records. Before insert and update it stamps
 * audit fields and has AcumuloBO set the due date and the total. On update it also lets AcumuloBO
 * veto changes to specific fields. Before delete it asks AcumuloBO whether removal is allowed and
 * then deletes the linked TimParcelasOrigem rows, raising a session flag around that delete.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timloteamento.model.parcelaslote.acumulo.AcumuloBO;

public class TimAcumuloParcelasListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		LogCadastroMgm logCad = newLogCad(event);
		logCad.inserting();
        AcumuloBO acmBO = new AcumuloBO(vo);
        acmBO.definirDtVenc();
        acmBO.calcVlrTotal();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// On update a missing due date defaults to today before AcumuloBO recalculates it. The
		// insert path does not apply this default.
		if (vo.asTimestamp("ACMDTVENC") == null)
			vo.setProperty("ACMDTVENC", TimTimeUtils.getNowDate());
		LogCadastroMgm logCad = newLogCad(event);
		logCad.updating();
        AcumuloBO acmBO = new AcumuloBO(vo);
        acmBO.definirDtVenc();
        acmBO.calcVlrTotal();
        // Receives only the fields changed in this update, so the BO can reject edits to specific
        // fields.
        acmBO.permiteAlterar(ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields()));
		// The listener has itself changed values on the VO, so the modified-field set is flagged
		// for reevaluation.
		event.getModifingFields().setReavaliate(true);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

        AcumuloBO acmBO = new AcumuloBO(vo);
        // Runs before the child rows are touched, so a refusal leaves them in place.
        acmBO.permiteRemover();
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		try {
			// TimParcelasOrigemListener reads this session flag to allow the cascade delete. The
			// finally resets it to FALSE even when the delete fails, so later deletes are not left
			// permitted.
			JapeSession.putProperty(TimParcelasOrigemListener.PERMITIR_REMOVER, Boolean.TRUE);
			// The child rows are matched on this record's contract and sequence.
			Object params[] = { vo.getProperty("ACMCONTRATO"), vo.getProperty("ACMSEQUENCIA") };
			dwf.removeByCriteria("TimParcelasOrigem", 
					"ACOCONTRATO = ? AND ACOACUMULO = ?", params);
		} finally {
			JapeSession.putProperty(TimParcelasOrigemListener.PERMITIR_REMOVER, Boolean.FALSE);			
		}
		
	}

	/**
	 * Maps the audit helper onto this entity's column names for the inserting and updating users
	 * and timestamps.
	 */
	private LogCadastroMgm newLogCad(PersistenceEvent event) {
		LogCadastroMgm logCad = new LogCadastroMgm(event);
		logCad.setFieldUsuInclusao("ACMUSUINCLUSAO");
		logCad.setFieldUsuAlteracao("ACMUSUALTER");
		logCad.setFieldDhInclusao("ACMDHINCUSAO");
		logCad.setFieldDhAlteracao("ACMDHALTER");
		return logCad;
	}

}
