/*
 * Guards and maintains the renegotiation header stored in TimRenegParcelas. Every insert and
 * update first fills the inclusion and alteration user and timestamp fields through a
 * LogCadastroMgm set up by getLog. Updates are refused when the stored stage was EF or CN, unless
 * the session flag CANCELANDO is true. While the stage is CA, the renegotiation balance is
 * recalculated on the row. Deletion is refused only for EF.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacaonxn.RenegParcelasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class TimRenegParcelasListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	/**
	 * When true in the JapeSession, the EF/CN update block below is skipped. It is read with a
	 * default of false, so an unset key keeps the block active.
	 */
	public static final String CANCELANDO = "br.com.meldaria.timloteamento.model.listeners.TimRenegParcelasListener.CANCELANDO";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Only the audit fields are handled on insert; no stage check runs here.
		getLog(event).inserting();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		getLog(event).updating();

		ModifingFields modFields = event.getModifingFields();
		boolean cancelando = JapeSession.getPropertyAsBoolean(CANCELANDO, false);

		// Não deixa alterar renegociacao concluída ou cancelada
		if ("EF-CN".contains(StringUtils.getNullAsEmpty(modFields.getOldValue("RENESTAGIO"))) && !cancelando) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01577", new MGEModelException("Não é permitido alterar renegociação efetivada ou cancelada"));
		}

		DynamicVO vo = (DynamicVO) event.getVo();
		// Checks the new stage on the value object. Recalculation, with both flags false, happens
		// only in CA, and only then are the fields marked for reavaliation.
		if ("CA".equals(vo.getProperty("RENESTAGIO"))) {
			RenegParcelasHelper renegHelper = new RenegParcelasHelper();
			renegHelper.recalcularSaldoReneg(vo, false, false);
			event.getModifingFields().setReavaliate(true);
		} 

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Não deixa remover renegociação efetivada
		if ("EF".contains(StringUtils.getNullAsEmpty(vo.asString("RENESTAGIO")))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01578", new MGEModelException("Não é permitido remover renegociação efetivada"));
		}
	}

	/**
	 * Builds a new LogCadastroMgm for each event and maps it to the REN audit columns. The caller
	 * then invokes inserting or updating on the returned object.
	 */
	private LogCadastroMgm getLog(PersistenceEvent e) {
		LogCadastroMgm logMgm = new LogCadastroMgm(e);
		logMgm.setFieldUsuInclusao("RENUSUINCLUSAO");
		logMgm.setFieldUsuAlteracao("RENUSUALTERACAO");
		logMgm.setFieldDhInclusao("RENDHINCLUSAO");
		logMgm.setFieldDhAlteracao("RENDHALTERACAO");
		return logMgm;
	}

}
