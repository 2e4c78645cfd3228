/*
 * Rejects a manual installment insert on a lot sale contract unless its TIMORIGEM value appears in
 * a fixed comma-separated list of allowed origin codes. When it rejects, the error message shows
 * those codes as their option labels from the Financeiro metadata. A session is opened around the
 * check and closed in finally.
 */
package br.com.meldaria.timloteamento.model.crudlisteners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class TimParcelasLoteamentoCRUDListener extends CRUDServiceListenerAdapter {

	public void beforeInsert(DynamicVO vo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			String timOrigem = StringUtils.getNullAsEmpty(vo.asString("TIMORIGEM"));
			String tiposParcelaContrato = "PD,EN,FI,AR,PI,PC,FP,FB,AC,MF";
			// This is a substring test on the joined string. A null origin becomes an empty
			// string, and an empty string is contained in any string, so it passes.
			if (!tiposParcelaContrato.contains(timOrigem)) {
				EntityMetadata meta = new EntityMetadata("Financeiro");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00380", new MGEModelException(
						"Somente parcelas com tipo \"" + meta.getFieldOptionLabelList("TIMORIGEM", tiposParcelaContrato, ",")
								+ "\" podem ser inseridas manualmente a um contrato de venda de lote."));
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

}
