/*
 * Validates the guarantor rows of a lease, running the same check on insert and on update: when
 * LCFESTAGIO equals 1, LCFCANCELAMENTO must be filled, or TIM_E01641 is raised.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Validações sobre o fiador da locação
 */
public class TimLocacaoFiadorListener extends PersistenceEventAdapter {
	/**
	 * The field names are kept as constants because each one is used both to read the vo and to
	 * look up labels in the TimLocacaoFiador metadata.
	 */
	private static final String LCFESTAGIO = "LCFESTAGIO";
	private static final String LCFCANCELAMENTO = "LCFCANCELAMENTO";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		camposObrigatorios(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		camposObrigatorios(vo);
	}

	/**
	 * Verifica campos obrigatórios
	 * 
	 * @param vo
	 * @throws Exception
	 */
	private void camposObrigatorios(DynamicVO vo) throws Exception {
		EntityMetadata meta = new EntityMetadata("TimLocacaoFiador");

		BigDecimal estagio = vo.asBigDecimal(LCFESTAGIO);
		Timestamp dtExoneracao = vo.asTimestamp(LCFCANCELAMENTO);

		// compareTo ignores scale, so an estagio of 1.00 also matches. The message shows the
		// stage's option label and the cancellation field's label.
		if (new BigDecimal(1).compareTo(estagio) == 0 && dtExoneracao == null) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01641",
					new MGEModelException("Quando o estágio for \""
							+ meta.getFieldOptionLabel(LCFESTAGIO, estagio.toString())
							+ "\" é obrigatório informar o campo \"" + meta.getFieldLabel(LCFCANCELAMENTO) + "\"."));
		}
	}
	


}
