/*
 * Guards the intermediate installments of a renegotiation and keeps the renegotiation's totals
 * current. Before insert and update, validarCadastro loads the parent TimRenegociacao by the key
 * pair INRRENEG/INRCONTRATO. It rejects the change when the parent's LVRESTAGIO is "CP" or when
 * the due date falls before the renegotiation's first-installment date. Before a delete, only the
 * "CP" check runs. After insert, update and delete, RenegociacaoBO.calcularRenegociacao is called
 * with the same two keys, so it works from the row's saved state.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timloteamento.model.bo.RenegociacaoBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class TimIntermedRenegListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validarCadastro(vo);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		RenegociacaoBO.calcularRenegociacao(vo.asBigDecimal("INRRENEG"), vo.asBigDecimal("INRCONTRATO"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validarCadastro(vo);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		RenegociacaoBO.calcularRenegociacao(vo.asBigDecimal("INRRENEG"), vo.asBigDecimal("INRCONTRATO"));
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// The parent is looked up with both key parts, renegotiation first, then contract.
		DynamicVO renegVO = dwf.findByPK("TimRenegociacao", vo.getProperty("INRRENEG"), vo.getProperty("INRCONTRATO"));
		// Stage "CP" blocks deleting intermediate installments; this path registers TIM_E01710,
		// while insert and update register TIM_E01711 for the same condition.
		if ("CP".equals(renegVO.asString("LVRESTAGIO"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01710",
					new MGEModelException(
							"Não é permitido alterar as parcelas intermediárias de uma renegociação com parcelas."));
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The keys are taken from the event's entity properties, not from a VO.
		RenegociacaoBO.calcularRenegociacao((BigDecimal) event.getEntityProperty("INRRENEG"),
				(BigDecimal) event.getEntityProperty("INRCONTRATO"));
	}
	
	private void validarCadastro(DynamicVO vo) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO renegVO = dwf.findByPK("TimRenegociacao", vo.getProperty("INRRENEG"), vo.getProperty("INRCONTRATO"));
		if ("CP".equals(renegVO.asString("LVRESTAGIO"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01711",
					new MGEModelException(
							"Não é permitido alterar as parcelas intermediárias de uma renegociação com parcelas."));
		}
		
		// verificar se a data de vencimento informada na parcela intermediária é
		// igual ou posterior a data da primeira parcela
		if (renegVO.asTimestamp("LVRDTPRIPARCELA").after(vo.asTimestamp("INRDTVENC"))) {
			String msg = "O campo %s deve ser informado com uma data igual ou posterior a informada no campo %s da renegociação.";
			// Labels come from entity metadata, so the message shows the screen captions of
			// INRDTVENC and LVRDTPRIPARCELA instead of the column names.
			msg = String.format(msg, MetaUtil.label("TimIntermedReneg", "INRDTVENC"),
					MetaUtil.label("TimRenegociacao", "LVRDTPRIPARCELA"));
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00635", new MGEModelException(msg));
		}
	}
}
