/*
 * Validates sales tax setup records on insert and update through one shared routine that stops at
 * the first broken rule. Checks run in a fixed order: optional numeric fields must be positive
 * when present, origin DQ needs a partner, types TR and CO each restrict which fields and origin
 * options are allowed, and without range mode a lot rate or value rate is needed. Each failure
 * builds its text with a MessageBuilder bound to the entity, appending field and option labels in
 * the order of the %s slots, and raises code TIM_E00215.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MessageBuilder;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class TimTaxasVendasListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validaCampos(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validaCampos(vo);
	}

	/**
	 * Returns normally only when every rule passes; each branch throws, so the builder only ever
	 * holds the labels of the one rule that fired.
	 */
	private void validaCampos(DynamicVO vo) throws Exception {

		MessageBuilder msg = new MessageBuilder();
		msg.useEntity("TimTaxasVendas");

		final String msgErroVlrMenorZero = "O campo %s quando informado deve ter um valor maior que zero.";
		final String msgErroVlrNaoDeveSerInfo = "Quando o campo %s está com a opção %s, o campo %s não deve ser informado.";
		final String msgErroVlrNaoInfo = "Não está implementada a opção %s para o campo %s .";

		String txcTipo = vo.asString("TXCTIPO");
		String txcOrigemParceiro = vo.asString("TXCORIGEMPARCEIRO");
		// TXCPORFAIXA goes through nullValue with "N" as the fallback, so an unset flag takes part
		// in the final rate check as N.
		String txcPorFaixa = StringUtilsImob.nullValue(vo.asString("TXCPORFAIXA"), "N");

		// Zero-defaulted copies are enough for the sign checks because each field's presence is
		// tested separately with getProperty.
		BigDecimal txcTaxaLote = vo.asBigDecimalOrZero("TXCTAXALOTE");
		BigDecimal txcTaxaValor = vo.asBigDecimalOrZero("TXCTAXAVALOR");

		// A null field passes, but 0 or a negative value fails; for example TXCQTDPARCELA = 0
		// gives a compareTo result of 0, which is <= 0, and throws.
		if ((vo.getProperty("TXCQTDPARCELA") != null) && (vo.asBigDecimalOrZero("TXCQTDPARCELA").compareTo(BigDecimal.ZERO) <= 0)) {
			msg.appendFieldLabel("TXCQTDPARCELA");
			msg.appendMsg(msgErroVlrMenorZero);
			throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
		}

		if ((vo.getProperty("TXCNROPARCELA") != null) && (vo.asBigDecimalOrZero("TXCNROPARCELA").compareTo(BigDecimal.ZERO) <= 0)) {
			msg.appendFieldLabel("TXCNROPARCELA");
			msg.appendMsg(msgErroVlrMenorZero);
			throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
		}

		if ((vo.getProperty("TXCTAXALOTE") != null) && (txcTaxaLote.compareTo(BigDecimal.ZERO) <= 0)) {
			msg.appendFieldLabel("TXCTAXALOTE");
			msg.appendMsg(msgErroVlrMenorZero);
			throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
		}

		if ((vo.getProperty("TXCTAXAVALOR") != null) && (txcTaxaValor.compareTo(BigDecimal.ZERO) <= 0)) {
			msg.appendFieldLabel("TXCTAXAVALOR");
			msg.appendMsg(msgErroVlrMenorZero);
			throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
		}

		// Labels are appended as origin field, DQ option label, then partner field, which fills
		// the three %s of the template in that order.
		if ((vo.getProperty("TXCPARCEIRO") == null) && "DQ".equals(txcOrigemParceiro)) {
			msg.appendFieldLabel("TXCORIGEMPARCEIRO");
			msg.appendFieldOptionLabel("TXCORIGEMPARCEIRO", txcOrigemParceiro);
			msg.appendFieldLabel("TXCPARCEIRO");
			msg.appendMsg("Quando o campo %s está com a opção %s, o campo %s deve ser informado.");
			throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
		}

		// For type TR, installment quantity and installment number must both be absent, and the
		// origin must be contained in "DQ-PB"; the first check that fails decides the message.
		if ("TR".equals(txcTipo)) {
			if (vo.getProperty("TXCQTDPARCELA") != null) {
				msg.appendFieldLabel("TXCTIPO");
				msg.appendFieldOptionLabel("TXCTIPO", txcTipo);
				msg.appendFieldLabel("TXCQTDPARCELA");
				msg.appendMsg(msgErroVlrNaoDeveSerInfo);
				throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
			} else if (vo.getProperty("TXCNROPARCELA") != null) {
				msg.appendFieldLabel("TXCTIPO");
				msg.appendFieldOptionLabel("TXCTIPO", txcTipo);
				msg.appendFieldLabel("TXCNROPARCELA");
				msg.appendMsg(msgErroVlrNaoDeveSerInfo);
				throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
			} else if (!StringUtilsImob.safeContains("DQ-PB", txcOrigemParceiro)) {
				// The option label is appended before the field label because this template names
				// the option first and the field second.
				msg.appendFieldOptionLabel("TXCORIGEMPARCEIRO", txcOrigemParceiro);
				msg.appendFieldLabel("TXCORIGEMPARCEIRO");
				msg.appendMsg(msgErroVlrNaoInfo);
				throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
			}
		}

		if ("CO".equals(txcTipo)) {
			if (!StringUtilsImob.safeContains("DQ-SC-GC-CC-PI", txcOrigemParceiro)) {
				msg.appendFieldOptionLabel("TXCORIGEMPARCEIRO", txcOrigemParceiro);
				msg.appendFieldLabel("TXCORIGEMPARCEIRO");
				msg.appendMsg(msgErroVlrNaoInfo);
				throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
			} else if (vo.asBigDecimalOrZero("TXCRECDESP").compareTo(BigDecimal.ONE) == 0) {
				msg.appendFieldOptionLabel("TXCRECDESP", vo.getProperty("TXCRECDESP").toString());
				msg.appendFieldLabel("TXCTIPO");
				msg.appendFieldOptionLabel("TXCTIPO", txcTipo);
				msg.appendMsg("Não está implementada a opção %s quando o campo %s está com a opção %s.");
				throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
			}
		}

		// With range mode off, at least one of the lot rate or the value rate must be above zero.
		// For example, both absent gives 0 and 0 and throws, while TXCTAXAVALOR = 5 alone passes.
		if ("N".equals(txcPorFaixa) && (txcTaxaLote.compareTo(BigDecimal.ZERO) <= 0) && (txcTaxaValor.compareTo(BigDecimal.ZERO) <= 0)) {
			msg.appendFieldLabel("TXCPORFAIXA");
			msg.appendFieldLabel("TXCTAXALOTE");
			msg.appendFieldLabel("TXCTAXAVALOR");
			msg.appendMsg("Quando o campo %s não está marcado, o campo %s ou %s, deve ser informado.");
			throw SKError.registry(TSLevel.ERROR, "TIM_E00215", new MGEModelException(msg.build()));
		}

	}

}
