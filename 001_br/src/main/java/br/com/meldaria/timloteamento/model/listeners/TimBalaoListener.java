/*
 * Keeps balloon installments of a lot sale contract consistent. Before insert and update the due
 * date is truncated to its month and checked: the contract must not have generated its
 * installments yet, and the month must lie within the contract's financing months. The contract
 * must also have no other balloon in that month. Deletes are blocked once installments exist.
 * After any insert, update or delete the contract totals are recalculated through ContratoLoteBO.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timloteamento.model.bo.ContratoLoteBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimBalaoListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Truncating before validation means both the duplicate-month check and the stored value
		// use the month, not the exact day.
		vo.setProperty("BALDTVENC", TimTimeUtils.truncMonth(vo.asTimestamp("BALDTVENC")));
		this.validarCadastro(vo);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Recalculates only after the row is written, so the calculation sees the new balloon.
		ContratoLoteBO.calcularContrato(vo.asBigDecimal("BALCONTRATO"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("BALDTVENC", TimTimeUtils.truncMonth(vo.asTimestamp("BALDTVENC")));
		this.validarCadastro(vo);
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ContratoLoteBO.calcularContrato(vo.asBigDecimal("BALCONTRATO"));
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO contratoVO = (DynamicVO) dwf.findByPK("TimContratoVendaLote", vo.getProperty("BALCONTRATO"));
		// Same lock as in validarCadastro but with its own error code, so a delete is also refused
		// once the contract's installments are generated.
		if(("S").equals(contratoVO.asString("LTVGEROUPARCS"))){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01560",
					new MGEModelException("Não é permitido alterar as parcelas balões após a geração das parcelas do contrato."));
		}
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// After a delete the value is read from the event's entity properties, not from the VO.
		ContratoLoteBO.calcularContrato((BigDecimal) event.getEntityProperty("BALCONTRATO"));
	}
	
	private void validarCadastro(DynamicVO vo) throws Exception{

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		
		DynamicVO contratoVO = (DynamicVO) dwf.findByPK("TimContratoVendaLote", vo.getProperty("BALCONTRATO"));
		if(("S").equals(contratoVO.asString("LTVGEROUPARCS"))){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01561",
					new MGEModelException("Não é permitido alterar as parcelas balões após a geração das parcelas do contrato."));
		}
		
		// Rejects a balloon whose month comes before the month of the contract's first
		// installment.
		if( TimTimeUtils.truncMonth(contratoVO.asTimestamp("LTVPRIMEIRAPARCELA"))
				.after(TimTimeUtils.truncMonth(vo.asTimestamp("BALDTVENC"))) ) {
			String msg = "O campo %s deve ser informado com uma data de mês igual ou posterior a informada no campo %s do contrato.";
			msg = String.format(msg, MetaUtil.label("TimBalao", "BALDTVENC"), MetaUtil.label("TimContratoVendaLote", "LTVPRIMEIRAPARCELA"));
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00917", new MGEModelException(msg));
		}
		// The last financing month is the first installment month plus LTVPARCELAS minus 1. For
		// example, with the first installment in January and 12 installments, the last is
		// December, and a balloon in the following January is rejected.
		Timestamp dtVencUltima = TimTimeUtils.addMonths(contratoVO.asTimestamp("LTVPRIMEIRAPARCELA"), contratoVO.asInt("LTVPARCELAS")-1);
		if( TimTimeUtils.truncMonth(vo.asTimestamp("BALDTVENC")).after(TimTimeUtils.truncMonth(dtVencUltima)) ) {
			String msg = "Mês de vencimento (%s) não pode ser posterior ao mês de vencimento (%s) da última parcela de financiamento.";
			msg = String.format(msg, TimeUtils.formataDDMMYYYY(vo.asTimestamp("BALDTVENC")), TimeUtils.formataDDMMYYYY(dtVencUltima));
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00917", new MGEModelException(msg));
		}
		
		// TimTruncMonth on both sides compares whole months in the database query.
		StringBuilder where = new StringBuilder();
		where.append("BALCONTRATO=? AND TimTruncMonth(BALDTVENC)=TimTruncMonth(?)");
		List<Object> params = new ArrayList<Object>();
		params.add(vo.getProperty("BALCONTRATO"));
		params.add(vo.getProperty("BALDTVENC"));
		// On update the row's own BALSEQ is excluded so it does not clash with itself. On insert
		// BALSEQ is null, so every balloon already in that month counts.
		if (vo.getProperty("BALSEQ")!=null ) {
			where.append(" AND BALSEQ != ?");
			params.add(vo.getProperty("BALSEQ"));
		}
		Collection<WrapperVO> baloesColl = dwf.findByFinder("TimBalao", where.toString(), params.toArray());
		// A single existing balloon in the same month is enough to reject the save.
		if (baloesColl.size()>0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01562",
					new MGEModelException("Não é permitido ter mais de uma parcela balão vencendo em um determinado mês."));						
		}
		
	}

}
