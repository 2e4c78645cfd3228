/*
 * Restricts changes to parcel-origin records. Insert and update are refused unless the current
 * JapeSession carries the boolean property read below set to true. Delete looks up the linked
 * accumulation and refuses the removal when its stage matches "CN-EF", unless the session property
 * named by PERMITIR_REMOVER is true. Each refusal throws a registered MGEModelException with its
 * own error code.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

/**
 * Listener para TimParcelasOrigem
 */
public class TimParcelasOrigemListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * The session key is this class's fully qualified name plus ".permitirremover". Code that must
	 * delete parcels of a locked accumulation sets it in JapeSession before deleting.
	 */
	public static final String PERMITIR_REMOVER = TimParcelasOrigemListener.class.getName() + ".permitirremover";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.timlte.parcelaslote.acumulo.mainpulandoparcorig", false)) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01627", new MGEModelException("É permitido vincular uma parcela de original apenas por rotinas oficiais."));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.timlte.parcelaslote.acumulo.mainpulandoparcorig", false)) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01628", new MGEModelException("É permitido alterar uma parcela de original apenas por rotinas oficiais."));
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		// The accumulation is found by a two-part key: the record's ACOACUMULO and ACOCONTRATO
		// values, in that order.
		DynamicVO acmVO = EntityFacadeW.newDWF().findEntityByPrimaryKey("TimAcumuloParcelas", vo.asBigDecimal("ACOACUMULO"), vo.asBigDecimal("ACOCONTRATO"));

		//@formatter:off
		if (   "CN-EF".indexOf(StringUtils.getNullAsEmpty(acmVO.asString("ACMESTAGIO"))) > -1 &&
		      !JapeSession.getPropertyAsBoolean(PERMITIR_REMOVER, false)) {

			EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
			// The message shows the stage's option label from the TimAcumuloParcelas metadata, not
			// its raw code.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01629", new MGEModelException("Não é permitido remover parcelas de um acúmulo com estágio de \"" + meta.getFieldOptionLabel("ACMESTAGIO", acmVO.asString("ACMESTAGIO")) + "\"."));
		}
		//@formatter:on

	}

}
