/*
 * Applies the stage guard used for new-installment rows to origin-installment rows, whose parent
 * TimRenegParcelas is found through REORENEG. Each hook reloads the parent and throws a registered
 * error when its stage forbids the operation.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

/**
 * Valida parcelas de origem da renegociação de acordo com seu estágio.
 * Evita adicionar novas parcelas de origem em um estágio não permitido.
 */
public class TimRenegParcelaOrigemListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// REORENEG holds the parent renegotiation's primary key, read fresh on each event.
		DynamicVO renegVO = dwf.findByPK("TimRenegParcelas", vo.getProperty("REORENEG"));

		// Stage EF or CN blocks the insert. Since a null stage becomes "" and "EF-CN".contains("")
		// is true, a parent with no stage is blocked too.
		if ("EF-CN".contains(StringUtils.getNullAsEmpty(renegVO.asString("RENESTAGIO")))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01176", new MGEModelException("Não é permitido alterar renegociação efetivada ou cancelada"));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO renegVO = dwf.findByPK("TimRenegParcelas", vo.getProperty("REORENEG"));

		// Same rule and substring test as insert, with a separate error code so the failing
		// operation can be told apart.
		if ("EF-CN".contains(StringUtils.getNullAsEmpty(renegVO.asString("RENESTAGIO")))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01177", new MGEModelException("Não é permitido alterar renegociação efetivada ou cancelada"));
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO renegVO = dwf.findByPK("TimRenegParcelas", vo.getProperty("REORENEG"));

		// Deletion is blocked only for EF, so origin rows may still be removed from a CN
		// renegotiation.
		if ("EF".contains(StringUtils.getNullAsEmpty(renegVO.asString("RENESTAGIO")))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01178", new MGEModelException("Não é permitido alterar renegociação efetivada"));
		}
	}

}
