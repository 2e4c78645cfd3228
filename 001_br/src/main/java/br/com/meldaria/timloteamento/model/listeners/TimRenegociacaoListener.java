/*
 * Enforces the rules for renegotiation records identified by LVRCODIGO and LVRCONTRATO. Insert
 * fills defaults and requires the contract in TimContratoVendaLote to have LTVGEROUPARCS equal to
 * S. It then has RenegociacaoBO compute the refinanced value, the interest and the installment
 * value, in that order. Update refuses rows whose old stage is CP or CA unless the session bypass
 * is true. It recomputes the same values when a listed financial field changes and checks stage
 * transitions against a map. Delete refuses CP and removes the TimBalaoReneg and TimIntermedReneg
 * rows of the same renegotiation and contract.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timloteamento.model.bo.RenegociacaoBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimRenegociacaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * JapeSession key read in beforeUpdate with a default of false. When true, rows already in CP
	 * or CA may still be updated.
	 */
	public static final String BYPASS_CANCELANDO = "br.com.meldaria.timloteamento.renegociacao.cancelando";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		RenegociacaoBO renegBO = new RenegociacaoBO(vo);

		// Defaults are applied before the contract check and the BO calculations, so the BO sees
		// LVRDATA, LVRDTPRIPARCELA and LVRPRIPARCELA filled.
		definirDefaults(vo);
		validarContratoSemParcelas(vo);

		// Same three calls in the same order as the recalculation in beforeUpdate.
		renegBO.calcVlrRefinanc();
		renegBO.calcVlrTxJuroReneg();
		renegBO.calcularVlrParcela();

		// Forced to AB after the calculations, replacing any value kept by definirDefaults.
		vo.setProperty("LVRESTAGIO", "AB");
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		RenegociacaoBO renegBO = new RenegociacaoBO(vo);

		ModifingFieldsTrigger modFields = ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields());

		String estagioOld = (String) modFields.getOldValue("LVRESTAGIO");
		String estagioNew = (String) modFields.getNewValue("LVRESTAGIO");

		boolean cancelando = JapeSession.getPropertyAsBoolean(BYPASS_CANCELANDO, false);

		// Não deixa alterar renegociação concluída ou cancelada
		if (("CP".equals(estagioOld) || "CA".equals(estagioOld)) && !cancelando) {
			String msg = "Renegociação com estágio de %s não pode ser alterada.";
			throw SKError.registry(TSLevel.ERROR, "TIM_E00767", new MGEModelException(String.format(msg, MetaUtil.optionLabel("TIMLVR", "LVRESTAGIO", estagioOld))));
		}

		StringBuilder fields = new StringBuilder();
		fields.append("LVRDATA,LVRJUROS,LVRVALOREMABERTO,LVRVLPAGORENEGOC,LVRDESCONTO");
		fields.append(",LVRVLRBANCODIFER,LVRFECHAMENTOBANCO,LVRVLRBANCOFECHADO");
		fields.append(",LVRDTPRIPARCELA,LVRQTDPARCELAS");
		// Recalculates only when at least one of these comma-separated fields is in the modified
		// set.
		if (modFields.isModifingAny(fields.toString())) {

			renegBO.calcVlrRefinanc();
			renegBO.calcVlrTxJuroReneg();
			renegBO.calcularVlrParcela();
		}

		// Valida fluxo de estágios
		if (modFields.isModifing("LVRESTAGIO")) {
			// Repeated keys replace earlier puts, so the effective map is AB to "EF,CP,CA", EF to
			// "CP", CP to "CA" and CA to "CA".
			Map<String, String> fluxo = new HashMap<String, String>();
			fluxo.put("AB", "AB");
			fluxo.put("AB", "EF,CP,CA");
			fluxo.put("EF", "EF");
			fluxo.put("EF", "CP");
			fluxo.put("CP", "CP");
			fluxo.put("CP", "CA");
			fluxo.put("CA", "CA");

			// An old stage absent from the map, such as null, skips the transition check entirely.
			if (fluxo.containsKey(estagioOld)) {
				String estagiosNovos = fluxo.get(estagioOld);
				// Membership is a substring test on the comma list. From AB, EF passes because
				// "EF,CP,CA" contains it; from EF, only CP passes.
				if (!estagiosNovos.contains(estagioNew)) {
					String msg = "É permitido apenas alterar o estágio de %s para um destes %s.";
					List<Object> args = new ArrayList<Object>();
					args.add(MetaUtil.optionLabel("TIMLVR", "LVRESTAGIO", estagioOld));
					args.add(MetaUtil.listOptions("TIMLVR", "LVRESTAGIO", estagiosNovos.split(",")));
					throw SKError.registry(TSLevel.ERROR, "TIM_E00768", new MGEModelException(String.format(msg, args.toArray())));
				}
			}
		}

		// Marks the fields for reavaliation after any recalculation above.
		modFields.setReavaliate(true);

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Não deixa remover renegociação concluída
		DynamicVO vo = (DynamicVO) event.getVo();
		// Only CP is refused. Every other stage reaches the child deletions below.
		if ("CP".equals(vo.asString("LVRESTAGIO"))) {
			String msg = "É permitido excluir apenas renegociações nos estágios de: %s.";
			msg = String.format(msg, MetaUtil.listOptions("TIMLVR", "LVRESTAGIO", new String[] { "AB", "CA" }));
			throw SKError.registry(TSLevel.ERROR, "TIM_E00769", new MGEModelException(msg));
		}

		// apaga balões e intermediárias associados a essa renegociação
		EntityFacadeW dwf = EntityFacadeW.newDWF();

		// Child rows are matched on both renegotiation code and contract, and removed while the
		// renegotiation row still exists.
		dwf.removeByCriteria("TimBalaoReneg", "BARRENEG=? AND BARCONTRATO=?",
				new Object[] { vo.getProperty("LVRCODIGO"), vo.getProperty("LVRCONTRATO") });

		dwf.removeByCriteria("TimIntermedReneg", "INRRENEG=? AND INRCONTRATO=?",
				new Object[] { vo.getProperty("LVRCODIGO"), vo.getProperty("LVRCONTRATO") });

	}

	/**
	 * Only null fields are filled, so values given by the caller are kept.
	 */
	private void definirDefaults(DynamicVO vo) throws Exception {
		if (vo.asTimestamp("LVRDATA") == null) {
			vo.setProperty("LVRDATA", TimeUtils.getNow());
		}

		if (vo.asString("LVRESTAGIO") == null) {
			vo.setProperty("LVRESTAGIO", "AB");
		}

		if (vo.asTimestamp("LVRDTPRIPARCELA") == null) {
			vo.setProperty("LVRDTPRIPARCELA", TimeUtils.getNow());
		}

		if (vo.asBigDecimal("LVRPRIPARCELA") == null) {
			vo.setProperty("LVRPRIPARCELA", BigDecimal.ONE);
		}
	}

	private void validarContratoSemParcelas(DynamicVO vo) throws Exception {
		// bloqueio renegociação de contratos sem parcelas
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
		DynamicVO contratoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", vo.asBigDecimal("LVRCONTRATO"));
		// Any value other than S, including null, blocks the insert.
		if (!"S".equals(contratoVO.asString("LTVGEROUPARCS"))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01251", new MGEModelException("Não foram geradas parcelas para o contrato desta Renegociação."));
		}
	}

}
