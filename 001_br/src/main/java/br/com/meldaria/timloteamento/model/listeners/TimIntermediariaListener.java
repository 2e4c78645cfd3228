/*
 * Guards a sale contract's intermediate installments and recalculates the contract after they
 * change. Before insert and update, validarCadastro loads the TimContratoVendaLote named by
 * INTCONTRATO. It refuses the change once LTVGEROUPARCS is "S" and refuses a due date earlier than
 * the sale date. Before a delete, only the LTVGEROUPARCS check applies. After insert, update and
 * delete, ContratoLoteBO.calcularContrato runs for the contract so it works from the saved
 * intermediate rows.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timloteamento.model.bo.ContratoLoteBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class TimIntermediariaListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validarCadastro(vo);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		ContratoLoteBO.calcularContrato(vo.asBigDecimal("INTCONTRATO"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validarCadastro(vo);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		ContratoLoteBO.calcularContrato(vo.asBigDecimal("INTCONTRATO"));
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", (Object) vo.getProperty("INTCONTRATO"));
		
		// Only the exact value "S" blocks the delete; any other value, including null, lets it
		// proceed.
		if ("S".equals(contratoVO.asString("LTVGEROUPARCS"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01436",
					new MGEModelException(
							"Não é permitido alterar as parcelas intermediárias após a geração das parcelas do contrato."));
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The contract key is read from the event's entity properties, because this runs after the
		// row has been removed.
		ContratoLoteBO.calcularContrato((BigDecimal) event.getEntityProperty("INTCONTRATO"));
	}
	
	private void validarCadastro(DynamicVO vo) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", (Object) vo.getProperty("INTCONTRATO"));
		
		if ("S".equals(contratoVO.asString("LTVGEROUPARCS"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01437",
					new MGEModelException(
							"Não é permitido alterar as parcelas intermediárias após a geração das parcelas do contrato."));
		}
		
		// verificar se a data de vencimento informada na parcela intermediária é
		// igual ou posterior a data da venda
		if (contratoVO.asTimestamp("LTVDATADAVENDA").after(vo.asTimestamp("INTDTVENC"))) {
			String msg = "O campo %s deve ser informado com uma data igual ou posterior a informada no campo %s do contrato.";
			// Metadata labels put the screen captions of INTDTVENC and LTVDATADAVENDA into the
			// message.
			msg = String.format(msg, MetaUtil.label("TimIntermediaria", "INTDTVENC"),
					MetaUtil.label("TimContratoVendaLote", "LTVDATADAVENDA"));
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00545", new MGEModelException(msg));
		}
	}
}
