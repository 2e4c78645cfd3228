/*
 * Prepares and checks lot records as they are saved. Before insert and update it builds a LoteBO
 * over the VO, calls calcVlrLote, and then stamps the creation or change audit fields through a
 * LogCadastroMgm mapped to the lot's own columns. On update it also marks the modified fields for
 * reevaluation. When LTESITUACAO leaves "VE", it can refuse the change if the request came from
 * the situation screen and the lot has a non-cancelled contract with generated installments.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timloteamento.model.bo.LoteBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class TimLoteListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		LoteBO loteBO = new LoteBO(vo);
		loteBO.calcVlrLote();
		
		getLog(event).inserting();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		LoteBO loteBO = new LoteBO(vo);
		loteBO.calcVlrLote();
		getLog(event).updating();
		
		// Called after calcVlrLote and the audit log have written to the VO.
		event.getModifingFields().setReavaliate(true);
		
		ModifingFields modFields = event.getModifingFields();
		// Only a change whose old value was "VE" is checked; every other transition skips the
		// query.
		if (modFields.isModifing("LTESITUACAO") && "VE".equals(modFields.getOldValue("LTESITUACAO"))) {
			validarTelaAlterarSituacao(vo);
		}
	}
	
	private void validarTelaAlterarSituacao(DynamicVO vo) throws Exception {
		// The flag is a string session property that defaults to "false"; Boolean.parseBoolean
		// accepts only "true", ignoring case, so any other value disables the check.
		boolean origemTelaAlterarSituacao = Boolean.parseBoolean((String) JapeSession.getProperty("br.com.meldaria.timimob.alterando.situacao.tela.lote", "false"));
		
		if (origemTelaAlterarSituacao) {
			// se o lote tiver contrato de venda não cancelado com parcelas geradas,
			// não vai poder ser alterado o estágio do lote
			
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT COUNT(*) ");
			sql.append("FROM TIMLTV ");
			// Cancelled contracts are not counted: one cancelled contract plus one active contract
			// with LTVGEROUPARCS 'S' gives a count of 1, and the change is refused with
			// TIM_E01232.
			sql.append("WHERE LTVESTAGIO != 'CA' ");
			sql.append("AND LTVGEROUPARCS = 'S' ");
			sql.append("AND LTVLOTE = ? ");
			BigDecimal qtd = Query.findBigDecimal(sql.toString(), (Object) vo.getProperty("LTECODIGO"));
			
			if (qtd.compareTo(BigDecimal.ZERO) > 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01232",
						new MGEModelException("Não é permitido alterar o estágio do lote, pois existe contrato de"
								+ " venda com parcela gerada."));
			}
		}
	}
	
	/**
	 * Maps the four audit roles of LogCadastroMgm to this entity's columns; each event gets a new
	 * instance.
	 */
	private LogCadastroMgm getLog(PersistenceEvent e) {
		LogCadastroMgm log = new LogCadastroMgm(e);
		log.setFieldDhAlteracao("LTEDHALTERACAO");
		log.setFieldDhInclusao("LTEDATADECADASTRO");
		log.setFieldUsuAlteracao("LTEUSUALTERACAO");
		log.setFieldUsuInclusao("LTEUSUINCLUSAO");
		
		return log;
	}
	
}
