/*
 * Guards the TimAcumulo entity. Inserts and updates hand the event to LogCadastroMgm, configured
 * with the ACL audit columns. Updates are refused unless ACLESTAGIO is changing or is currently
 * "CA", and deletes are refused for stage "EF". A delete first undoes the origin through
 * AcumuloHelper (except at stage "CN"). It then removes the dependent TimParcelamentoAcumulo and
 * TimAcumuloOrigem rows while the DELETANDO_ACUMULO session flag is on; TimAcumuloOrigemListener
 * reads that flag to let those child deletes through.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.acumulo.AcumuloHelper;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TimAcumuloListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;
	/**
	 * JapeSession key read by TimAcumuloOrigemListener.beforeDelete. It is true only while this
	 * class removes the children of a TimAcumulo.
	 */
	public static final String DELETANDO_ACUMULO = TimAcumuloListener.class.getName() + "deletando.acumulo";
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.getLog(event).inserting();
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		this.getLog(event).updating();
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		// Example: a row at stage "EF" fails when only other columns change, but passes if the
		// same update also changes ACLESTAGIO.
		if (!modFields.isModifing("ACLESTAGIO") && !"CA".equals(vo.asString("ACLESTAGIO"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,
				"TIM_E01375", new MGEModelException("Não é permitido alterar acumulo efetivado/cancelado."));
		}
		event.getModifingFields().setReavaliate(true);
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
	    if ("EF".equals(vo.asString("ACLESTAGIO"))) {
	    	throw (MGEModelException) SKError.registry(TSLevel.ERROR,
	    		"TIM_E01376", new MGEModelException(
	    			String.format("Não é permitido remover acúmulo %s efetivado.", vo.getProperty("ACLCODIGO"))));
	    }
	    // Runs for every stage but "CN"; "EF" was already rejected above.
	    if (!"CN".equals(vo.asString("ACLESTAGIO"))) {
			AcumuloHelper acumulo = new AcumuloHelper(vo.asBigDecimal("ACLCODIGO"));
			acumulo.desfazerOrigem();
		}
	    // The previous flag value is saved and restored in finally. A delete nested in another one
	    // therefore does not switch the flag off early, and an exception still resets it.
	    boolean oldValue = JapeSession.getPropertyAsBoolean(TimAcumuloListener.DELETANDO_ACUMULO, false);
	    try {
		    JapeSession.putProperty(TimAcumuloListener.DELETANDO_ACUMULO, true);
		    EntityFacadeW dwf = EntityFacadeW.newDWF();
		    // Both removals key on the same ACLCODIGO. Each child delete reaches
		    // TimAcumuloOrigemListener with the flag set.
		    dwf.removeByCriteria("TimParcelamentoAcumulo", "RELACUMULO=?", vo.getProperty("ACLCODIGO"));
		    dwf.removeByCriteria("TimAcumuloOrigem", "AACACUMULO=?", vo.getProperty("ACLCODIGO"));
	    } finally {
		    JapeSession.putProperty(TimAcumuloListener.DELETANDO_ACUMULO, oldValue);
	    }
	}
	
	/**
	 * A new LogCadastroMgm is built on every call and is not kept.
	 */
	public LogCadastroMgm getLog(PersistenceEvent e) {
		LogCadastroMgm log  = new LogCadastroMgm(e);
		log.setFieldUsuInclusao("ACLUSUINCLUIU");
		log.setFieldUsuAlteracao("ACLUSUALTEROU");
		log.setFieldDhInclusao("ACLDTINCLUSAO");
		log.setFieldDhAlteracao("ACLDTALTERACAO");
		return log;
	}
	
}
