/*
 * Applies the rules for TIMLTV contract rows through ContratoLoteBO. Before insert and update, it
 * registers the event with LogCadastroMgm, reworks the readjustment dates, sets the contract and
 * deed date, loads the TimLote and its TimLoteamento, runs the value calculations, validates
 * required fields and updates the lot's stage. After insert and update, validarLoteJaVendido runs.
 * Delete first removes TimBalao and TimIntermediaria rows, then refuses if any other dependent
 * record exists.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timloteamento.model.bo.ContratoLoteBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Map;

public class TimContratoVendaLoteListener extends PersistenceEventAdapter {
	/**
	 * Session property key. Only when JapeSession holds it as true does beforeUpdate skip
	 * permiteAlterar; it defaults to false, so the check normally runs.
	 */
	public static final String PERMITIR_ALTERACOES = "br.com.meldaria.timloteamento.model.listener.permitiralteracoes";

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		getLogCad(event).inserting();
		DynamicVO vo = (DynamicVO) event.getVo();
		ContratoLoteBO vendaLote = new ContratoLoteBO(vo);

		// One insert-mode ModifingFieldsTrigger is shared by the deed date, validation and stage
		// steps below.
		ModifingFieldsTrigger timModFields = ModifingFieldsTrigger.forInsert(vo);
		vendaLote.tratarDatasReajuste();
		vendaLote.definirContrato();
		vendaLote.definirDtEmissEscritura(timModFields);

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// The lot is found from LTVLOTE and its TimLoteamento from the lot's LTELOTEAMENTO.
		// calcVlrFechamento takes the loteamento; the other three calculations take no arguments
		// and run in this fixed order.
		WrapperVO loteVO = dwf.findEntityByPrimaryKey("TimLote", vo.asBigDecimal("LTVLOTE"));

		WrapperVO loteamentoVO = dwf.findEntityByPrimaryKey("TimLoteamento", loteVO.asBigDecimal("LTELOTEAMENTO"));

		vendaLote.calcVlrFechamento(loteamentoVO);
		vendaLote.calcVlrFinanc();
		vendaLote.calcPercDesconto();
		vendaLote.calcVlrParcela();
		vendaLote.validarCamposObrig(timModFields);
		// The stage change runs last, so a contract that fails validarCamposObrig throws before
		// alterarEstagioLote is reached.
		vendaLote.alterarEstagioLote(loteVO, timModFields);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ContratoLoteBO vendaLote = new ContratoLoteBO(vo);
		// Runs after the row is written, on insert and on update alike.
		vendaLote.validarLoteJaVendido();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		getLogCad(event).updating();
		final DynamicVO vo = (DynamicVO) event.getVo();
		final EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
		// This path uses a plain EntityFacade and wraps the lot in a WrapperVO, where beforeInsert
		// uses EntityFacadeW.
		final WrapperVO loteVO = new WrapperVO(dwf.findEntityByPrimaryKey("TimLote", vo.asBigDecimal("LTVLOTE")));
		ContratoLoteBO vendaLote = new ContratoLoteBO(vo);
		ModifingFields modFields = event.getModifingFields();

		// Readjustment dates are reworked only when one of these four fields changes, while
		// beforeInsert always reworks them.
		if (modFields.isModifingAny("LTVPERIODICIDADE,LTVDATADAVENDA,LTVDTULTREAJUSTE,LTVPROXREAJUSTE")) {
			vendaLote.tratarDatasReajuste();
		}
		ModifingFieldsTrigger timModFields = ModifingFieldsTrigger.forUpdate(vo, modFields);
		vendaLote.definirContrato();
		vendaLote.definirDtEmissEscritura(timModFields);
		// The four calculations run only while LTVGEROUPARCS is not "S"; once it is "S", this
		// listener leaves the stored values as they are.
		if (!("S".equals(vo.asString("LTVGEROUPARCS")))) {
			DynamicVO loteamentoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimLoteamento", loteVO.asBigDecimal("LTELOTEAMENTO"));
			vendaLote.calcVlrFechamento(loteamentoVO);
			vendaLote.calcVlrFinanc();
			vendaLote.calcPercDesconto();
			vendaLote.calcVlrParcela();
		}
		if (!JapeSession.getPropertyAsBoolean(TimContratoVendaLoteListener.PERMITIR_ALTERACOES, false)) {
			vendaLote.permiteAlterar(timModFields);
		}
		vendaLote.validarCamposObrig(timModFields);
		// The lot stage is touched only when LTVESTAGIO or LTVLOTE changes; the trigger wraps
		// loteVO but carries the contract's modified fields.
		if (modFields.isModifingAny("LTVESTAGIO,LTVLOTE")) {
			vendaLote.alterarEstagioLote(loteVO, ModifingFieldsTrigger.forUpdate(loteVO, modFields));
		}

		modFields.setReavaliate(true);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ContratoLoteBO vendaLote = new ContratoLoteBO(vo);
		vendaLote.validarLoteJaVendido();
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// TimBalao and TimIntermediaria rows whose contract column equals LTVCODIGO are removed
		// before the dependency checks run.
		dwf.removeByCriteria("TimBalao", "BALCONTRATO=?", vo.getProperty("LTVCODIGO"));
		dwf.removeByCriteria("TimIntermediaria", "INTCONTRATO=?", vo.getProperty("LTVCODIGO"));
		
		// One query returns eight counts, each a correlated subquery on the LTVCODIGO of the outer
		// TIMLTV row.
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT (  ");
		sql.append(" 		SELECT COUNT(*)  ");
		sql.append("         FROM TIMLVC  ");
		sql.append("         WHERE LVCCONTRATO = LTVCODIGO  ");
		sql.append(" 	) COMPRADOR,(  ");
		sql.append("     	SELECT COUNT(*)  ");
		sql.append("         FROM TIMACM  ");
		sql.append("         WHERE ACMCONTRATO = LTVCODIGO  ");
		sql.append("     ) ACUMULO,(  ");
		sql.append("     	SELECT COUNT(*)  ");
		sql.append("         FROM TIMLVR  ");
		sql.append("         WHERE LVRCONTRATO = LTVCODIGO  ");
		sql.append("     ) RENEGOCIACAO,(  ");
		sql.append("     	SELECT COUNT(*)  ");
		sql.append("         FROM TIMDLV  ");
		sql.append("         WHERE DLVCONTRATO = LTVCODIGO  ");
		sql.append("     ) RESCISAO,(  ");
		sql.append("     	SELECT COUNT(*)  ");
		sql.append("         FROM TGFFIN  ");
		sql.append("         WHERE TIMCONTRATOLTV = LTVCODIGO  ");
		sql.append("     ) PARCELA,(  ");
		sql.append("     	SELECT COUNT(*)  ");
		sql.append("         FROM TGFCAB  ");
		sql.append("         WHERE TIMCONTRATOLTV = LTVCODIGO  ");
		sql.append("     ) NOTA,(  ");
		sql.append("     	SELECT COUNT(*)  ");
		sql.append("         FROM TIMREN  ");
		sql.append("         WHERE RENCONTRATO = LTVCODIGO  ");
		sql.append("     ) RENEG,(  ");
		sql.append("     	SELECT COUNT(*)  ");
		sql.append("         FROM TIMTLV  ");
		sql.append("         WHERE TLVCONTRATO = LTVCODIGO  ");
		sql.append("     ) TRANSF  ");
		sql.append(" FROM TIMLTV  ");
		sql.append(" WHERE LTVCODIGO = ? ");
		
		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(sql.toString(), vo.getProperty("LTVCODIGO"), rset);
		query.execute();
		
		// When no TIMLTV row has this code, nothing is checked and the delete goes on.
		if(rset.getRows().isEmpty()) return;
		
		final Map<String, BigDecimal> row;
		row = (Map) rset.getRows().iterator().next();
		// Checks run in the listed order, and the first count above zero throws its own code,
		// TIM_E01642 through TIM_E01649. For example, a contract with no TIMLVC or TIMACM rows but
		// one TIMLVR row stops at TIM_E01644.
		if(BigDecimal.ZERO.compareTo(row.get("COMPRADOR")) < 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01642",
					new MGEModelException("Não é possível remover. Existe comprador vinculado a este contrato.") );
		}
		
		if(BigDecimal.ZERO.compareTo(row.get("ACUMULO")) < 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01643",
					new MGEModelException("Não é possível remover. Existe acumulo vinculado a este contrato.") );
		}
		
		if(BigDecimal.ZERO.compareTo(row.get("RENEGOCIACAO")) < 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01644",
					new MGEModelException("Não é possível remover. Existe renegociação vinculada a este contrato.") );
		}
		
		if(BigDecimal.ZERO.compareTo(row.get("RESCISAO")) < 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01645",
					new MGEModelException("Não é possível remover. Existe rescisão vinculada a este contrato.") );
		}
		
		if(BigDecimal.ZERO.compareTo(row.get("PARCELA")) < 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01646",
					new MGEModelException("Não é possível remover. Existe parcela vinculada a este contrato.") );
		}
		
		if(BigDecimal.ZERO.compareTo(row.get("NOTA")) < 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01647",
					new MGEModelException("Não é possível remover. Existe pedido/nota vinculada a este contrato.") );
		}
		
		if(BigDecimal.ZERO.compareTo(row.get("RENEG")) < 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01648",
					new MGEModelException("Não é possível remover. Existe renegociação de parcelas vinculada a este contrato.") );
		}
		
		if(BigDecimal.ZERO.compareTo(row.get("TRANSF")) < 0) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01649",
					new MGEModelException("Não é possível remover. Existe transferência vinculada a este contrato.") );
		}
	}

	/**
	 * Builds a new LogCadastroMgm on each call and points it at the entity's two inclusion columns
	 * and two alteration columns.
	 */
	private LogCadastroMgm getLogCad(PersistenceEvent event) {
		LogCadastroMgm log = new LogCadastroMgm(event);
		log.setFieldDhInclusao("LTVDHINCLUSAO");
		log.setFieldDhAlteracao("LTVDHALTERACAO");
		log.setFieldUsuInclusao("LTVUSUINCLUSAO");
		log.setFieldUsuAlteracao("LTVUSUALTERACAO");

		return log;
	}
}
