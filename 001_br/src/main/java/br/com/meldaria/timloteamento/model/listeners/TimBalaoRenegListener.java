/*
 * Enforces rules on TimBalaoReneg rows of a renegotiation and recalculates that renegotiation
 * after every change. Before insert and update, the due date BARDTVENC is passed through
 * truncMonth. validarCadastro then checks the row against the parent TimRenegociacao row, which it
 * finds by the BARRENEG and BARCONTRATO pair. After insert, update and delete, the same key pair
 * goes to RenegociacaoBO.calcularRenegociacao. Before delete, only the LVRESTAGIO check runs.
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
import br.com.meldaria.timloteamento.model.bo.RenegociacaoBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimBalaoRenegListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// The truncated value is the one stored and the one validarCadastro checks.
		vo.setProperty("BARDTVENC", TimTimeUtils.truncMonth(vo.asTimestamp("BARDTVENC")));
		
		validarCadastro(vo);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// afterInsert, afterUpdate and afterDelete all pass only the parent key pair, so the
		// recalculation works on the renegotiation, not on this row.
		RenegociacaoBO.calcularRenegociacao(vo.asBigDecimal("BARRENEG"), vo.asBigDecimal("BARCONTRATO"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("BARDTVENC", TimTimeUtils.truncMonth(vo.asTimestamp("BARDTVENC")));
		
		validarCadastro(vo);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		RenegociacaoBO.calcularRenegociacao(vo.asBigDecimal("BARRENEG"), vo.asBigDecimal("BARCONTRATO"));
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO renegVO = dwf.findByPK("TimRenegociacao", vo.getProperty("BARRENEG"), vo.getProperty("BARCONTRATO"));
		
		// When the parent's LVRESTAGIO is "CP", the delete fails with TIM_E01148; any other stage,
		// including null, lets the delete go on.
		if("CP".equals(renegVO.asString("LVRESTAGIO"))){
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01148",
					new MGEModelException("Não é permitido alterar as parcelas balões de uma renegociação com parcelas.") );
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The keys are read from the event's entity properties instead of from the VO and cast to
		// BigDecimal.
		RenegociacaoBO.calcularRenegociacao((BigDecimal)event.getEntityProperty("BARRENEG"), (BigDecimal) event.getEntityProperty("BARCONTRATO"));
	}

	/**
	 * Checks run in order and the first failure throws: stage "CP", then a due month before the
	 * first installment month, then a due month after the last installment month, then another
	 * balloon in the same month.
	 */
	private void validarCadastro(DynamicVO vo) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO renegVO = dwf.findByPK("TimRenegociacao", vo.getProperty("BARRENEG"), vo.getProperty("BARCONTRATO"));
		
		
		if("CP".equals(renegVO.asString("LVRESTAGIO"))){
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01149",
					new MGEModelException("Não é permitido alterar as parcelas balões de uma renegociação com parcelas.") );
		}
		
		// Only a strictly later first-installment month fails, so a balloon in that same month
		// passes.
		if(TimTimeUtils.truncMonth(renegVO.asTimestamp("LVRDTPRIPARCELA")).after(TimTimeUtils.truncMonth(vo.asTimestamp("BARDTVENC")))){
			String msg = "O campo %s deve ser informado com uma data de mês igual ou posterior a informada no campo %s da renegociação.";
			msg = String.format(msg, MetaUtil.label("TimBalaoReneg", "BARDTVENC"), MetaUtil.label("TimRenegociacao", "LVRDTPRIPARCELA"));
			
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E00420",
					new MGEModelException(msg) );
		}
		
		// The last installment month is the first one plus the count minus one. A first
		// installment in March with 12 installments gives February of the next year, so a balloon
		// due in March of that next year is rejected below.
		Timestamp dtVencUltima = TimTimeUtils.addMonths(renegVO.asTimestamp("LVRDTPRIPARCELA"), renegVO.asInt("LVRQTDPARCELAS") -1);
		
		if(TimTimeUtils.truncMonth(vo.asTimestamp("BARDTVENC")).after(TimTimeUtils.truncMonth(dtVencUltima))){
			String msg = "Mês de vencimento (%s) não pode ser posterior ao mês de vencimento (%s) da última parcela de financiamento.";
			msg = String.format(msg, TimeUtils.formataDDMMYYYY(vo.asTimestamp("BARDTVENC")), TimeUtils.formataDDMMYYYY(dtVencUltima));
			
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E00420",
					new MGEModelException(msg) );
		}
		
		StringBuilder where = new StringBuilder();

		where.append("BARRENEG=? AND BARCONTRATO=? AND TimTruncMonth(BARDTVENC)=TimTruncMonth(?)");
		
		List<Object> params = new ArrayList<>();
		params.add(vo.getProperty("BARRENEG"));
		params.add(vo.getProperty("BARCONTRATO"));
		params.add(vo.getProperty("BARDTVENC"));
		
		// With a null BARSEQ, every balloon of the renegotiation in that month counts. When BARSEQ
		// is set, that row is left out, so re-saving a balloon does not match itself.
		if(vo.getProperty("BARSEQ") != null){
			where.append(" AND BARSEQ != ?");
			params.add(vo.getProperty("BARSEQ"));
		}
		
		// TimTruncMonth is applied on both sides in the database, so any two days in the same
		// month collide.
		Collection<WrapperVO> baloesColl = dwf.findByFinder("TimBalaoReneg", where.toString(), params.toArray());
		
		if(baloesColl.size() > 0 ){
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01150",
					new MGEModelException("Não é permitido ter mais de uma parcela balão vencendo em um determinado mês.") );
		}
	}
}
