/*
 * Validates key records of a property before insert, update and delete, and cleans up the
 * property's waiting queue after a delete. Insert and update both check that the key has exactly
 * one location, an agency (IMBCODIGO) or a broker (CORCODIGO), and then that its status code fits
 * that location, its previous status and any waiting queue on the property. The status codes for
 * at agency, in visit and reserved are read from the "mge.tim" parameters on each call. Queue data
 * comes from ImovelChavesHelper, and every rejection is an MGEModelException registered through
 * SKError with its own error code.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.chaves.ImovelChavesHelper;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class TimImovelChavesListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO chaveVO = (DynamicVO) event.getVo();
		validarImobCorr(chaveVO);
		// Null modified fields send validarStatus down its insert branch, which only checks the
		// waiting queue.
		validarStatus(chaveVO, null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO chaveVO = (DynamicVO) event.getVo();
		validarImobCorr(chaveVO);
		// The modified fields give validarStatus the old STATCOD, so rules that depend on the
		// previous status apply only on update.
		validarStatus(chaveVO, event.getModifingFields());
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO chaveVO = (DynamicVO) event.getVo();
		BigDecimal statusEmVisita = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timcodstatvisit");
		BigDecimal facChave = chaveVO.asBigDecimal("FACCODIGO");
		BigDecimal statusChave = chaveVO.asBigDecimal("STATCOD");

		// Deletion is blocked only when the key is in visit status and a FAC is also linked; a key
		// in visit status with no FAC can be deleted.
		if (NumberUtil.igual(statusEmVisita, statusChave) && facChave != null) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00621",
					new MGEModelException("Retorne a visita da FAC " + facChave + " antes de excluir esta chave.")));
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {

		DynamicVO chaveVO = (DynamicVO) event.getVo();
		BigDecimal imvCod = chaveVO.asBigDecimal("IMVCODIGO");
		ImovelChavesHelper helper = new ImovelChavesHelper();

		// Sem chaves restantes, a fila de espera do imóvel é descartada
		if (helper.haFilaEspera(imvCod) && NumberUtil.igualZero(helper.quantChave(imvCod))) {
			Collection<WrapperVO> itensFilaColl = helper.getItensDaFila(imvCod);
			for (WrapperVO itemFila : itensFilaColl) {
				itemFila.remove();
			}
		}

	}

	/**
	 * Exactly one of IMBCODIGO and CORCODIGO must be set: both null raises E01523, both set raises
	 * E01522.
	 */
	private void validarImobCorr(DynamicVO chaveVO) throws Exception {

		Object imbCodigo = chaveVO.getProperty("IMBCODIGO");
		Object corCodigo = chaveVO.getProperty("CORCODIGO");

		if (imbCodigo == null && corCodigo == null) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01523",
					new MGEModelException("É necessário informar a localização da chave (Imobiliária ou Corretor)")));
		} else if (imbCodigo != null && corCodigo != null) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01522",
					new MGEModelException("Informe apenas uma localização para a chave (Imobiliária ou Corretor)")));
		}

	}

	/**
	 * A null modFields means an insert; otherwise the old STATCOD drives the update rules below.
	 */
	private void validarStatus(DynamicVO chaveVO, ModifingFields modFields) throws Exception {

		BigDecimal statusNaImobiliaria = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timcodstatimob");
		BigDecimal statusEmVisita = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timcodstatvisit");
		BigDecimal statusReservada = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timcodstatreser");

		BigDecimal status = chaveVO.asBigDecimal("STATCOD");
		Object imbCodigo = chaveVO.getProperty("IMBCODIGO");
		Object corCodigo = chaveVO.getProperty("CORCODIGO");

		// Chave na imobiliária ou reservada exige a imobiliária informada
		if ((NumberUtil.igual(status, statusNaImobiliaria) || NumberUtil.igual(status, statusReservada))
				&& imbCodigo == null) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01525",
					new MGEModelException("De acordo com o local da chave é necessário informar a imobiliária.")));
		}

		if (NumberUtil.igual(status, statusEmVisita) && corCodigo == null) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01524",
					new MGEModelException("De acordo com o local da chave é necessário informar o corretor")));
		}

		ImovelChavesHelper helper = new ImovelChavesHelper();
		BigDecimal imvCod = chaveVO.asBigDecimal("IMVCODIGO");

		if (modFields != null) {

			BigDecimal statusOld = (BigDecimal) modFields.getOldValue("STATCOD");

			// Moving a key out of reserved status into anything other than in visit is refused
			// while a queue exists. For example, a move from reserved to at agency with queued
			// FACs 10 and 12 lists "10" and "12", one per line.
			if (NumberUtil.igual(statusOld, statusReservada)
					&& !NumberUtil.igual(status, statusEmVisita) && helper.haFilaEspera(imvCod)) {
				StringBuilder facs = new StringBuilder();
				Collection<WrapperVO> itensFilaColl = helper.getItensDaFila(imvCod);
				for (WrapperVO itemFila : itensFilaColl) {
					facs.append(itemFila.asBigDecimal("FILFAC").toString() + "\r\n");
				}
				throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01529", new MGEModelException(
						"Não é possível alterar o local, pois esta chave está reservada pela(s) FAC(s):\r\n" + facs)));
			}

			else if (NumberUtil.igual(statusOld, statusEmVisita)) {

				BigDecimal facCod = chaveVO.asBigDecimal("FACCODIGO");
				if (facCod != null) {
					throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01528",
							new MGEModelException("Não é possível alterar o local, pois esta chave está em visita pela FAC"
									+ facCod)));
				}

				else if (helper.haFilaEspera(imvCod)
						&& !NumberUtil.igual(status, statusReservada)) {
					throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01527",
							new MGEModelException("Esta chave está reservada, só é possível alterar para o local nº "
									+ statusReservada)));
				}

			}

		}

		else if (!NumberUtil.igual(status, statusReservada) && helper.haFilaEspera(imvCod)) {

			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01526",
					new MGEModelException("Há uma fila de espera para este imóvel, insira a chave com o local nº "
							+ statusReservada)));

		}

	}

}
