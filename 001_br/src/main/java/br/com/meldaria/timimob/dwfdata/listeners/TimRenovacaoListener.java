/*
 * Keeps renewals (TIMRCT) to one in stage CA per calendar month and locks them once they leave
 * that stage. The base date RCTDTBASE is truncated to the start of its month on every insert and
 * update, so month comparisons line up. After an update that changed the base date, all contract
 * links of the renewal are deleted. Only renewals in CA may change that date or be deleted.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class TimRenovacaoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.getLog(event).inserting();
		DynamicVO vo = (DynamicVO) event.getVo();

		// Truncation runs before the lookup below, which binds the already truncated value. For
		// example, a base date in the middle of a month is stored and compared as the first day of
		// that month.
		vo.setProperty("RCTDTBASE", TimTimeUtils.truncMonth(vo.asTimestamp("RCTDTBASE")));

		// Valida se já existe outra renovação cadastrada para esta mesma data-base
		StringBuilder sqlExisteOutraCad = new StringBuilder();
		sqlExisteOutraCad.append(" SELECT RCTCODIGO ");
		sqlExisteOutraCad.append(" FROM TIMRCT ");
		sqlExisteOutraCad.append(" WHERE RCTESTAGIO = 'CA' ");
		sqlExisteOutraCad.append(" AND TimTruncMonth(RCTDTBASE) = TimTruncMonth(?) ");
		// The new row is not stored yet when this runs, so any RCTCODIGO found belongs to another
		// renewal in CA for the same month, and the error message quotes that code.
		ResultSetVisitor rset = Query.execute(sqlExisteOutraCad.toString(), vo.getProperty("RCTDTBASE"));

		if (rset.getFirstValue("RCTCODIGO") != null) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01390",
					new MGEModelException("Já existe a renovação de código (" + rset.getFirstValue("RCTCODIGO")
							+ ") em estágio de cadastro para este mesmo mês de renovação"));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		this.getLog(event).updating();
		DynamicVO vo = (DynamicVO) event.getVo();

		// Trunca a data-base para o início do mês
		vo.setProperty("RCTDTBASE", TimTimeUtils.truncMonth(vo.asTimestamp("RCTDTBASE")));
		event.getModifingFields().setReavaliate(true);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		ModifingFields modFields = event.getModifingFields();

		// caso atualize o mes data-base, remove a vinculação dos contratos
		if (modFields.isModifing("RCTDTBASE")) {
			// nao permite alterar data-base fora do estagio de cadastro
			if (!"CA".equals(vo.asString("RCTESTAGIO"))) {
				EntityMetadata meta = new EntityMetadata("TimRenovacao");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01391",
						new MGEModelException("Não é permitido alterar o campo \"" //$NON-NLS-2$
								+ meta.getFieldLabel("RCTDTBASE") + "\"")); //$NON-NLS-2$
			}
			// Deletes every TimRenovacaoContrato row whose CTRRENOVACAO equals this RCTCODIGO. The
			// stage check above means the renewal is in CA here, the stage in which
			// TimRenovacaoContratoListener.beforeDelete accepts a removal.
			FinderWrapper finderDesvincular = new FinderWrapper("TimRenovacaoContrato", " CTRRENOVACAO = ? ",
					vo.getProperty("RCTCODIGO"));
			finderDesvincular.setMaxResults(-1);
			dwf.removeByCriteria(finderDesvincular);
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// A null stage becomes an empty string, which is not CA. So a renewal without a stage also
		// cannot be removed, and the message shows the option label looked up for the empty code.
		String rctEstagio = StringUtils.getNullAsEmpty(vo.asString("RCTESTAGIO"));

		// bloqueia remover renovação com estagio != 'CA'
		if (!"CA".equals(rctEstagio)) {
			EntityMetadata meta = new EntityMetadata("TimRenovacao");
			throw SKError.registry(TSLevel.ERROR, "TIM_E01392",
					new MGEModelException("Não é permitido remover renovação em estágio de \""
							+ meta.getFieldOptionLabel("RCTESTAGIO", rctEstagio) + "\"")); //$NON-NLS-1$
		}
	}

	/**
	 * Builds a new audit helper for each call, naming this entity's four audit columns.
	 */
	private LogCadastroMgm getLog(PersistenceEvent e) throws Exception {
		LogCadastroMgm logMgm = new LogCadastroMgm(e);
		logMgm.setFieldUsuInclusao("RCTCODUSUINCLUSAO");
		logMgm.setFieldUsuAlteracao("RCTCODUSUALTERACAO");
		logMgm.setFieldDhInclusao("RCTDHINCLUSAO");
		logMgm.setFieldDhAlteracao("RCTDHALTERACAO");
		return logMgm;
	}
}
