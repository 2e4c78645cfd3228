/*
 * Prepares IPTU adjustment rows before saving: insert and update call inserting() or updating() on
 * a LogCadastroMgm configured with four RIP columns, and insert also truncates the reference date
 * to its year and forces the stage to "CA".
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;

public class TimReajusteIptuListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		getLog(event).inserting();
		final DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("RIPREFERENCIA", TimTimeUtils.truncYear(vo.asTimestamp("RIPREFERENCIA")));
		// Sempre que se inclui um novo reajuste, ele deve ser cadastrado como "Em Cadastro" 
		vo.setProperty("RIPESTAGIO", "CA");
	}

	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		getLog(event).updating();
		event.getModifingFields().setReavaliate(true);
	}

	@Override
	public void beforeDelete(final PersistenceEvent event) throws Exception {
	}

	/**
	 * A new helper is built for each event; the four setters assign the inclusion and alteration
	 * user and date-time column names it uses.
	 */
	private LogCadastroMgm getLog(final PersistenceEvent e) throws Exception {
		final LogCadastroMgm logMgm = new LogCadastroMgm(e);
		logMgm.setFieldUsuInclusao("RIPUSUINC");
		logMgm.setFieldUsuAlteracao("RIPUSUALTER");
		logMgm.setFieldDhInclusao("RIPDHINC");
		logMgm.setFieldDhAlteracao("RIPDHALTER");
		return logMgm;
	}
}
