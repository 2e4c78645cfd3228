/*
 * Blocks changes to the detail lines of a lease termination once the parent termination is marked
 * as generated. Insert, update and delete all call permiteAlterarRemover. It loads the parent
 * TimRescisaoLoc by RCMRESCISAO and rejects the write when RECGEROURESCISAO is S. A session flag
 * under CANCELANDO_RESCISAO turns that check off. Updates of lines whose RCMORIGEMDESPESA is S
 * also may not touch the expense fields.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TimRescisaoLocDetalhamentosListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * Key of the JapeSession property that, when true, lets permiteAlterarRemover return without
	 * any checks. In this listener the key is only read, never set.
	 */
	public static final String CANCELANDO_RESCISAO = TimRescisaoLocDetalhamentosListener.class.getName()
			+ ".cancelandorescsiao";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.permiteAlterarRemover(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.permiteAlterarRemover(vo);

		ModifingFields modFields = event.getModifingFields();

		// Protege alteração de campos de despesa de detalhamento da rescisao que foi gerado despesa
		if ("S".equals(vo.asString("RCMORIGEMDESPESA"))) {
			String camposDespesaProtegidos = new StringBuilder() //
					.append("RCMGERADESP,RCMGERADESP,") //
					.append("RCMVALOR,RCMREPASSAPARA,RCMRECEBEDE,") //
					.append("RCMPARCDESP,RCMDTVENCDESP") //
					.toString();

			if (modFields.isModifingAny(camposDespesaProtegidos)) {
				String listFields = MetaUtil.listFields("TimRescisaoLocDetalhamentos",
						camposDespesaProtegidos.split(","));
				throw SKError.registry(TSLevel.ERROR, "TIM_E00994", new MGEModelException(
						String.format("Não é permitido alterar os campos %s em detalhamento origem de despesa.",
								listFields)));
			}
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.permiteAlterarRemover(vo);
	}

	private void permiteAlterarRemover(DynamicVO vo) throws Exception {

		// The flag counts as false when the session holds no value for the key.
		boolean cancelandoRescisao = JapeSession.getPropertyAsBoolean(CANCELANDO_RESCISAO, Boolean.FALSE);

		// cancelando a rescisao, nao precisa fazer validacoes
		if (cancelandoRescisao) {
			return;
		}

		DynamicVO recVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TimRescisaoLoc",
				vo.getProperty("RCMRESCISAO"));
		// bloqueia alterar se rescisão já foi gerada
		if ("S".equals(recVO.asString("RECGEROURESCISAO"))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E00995",
					new MGEModelException("Não é possível alterar uma rescisão efetivada."));
		}

	}

}
