/*
 * Checks, before a stage-option record is inserted or updated, that its origin and destination
 * fields are filled. It also checks that each holds one of the option values the data dictionary
 * defines for field LTVESTAGIO of table TIMLTV. Both hooks run the same private check, and the
 * first failed rule throws a registered MGEModelException, so the later rules are not evaluated.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.timimob.model.utils.MessageBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TimOpcaoEstagioListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaEstagio(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaEstagio(vo);
	}

	/**
	 * Order matters: the null checks come before the option lookup, so an empty field is reported
	 * as "must be filled" and never as "invalid option".
	 */
	private void validaEstagio(DynamicVO vo) throws Exception {

		if (vo.getProperty("OECOPCAOORIG") == null) {
			MessageBuilder msg = new MessageBuilder();
			msg.useEntity("TimOpcaoEstagio");
			msg.appendFieldLabel("OECOPCAOORIG");
			msg.appendMsg("O campo %s deve ser preenchido.");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00576", new MGEModelException(msg.build()));
		}

		if (vo.getProperty("OECOPCAODEST") == null) {
			MessageBuilder msg = new MessageBuilder();
			msg.useEntity("TimOpcaoEstagio");
			msg.appendFieldLabel("OECOPCAODEST");
			msg.appendMsg("O campo %s deve ser preenchido.");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00576", new MGEModelException(msg.build()));
		}

		// The allowed values are read from the dictionary and copied into a set on every call, so
		// changes to the field's options apply without restarting. An empty option list makes both
		// fields fail the checks below.
		Collection<FieldOption> optionsColl = DataDictionaryUtils.getFieldOptions("TIMLTV", "LTVESTAGIO");
		Set<String> optionsSet = new HashSet<>();
		for (FieldOption fieldOption : optionsColl) {
			optionsSet.add(fieldOption.getValue());
		}

		// The comparison uses the string form of each field, so the stored value must match an
		// option value exactly, case included.
		if (!optionsSet.contains(vo.asString("OECOPCAOORIG"))) {
			MessageBuilder msg = new MessageBuilder();
			msg.useEntity("TimOpcaoEstagio");
			msg.appendFieldLabel("OECOPCAOORIG");
			msg.appendMsg("A opção cadastrada para o campo %s não é valida.");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00576", new MGEModelException(msg.build()));
		}

		if (!optionsSet.contains(vo.asString("OECOPCAODEST"))) {
			MessageBuilder msg = new MessageBuilder();
			msg.useEntity("TimOpcaoEstagio");
			msg.appendFieldLabel("OECOPCAODEST");
			msg.appendMsg("A opção cadastrada para o campo %s não é valida.");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00576", new MGEModelException(msg.build()));
		}

	}

}
