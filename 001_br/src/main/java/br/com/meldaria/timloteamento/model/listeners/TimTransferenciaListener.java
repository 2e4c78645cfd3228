/*
 * Handles transfer records through their persistence events. The transfer fee is computed and
 * stored before insert, and buyers are imported once the row exists. Updates go through the BO's
 * change check. Deletion is allowed only in stage CA, and then the old-buyer and new-buyer rows
 * tied to the transfer are removed.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timloteamento.model.parcelaslote.transferencia.TransferenciaBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

public class TimTransferenciaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		TransferenciaBO transfBO = new TransferenciaBO(vo);
		// The fee is stored on the VO rounded to 2 decimal places before the row is written, so
		// the persisted value is the rounded one.
		vo.setProperty("TLVTXTRANSF", BigDecimalUtil.getRounded(transfBO.calcVlrTxTrans(), 2));

	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		TransferenciaBO transfBO = new TransferenciaBO(vo);
		// Runs after insert, so the transfer row already exists when its buyers are imported.
		transfBO.importarCompradores();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		TransferenciaBO transfBO = new TransferenciaBO(vo);
		// podeAlterar receives the VO with its modified-field set. Any result it returns is
		// discarded, so it can only stop the update by throwing.
		transfBO.podeAlterar(ModifingFieldsTrigger.forUpdate(vo, event.getModifingFields()));
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// The stage check runs first, so a transfer not in CA throws before any child rows are
		// removed.
		if (!"CA".equals(vo.asString("TLVESTAGIO"))) {
			EntityMetadata meta = new EntityMetadata("TimTransferencia");
			throw SKError.registry(TSLevel.ERROR, "TIM_E01147", new MGEModelException(
					"É permitido excluir apenas Transferências com estágio de \"" + meta.getFieldOptionLabel("TLVESTAGIO", "CA") + "\"."));
		}

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// Child rows are matched by contract plus transfer sequence (TLVSEQUENCIA), in the same
		// way for old buyers and new buyers.
		final FinderWrapper finderRemoveAntigos = new FinderWrapper("TimAntigoComprador", " TVPCONTRATO = ? AND TVPTRANSFERENCIA = ? ", new Object[] {
				vo.asBigDecimal("TLVCONTRATO"), vo.asBigDecimal("TLVSEQUENCIA") });

		dwf.removeByCriteria(finderRemoveAntigos);

		final FinderWrapper finderRemoveNovos = new FinderWrapper("TimNovoComprador", " TNPCONTRATO = ? AND TNPTRANSFERENCIA = ? ", new Object[] {
				vo.asBigDecimal("TLVCONTRATO"), vo.asBigDecimal("TLVSEQUENCIA") });

		dwf.removeByCriteria(finderRemoveNovos);

	}
}
