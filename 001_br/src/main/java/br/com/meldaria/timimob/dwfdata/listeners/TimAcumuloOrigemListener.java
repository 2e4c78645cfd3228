/*
 * Protects the origin rows of a TimAcumulo. Each insert, update or delete loads the parent by
 * AACACUMULO and refuses the change unless the parent's ACLESTAGIO is "CA", reporting the stage by
 * its option label. Updates that include AACREPASSEGERADO skip this check, and so do deletes made
 * while TimAcumuloListener has DELETANDO_ACUMULO set. A delete that passes also calls
 * AcumuloHelper.desfazerOrigem for the row, unless the parent is at stage "CN".
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.acumulo.AcumuloHelper;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TimAcumuloOrigemListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// The message shows MetaUtil's label for the ACLESTAGIO value in TIMACL, not the raw code.
		DynamicVO acumuloVO = dwf.findByPK("TimAcumulo", vo.getProperty("AACACUMULO"));
		if (!"CA".equals(acumuloVO.asString("ACLESTAGIO"))) {
			throw (MGEModelException) SKError.registry(
				TSLevel.ERROR, "TIM_E01655", new MGEModelException(
					"Não é permitido alterar parcelas de origem em acumulo com estágio de " + MetaUtil.optionLabel(
						"TIMACL", "ACLESTAGIO", acumuloVO.asString("ACLESTAGIO")) + "."));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// Any update that includes AACREPASSEGERADO bypasses the stage test, even when other
		// columns change with it.
		if (!modFields.isModifing("AACREPASSEGERADO")) {
			DynamicVO acumuloVO = dwf.findByPK("TimAcumulo", vo.getProperty("AACACUMULO"));
			if (!"CA".equals(acumuloVO.asString("ACLESTAGIO"))) {
				throw (MGEModelException) SKError.registry(
					TSLevel.ERROR, "TIM_E01656", new MGEModelException(
						"Não é permitido alterar parcelas de origem em acumulo com estágio de " + MetaUtil.optionLabel(
							"TIMACL", "ACLESTAGIO", acumuloVO.asString("ACLESTAGIO")) + "."));
			}
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO acumuloVO = dwf.findByPK("TimAcumulo", vo.getProperty("AACACUMULO"));
		// Defaults to false when the property was never put, so a direct delete of an origin row
		// is checked.
		boolean deletandoAcumulo = JapeSession.getPropertyAsBoolean(TimAcumuloListener.DELETANDO_ACUMULO, false);
		if (!deletandoAcumulo && !"CA".equals(acumuloVO.asString("ACLESTAGIO"))) {
			throw (MGEModelException) SKError.registry(
				TSLevel.ERROR, "TIM_E01657", new MGEModelException(
					"Não é permitido alterar parcelas de origem em acumulo com estágio de " + MetaUtil.optionLabel(
						"TIMACL", "ACLESTAGIO", acumuloVO.asString("ACLESTAGIO")) + "."));
		}
		// Also runs during a parent delete, where the check above was skipped. Only a parent at
		// stage "CN" skips it.
		if (!"CN".equals(acumuloVO.asString("ACLESTAGIO"))) {
			AcumuloHelper.desfazerOrigem(vo);
		}
	}

}
