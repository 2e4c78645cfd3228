/*
 * Checks the links between contracts and a renewal (TimRenovacao) by the stage codes of both.
 * Insert and delete load the parent renewal by CTRRENOVACAO and decide on its RCTESTAGIO. Update
 * decides on the link row's own CTRESTAGIO instead. Insert and update also stamp audit columns
 * through getLog.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TimRenovacaoContratoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.getLog(event).inserting();
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// findByPK receives CTRRENOVACAO unchanged, and the check below reads RCTESTAGIO from the
		// loaded renewal, not from this row.
		WrapperVO renovacaoVO = dwf.findByPK("TimRenovacao", vo.getProperty("CTRRENOVACAO"));

		// Valida se a renovacao ainda ta em cadastro
		if (!"CA".equals(renovacaoVO.get("RCTESTAGIO"))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01230", new MGEModelException(
					"Só é permitido vincular um contrato a uma renovação em estágio de \"Cadastro\""));
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		this.getLog(event).updating();
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();

		// Both stage locks below apply only when CTRESTAGIO itself is not part of this update, so
		// an update that changes the stage skips both checks.
		if (!modFields.isModifing("CTRESTAGIO")) {
			// In stage RE the seven listed fields are frozen. Changing any one of them throws,
			// with the stage's option label and the field labels in the message.
			if ("RE".equals(vo.asString("CTRESTAGIO"))) {
				String campos = new StringBuilder("CTRAPROVADO,CTRQTDMESES,CTRTXCORRECAO")
						.append(",CTRQTDMESESRENOVAR,CTRVALORALUGUEL").append(",CTRDIAVENCIMENTO,CTRNEGOCIACAO")
						.toString();
				if (modFields.isModifingAny(campos)) {
					String msg = "Em estágio de %s não é permitido alterar os campos %s.";
					msg = String.format(msg, MetaUtil.optionLabel("TIMCTR", "CTRESTAGIO", "RE"),
							MetaUtil.listFields("TimRenovacaoContrato", campos.split(",")));
					throw SKError.registry(TSLevel.ERROR, "TIM_E00942", new MGEModelException(msg));
				}
			}

			// In stage CN any update that leaves the stage unchanged is rejected, whatever fields
			// it touches.
			if ("CN".equals(vo.asString("CTRESTAGIO"))) {
				String msg = "Não é permitido alterar esta renovação de contrato em estágio de %s.";
				msg = String.format(msg, MetaUtil.optionLabel("TIMCTR", "CTRESTAGIO", "CN"));
				throw SKError.registry(TSLevel.ERROR, "TIM_E00942", new MGEModelException(msg));
			}
		}

		// Reached only when none of the checks above threw.
		event.getModifingFields().setReavaliate(true);

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {


		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		WrapperVO renovacaoVO = dwf.findByPK("TimRenovacao", vo.getProperty("CTRRENOVACAO"));
		String rctEstagio = renovacaoVO.asString("RCTESTAGIO");

		// Valida o estágio da renovação e do contrato antes de remover
		if ("CA".equals(rctEstagio) || (("EF".equals(rctEstagio) || "EP".equals(rctEstagio)) && !"RE".equals(vo.getProperty("CTRESTAGIO")))) {
			return;
		} else {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01231",
					new MGEModelException("S  permitido remover um contrato de uma renovao com estgio de \"Cadastro\", "
							+ "ou contratos pendentes, no aprovados, de uma renovao com estgio de \"Efetivada\"")); //$NON-NLS-1$
		}

	}

	/**
	 * Builds a new audit helper for each call, naming this entity's four audit columns.
	 */
	private LogCadastroMgm getLog(PersistenceEvent e) throws Exception {
		LogCadastroMgm logMgm = new LogCadastroMgm(e);
		logMgm.setFieldUsuInclusao("CTRCODUSUINCLUSAO");
		logMgm.setFieldUsuAlteracao("CTRCODUSUALTERACAO");
		logMgm.setFieldDhInclusao("CTRDHINCLUSAO");
		logMgm.setFieldDhAlteracao("CTRDHALTERACAO");
		return logMgm;
	}
}
