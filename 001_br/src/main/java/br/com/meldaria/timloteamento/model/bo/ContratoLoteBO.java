/*
 * Business rules for a lot sale contract record: stage-change guards, required-field and date
 * checks, reajuste (readjustment) date handling, lot status updates and the price, financing and
 * installment calculations. Each instance wraps one contract DynamicVO. Its methods read that
 * record and write derived fields back into it. The calculators form a chain: calcVlrFechamento
 * fills LTVVALORFECHAMENTO and LTVTOTALDIFER, calcVlrFinanc turns them into LTVVLRFINANC, and
 * calcVlrParcela splits that into balloon, intermediate and regular installment values.
 * calcularContrato runs this chain for a stored contract and persists it, and validarCamposObrig
 * later checks the totals the chain wrote.
 */
package br.com.meldaria.timloteamento.model.bo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthorizationHelper;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state beyond the wrapped record, so one instance can run any mix of checks and
 * calculations on the same contract.
 */
public class ContratoLoteBO {

	/**
	 * Shared by every instance method. setProperty calls change this record in place. Of the shown
	 * code, only calcularContrato persists it; other callers must save it themselves.
	 */
	private DynamicVO vo;

	public ContratoLoteBO(DynamicVO contratoVO) {
		this.vo = contratoVO;
	}

	/**
	 * Runs every stage-change guard in order and throws an MGEModelException registered with
	 * SKError at the first one that fails, so only one message reaches the user. Old and new
	 * values come from modFields, while checks on the current value read vo.
	 */
	public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {

		//BLOQUEIA A ALTERAÇÃO DE CAMPOS ESPECIFICOS QUANDO O CONTRATO ESTIVER NO ESTÁGIO CO
		if ("CO".equals(modFields.getOldValue("LTVESTAGIO")) && "CO".equals(modFields.getNewValue("LTVESTAGIO"))) {
			// The fields frozen while the stage stays CO. The same comma list feeds both
			// isModifingAny and the split below, so a field added here is blocked and named in the
			// message.
			StringBuilder sb = new StringBuilder("LTVLOTE,LTVIMOBILIARIA");
			sb.append(",LTVRECAADM,LTVRECACORRETOR,LTVRECAFRANQUIA");
			sb.append(",LTVADIANTAMENTO,LTVENTRADA,LTVPARCELAS");
			sb.append(",LTVQTPPARDIF,LTVPARCARRAS,LTVPRIPARARRAS");
			sb.append(",LTVQTPPARENTRADA,LTVVENCPARENTRADA,LTVTABELAPRICE");
			sb.append(",LTVPRIMEIRAPARCELA,LTVINDICECORRECAO,LTVMAISJUROS");
			sb.append(",LTVPERIODICIDADE,LTVDTINICFINANC");
			sb.append(",LTVDTFINANCBANCO,LTVVLRFINANCBANCO");

			if (modFields.isModifingAny(sb.toString())) {
				// The split regex tolerates spaces around commas. The loop keeps only modified
				// fields that are in the frozen list, so the message names just the blocked ones
				// and not unrelated edits.
				List<String> fieldsList = Arrays.asList(sb.toString().split("\\s*,\\s*"));
				Set<String> fields = new HashSet<>(modFields.getModifingFields());
				for (String field : new HashSet<>(fields)) {
					if (!fieldsList.contains(field)) {
						fields.remove(field);
					}
				}
				String msg = "Quando o contrato estiver em estágio de %s os campos %s não podem ser alterados.";
				// The stage label is looked up from vo's current value, which equals the old value
				// here because the stage stayed CO.
				msg = String.format(msg, MetaUtil.optionLabel("TIMLTV", "LTVESTAGIO", vo.asString("LTVESTAGIO")), MetaUtil.listFields("TimContratoVendaLote", fields.toArray(new String[fields.size()])));
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00548", new MGEModelException(msg));
			}
		}

		//VALIDA MUDANÇA PARA O ESTÁGIO ES: NÃO PODE HAVER PARCELAS EM ABERTO
		if (modFields.isModifing("LTVESTAGIO") && "ES".equals(vo.asString("LTVESTAGIO"))) {

			// Counts receivable TGFFIN titles for this contract (RECDESP = 1), with the listed
			// TIMORIGEM values, not yet settled (DHBAIXA null), due today or later by day, and
			// with a positive NUFIN.
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT COUNT(*) COUNT  ");
			sql.append(" FROM TGFFIN  ");
			sql.append(" WHERE TIMCONTRATOLTV = ?  ");
			sql.append(" AND RECDESP = 1  ");
			sql.append(" AND TIMORIGEM IN ('FI','EN','PD','AR','AC','PI')  ");
			sql.append(" AND DHBAIXA IS NULL  ");
			sql.append(" AND TIMTRUNCDAY(DTVENCINIC) >= TIMTRUNCDAY(?)  ");
			sql.append(" AND NUFIN > 0 ");

			// Parameters bind in order: the contract code to TIMCONTRATOLTV, then the current date
			// to the due-date comparison.
			Object[] params = new Object[] { vo.asBigDecimal("LTVCODIGO"), TimTimeUtils.getNowDate() };

			ResultSetVisitor rset = new ResultSetVisitor();

			Query query = new Query(sql.toString(), params, rset);
			query.execute();

			// COUNT(*) always returns one row, so getFirstValue yields a number. Any count above
			// zero blocks the move to ES.
			if (((BigDecimal) rset.getFirstValue("COUNT")).intValue() > 0) {
				EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01162",
						new MGEModelException("Não é permitido mudar o campo \"" + meta.getFieldLabel("LTVESTAGIO") + "\" para \"" + meta.getFieldOptionLabel("LTVESTAGIO", "ES") + "\" por que ainda existem parcelas em aberto para este contrato."));
			}
		}

		//VALIDA MUDANÇA DE PARCELAS GERADAS PARA PROPOSTA CANCELADA
		if (modFields.isModifing("LTVESTAGIO") && "PC".equals(vo.asString("LTVESTAGIO")) && "S".equals(vo.asString("LTVGEROUPARCS"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01163",
					new MGEModelException("Não é permitido cancelar este contrato, as parcelas já foram geradas"));
		}

		//VALIDA MUDANÇA DE PROPOSTA CANCELADA PARA OUTRO ESTAGIO
		if (modFields.isModifing("LTVESTAGIO") && "PC".equals((modFields.getOldValue("LTVESTAGIO")))) {
			// Fires on any stage change whose old value is PC, so a contract never leaves PC
			// through this trigger.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01164",
					new MGEModelException("Não é permitido alterar estágio do contrato após o cancelamento da proposta"));
		}

		//VALIDA MUDANÇA DE GERAR PARCELAS PARA PROPOSTA CANCELADA
		if ("PC".equals(vo.asString("LTVESTAGIO")) && modFields.isModifing("LTVGEROUPARCS") && "S".equals(vo.asString("LTVGEROUPARCS"))) {
			// Covers the opposite order to the earlier PC check: the record is already PC and
			// LTVGEROUPARCS is being switched to S.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01165",
					new MGEModelException("Não é permitido gerar parcelas para uma proposta cancelada"));
		}

		//SÓ PERMITE MUDAR PARA O ESTAGIO PC A PARTIR DO ESTAGIO PR
		if (modFields.isModifing("LTVESTAGIO") && !"PR".equals(modFields.getOldValue("LTVESTAGIO")) && "PC".equals(modFields.getNewValue("LTVESTAGIO"))) {
			// Reached only when the new stage is PC and the old one is anything other than PR,
			// including null. Both labels are resolved so the message shows the attempted
			// transition.
			EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");

			String oldEstagio = meta.getFieldOptionLabel("LTVESTAGIO", modFields.getOldValueAsString("LTVESTAGIO"));
			String newEstagio = meta.getFieldOptionLabel("LTVESTAGIO", modFields.getNewValueAsString("LTVESTAGIO"));

			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01166",
					new MGEModelException("Não é permitido alterar o estágio do contrato de \"" + oldEstagio + "\" para \"" + newEstagio + "\"."));
		}

	}

	/**
	 * Field checks for a contract save. Many branches run only when LTVVLRFINANC is above 0.01,
	 * and several can be turned off by the timnaovalvlrfin parameter. Every failure throws an
	 * MGEModelException registered with SKError.
	 */
	public void validarCamposObrig(ModifingFieldsTrigger modFields) throws Exception {

		//A periodicidade não pode ser negativa
		if (vo.asInt("LTVPERIODICIDADE") < 0) {
			EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01167",
					new MGEModelException("É permitido apenas valores maiores ou igual a zero para o campo \"" + meta.getFieldLabel("LTVPERIODICIDADE") + "\"."));
		}

		EntityFacadeW dwf = EntityFacadeW.newDWF();

		// The lot and its loteamento are loaded even when LTVLOTE did not change, because the
		// minimum installment count further down comes from loteamVO.
		DynamicVO loteVO = dwf.findByPK("TimLote", vo.asBigDecimal("LTVLOTE"));
		DynamicVO loteamVO = dwf.findByPK("TimLoteamento", loteVO.asBigDecimal("LTELOTEAMENTO"));

		// The lot situation (DI or RR) and loteamento stage (CO) are only checked when the lot
		// reference changes, so an existing contract keeps its lot even if that lot's status has
		// moved on.
		if (modFields.isModifing("LTVLOTE")) {
			//Só pode ser informado lote com situação DI ou RR
			if (!"DI".equals(loteVO.asString("LTESITUACAO")) && !"RR".equals(loteVO.asString("LTESITUACAO"))) {
				EntityMetadata meta = new EntityMetadata("TimLote");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01168",
						new MGEModelException("Não é permitido informar um lote com o campo \"" + meta.getFieldLabel("LTESITUACAO") + "\" com valor diferente de \"" + meta.getFieldOptionLabel("LTESITUACAO", "DI") + "\"."));
			}
			//Só pode ser informado lote de loteamento no estagio CO
			if (!"CO".equals(loteamVO.asString("LOTESTAGIO"))) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01169",
						new MGEModelException("Não é permitido informar um lote de um loteamento com o campo \"" + meta.getFieldLabel("LOTESTAGIO") + "\" com valor diferente de \"" + meta.getFieldOptionLabel("LOTESTAGIO", "CO") + "\"."));
			}
		}

		//Verifica se foi informado a data do último reajuste
		if (vo.getProperty("LTVDTULTREAJUSTE") == null) {
			EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01170",
					new MGEModelException("O campo \"" + meta.getFieldLabel("LTVDTULTREAJUSTE") + "\" do contrato é obrigatório!"));
		}

		//Valida a data de inicio de carencia
		if (vo.getProperty("LTVDTINICFINANC") != null) {

			Timestamp dtVenda = TimeUtils.clearTime(vo.asTimestamp("LTVDATADAVENDA"));
			Timestamp dtInicioCarencia = TimeUtils.clearTime(vo.asTimestamp("LTVDTINICFINANC"));
			// End of the grace period is one month before the first installment. Example: first
			// installment on the 10th of a month gives an end on the 10th of the previous month.
			// All three dates have their time cleared, so the comparisons are by day.
			Timestamp dtFinalCarencia = TimTimeUtils.add(TimeUtils.clearTime(vo.asTimestamp("LTVPRIMEIRAPARCELA")), Calendar.MONTH, -1);

			// If the sale date falls after that end, there is less than a month between sale and
			// first installment, and no grace start is allowed.
			if (dtFinalCarencia.before(dtVenda)) {
				String campoInicioCarencia = MetaUtil.label("TimContratoVendaLote", "LTVDTINICFINANC");
				String campoDataVenda = MetaUtil.label("TimContratoVendaLote", "LTVDATADAVENDA");
				String campoDataPrimeiraParcela = MetaUtil.label("TimContratoVendaLote", "LTVPRIMEIRAPARCELA");

				String msg = "Favor limpar o campo %s, pois não é permitido informá-lo quando há menos de um mês de diferença entre a %s e a %s.";
				msg = String.format(msg, campoInicioCarencia, campoDataVenda, campoDataPrimeiraParcela);

				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00558", new MGEModelException(msg));
			}

			// The grace start must lie between the sale date and the end of the grace period,
			// inclusive at both ends; this check and the next one enforce the two bounds.
			if (dtFinalCarencia.before(dtInicioCarencia)) {
				String campoInicioCarencia = MetaUtil.label("TimContratoVendaLote", "LTVDTINICFINANC");

				String msg = "Favor limpar o campo %s ou informar uma data menor ou igual a data %s.";
				msg = String.format(msg, campoInicioCarencia, TimeUtils.formataDDMMYYYY(dtFinalCarencia));

				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00558", new MGEModelException(msg));
			}

			if (dtInicioCarencia.before(dtVenda)) {
				String campoInicioCarencia = MetaUtil.label("TimContratoVendaLote", "LTVDTINICFINANC");

				String msg = "Favor limpar o campo %s ou informar uma data maior ou igual a data %s.";
				msg = String.format(msg, campoInicioCarencia, TimeUtils.formataDDMMYYYY(dtVenda));

				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00558", new MGEModelException(msg));
			}
		}

		//Valida quantidade de parcelas
		if (vo.asDouble("LTVVLRFINANC") > 0.01) {

			//Realiza validação caso o valor das intermediárias ou balões seja maior que o valor a ser financiado
			BigDecimal vlrSaldoFinanc = vo.asBigDecimalOrZero("LTVVLRFINANC") //
					.subtract(vo.asBigDecimalOrZero("LTVVLRTOTALINTERMED")) //
					.subtract(vo.asBigDecimalOrZero("LTVVLRTOTALBALAO")); //

			// Negative balance means intermediates plus balloons exceed the amount financed. The
			// 0.01 tolerance absorbs rounding, and the parameter can switch the check off.
			if (vlrSaldoFinanc.doubleValue() < -0.01 && !MGEParameters.asBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timnaovalvlrfin")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01171",
						new MGEModelException("O valor das intermediárias e/ou balões somam um valor acima do valor a financiar."));
			}
			//Ou então, se existir saldo devedor do valor a financiar ou existir balões, valida a quantidade mínima de parcelas
			else if (vlrSaldoFinanc.doubleValue() > 0.01 || vo.asDouble("LTVVLRTOTALBALAO") > 0.01) {
				BigDecimal qtdMinima = loteamVO.asBigDecimal("LOTMINIMODEPARCELAS");

				// Below the loteamento minimum is allowed only for users with the qtdparcm
				// permission on the contract screen. Example: a minimum of 24 and LTVPARCELAS of
				// 12 throws for users without that permission.
				if (vo.asBigDecimalOrZero("LTVPARCELAS").compareTo(qtdMinima) < 0) {
					TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
					if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratovendalote", "qtdparcm")) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01172", new MGEModelException("A quantidade de parcelas não pode ser menor que \"(" + qtdMinima + ")\"."));
					}
				}

				// Regular installments are still required when a balance remains or balloons
				// exist, because balloons are only accepted up to the last installment's month.
				if (vo.asBigDecimalOrZero("LTVPARCELAS").compareTo(BigDecimal.ZERO) <= 0 && !MGEParameters.asBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timnaovalvlrfin")) {

					String msg = "O campo %s deve estar com um valor maior que zero.";
					msg = String.format(msg, MetaUtil.label("TimContratoVendaLote", "LTVPARCELAS"));

					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00558", new MGEModelException(msg));
				}

				//Valida o valor da parcela
				if (vo.asBigDecimalOrZero("LTVVALORPARCELA").compareTo(BigDecimal.ZERO) <= 0 && !MGEParameters.asBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timnaovalvlrfin")) {

					String msg = "O campo %s deve estar com um valor maior que zero. Valor calculado: %s";
					msg = String.format(msg, MetaUtil.label("TimContratoVendaLote", "LTVVALORPARCELA"), BigDecimalUtil.formatCurrency(vo.asBigDecimalOrZero("LTVVALORPARCELA"), 2));

					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00558", new MGEModelException(msg));
				}
			}

			//A data da primeira parcela é obrigatória
			if (vo.asTimestamp("LTVPRIMEIRAPARCELA") == null) {
				String msg = "O campo %s é obrigatório.";
				msg = String.format(msg, MetaUtil.label("TimContratoVendaLote", "LTVPRIMEIRAPARCELA"));
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00558", new MGEModelException(msg));
			}

			// The same list is reused for the next finder. It holds the contract code and the sale
			// date, bound in that order.
			List<Object> params = new ArrayList<Object>();
			params.add(vo.getProperty("LTVCODIGO"));
			params.add(vo.getProperty("LTVDATADAVENDA"));

			//Balões e intermediárias não podem vencer antes da data da venda
			Collection<WrapperVO> baloesColl = dwf.findByFinder("TimBalao", "BALCONTRATO=? AND TimTruncMonth(BALDTVENC) < TimTruncMonth(?)", params.toArray());
			// Balloons are compared by truncated month, so a balloon in the sale month passes.
			// Intermediates are compared by exact date, so one dated a day before the sale fails.
			Collection<WrapperVO> intermedColl = dwf.findByFinder("TimIntermediaria", "INTCONTRATO=? AND INTDTVENC < ?", params.toArray());

			if (baloesColl.size() > 0) {
				String msg = "O campo %s do contrato deve possuir uma data de mês anterior ou igual as do campo %s das parcelas balões.";
				msg = String.format(msg, MetaUtil.label("TimContratoVendaLote", "LTVDATADAVENDA"), MetaUtil.label("TimBalao", "BALDTVENC"));
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00558", new MGEModelException(msg));
			} else if (intermedColl.size() > 0) {
				String msg = "O campo %s do contrato deve possuir uma data anterior ou igual as do campo %s das parcelas intermediárias.";
				msg = String.format(msg, MetaUtil.label("TimContratoVendaLote", "LTVDATADAVENDA"), MetaUtil.label("TimIntermediaria", "INTDTVENC"));
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00558", new MGEModelException(msg));
			}

			//Nenhum balão pode vencer em mês posterior ao vencimento da ultima parcela
			//Obtem o vencimento da ultima parcela
			Timestamp dtVencUltima = TimTimeUtils.addMonths(vo.asTimestamp("LTVPRIMEIRAPARCELA"), vo.asInt("LTVPARCELAS") - 1);

			// dtVencUltima is the first installment plus LTVPARCELAS - 1 months; with 60
			// installments it is 59 months after the first. calcularParcelasBaloes uses the same
			// rule to skip later balloons.
			params.clear();
			params.add(vo.getProperty("LTVCODIGO"));
			params.add(dtVencUltima);

			baloesColl = dwf.findByFinder("TimBalao", "BALCONTRATO=? AND TimTruncMonth(BALDTVENC) > TimTruncMonth(?)", params.toArray());
			if (baloesColl.size() > 0) {
				String msg = "Existe uma parcela balão com mês de vencimento (%s) posterior ao mês de vencimento (%s) da última parcela de financiamento.";
				// Only the first offending balloon found is shown in the message.
				msg = String.format(msg, TimeUtils.formataDDMMYYYY(baloesColl.iterator().next().asTimestamp("BALDTVENC")), TimeUtils.formataDDMMYYYY(dtVencUltima));
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00558", new MGEModelException(msg));
			}
		}
	}

	/**
	 * Expects LTVDTULTREAJUSTE and LTVDATADAVENDA to be filled, as tratarDatasReajuste ensures.
	 * Checks run in order: last reajuste not before the sale, next reajuste (if set) not before
	 * the last one, and a next date required when the periodicity is positive.
	 */
	public void validarReajuste() throws Exception {
		//Valida data do último reajuste
		if (vo.asTimestamp("LTVDTULTREAJUSTE").before(vo.asTimestamp("LTVDATADAVENDA"))) {
			EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");

			StringBuilder msg = new StringBuilder();
			msg.append("Não é permitido definir o campo \"");
			msg.append(meta.getFieldLabel("LTVDTULTREAJUSTE"));
			msg.append("\" com uma data anterior a informada para o campo \"");
			msg.append(meta.getFieldLabel("LTVDATADAVENDA"));
			msg.append("\".");

			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00561", new MGEModelException(msg.toString()));

		}

		//Valida a data do próximo reajuste
		if (vo.getProperty("LTVPROXREAJUSTE") != null && vo.asTimestamp("LTVPROXREAJUSTE").before(vo.asTimestamp("LTVDTULTREAJUSTE"))) {
			EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");

			StringBuilder msg = new StringBuilder();
			msg.append("Não é permitido definir o campo \"");
			msg.append(meta.getFieldLabel("LTVPROXREAJUSTE"));
			msg.append("\" com uma data anterior a informada para o campo \"");
			msg.append(meta.getFieldLabel("LTVDTULTREAJUSTE"));
			msg.append("\".");

			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00561", new MGEModelException(msg.toString()));
		}

		//Obriga que tenha uma data de próximo reajuste se a periodicidade for maior que zero
		if (BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("LTVPERIODICIDADE")) < 0 && vo.getProperty("LTVPROXREAJUSTE") == null) {
			// A zero or empty periodicity means no readjustment, so LTVPROXREAJUSTE may stay
			// empty.
			EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01173",
					new MGEModelException("O campo \"" + meta.getFieldLabel("LTVPROXREAJUSTE") + "\" é obrigatório!"));
		}

	}

	/**
	 * Rejects the sale when another contract (different LTVCODIGO) for the same LTVLOTE is already
	 * in one of the listed stages. The check runs only when this contract's own stage matches the
	 * list.
	 */
	public void validarLoteJaVendido() throws Exception {
		//NÃO PODE VENDER UM LOTE JA VENDIDO
		String estagiosPosVenda = "AE,CO,CS,CP,EC,ES,JU,QI,SU,HI,SP";

		// The match is a substring test on the comma list. A null stage becomes an empty string,
		// which contains() always matches, so the query still runs for it.
		if (estagiosPosVenda.contains(StringUtils.getNullAsEmpty(vo.asString("LTVESTAGIO")))) {
			String fieldName = "LTVESTAGIO";
			String estagios[] = estagiosPosVenda.split(",");

			// Builds an OR chain of equality tests from the same list. The stage codes are inlined
			// as literals, while the two record values are bound as parameters.
			StringBuilder inClause = new StringBuilder(" AND (");
			inClause.append(fieldName);
			inClause.append("='");
			inClause.append(estagios[0]);
			inClause.append("'");

			if (estagios.length > 1) {
				for (int i = 1; i < estagios.length; i++) {
					inClause.append(" OR ");
					inClause.append(fieldName);
					inClause.append("='");
					inClause.append(estagios[i]);
					inClause.append("'");
				}
			}
			inClause.append(") ");

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT COUNT(*) QTD ");
			sql.append(" FROM TIMLTV ");
			sql.append(" WHERE LTVCODIGO != ? ");
			sql.append(" AND LTVLOTE = ? ");
			sql.append(inClause);

			List params = new ArrayList();
			params.add(vo.getProperty("LTVCODIGO"));
			params.add(vo.getProperty("LTVLOTE"));

			ResultSetVisitor rset = new ResultSetVisitor();

			Query query = new Query(sql.toString(), params.toArray(), rset);

			query.execute();

			// A QTD above zero means at least one other qualifying contract holds this lot.
			if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) < 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01174", new MGEModelException("Não é permitido vender um lote que já tenha sido vendido!"));
			}
		}
	}

	public void definirDtEmissEscritura(ModifingFieldsTrigger modFields) throws Exception {
		// Each change into ES stamps today's date with the time cleared, overwriting any previous
		// LTVEMISSAOCONTRATO.
		if (modFields.isModifing("LTVESTAGIO") && "ES".equals(vo.asString("LTVESTAGIO"))) {
			vo.setProperty("LTVEMISSAOCONTRATO", TimeUtils.clearTime(TimeUtils.getNow()));//seta a data atual, sem hora
		}
	}

	public void definirContrato() throws Exception {
		// A null, zero or negative LTVCONTRATO defaults to the record's own LTVCODIGO; a positive
		// value is kept.
		if (vo.asBigDecimal("LTVCONTRATO") == null || vo.asBigDecimal("LTVCONTRATO").compareTo(BigDecimal.ZERO) <= 0) {
			vo.setProperty("LTVCONTRATO", vo.asBigDecimal("LTVCODIGO"));
		}
	}

	public void calcPercDesconto() throws Exception {
		BigDecimal vlrLote = vo.asBigDecimalOrZero("LTVPRECODOLOTE");
		BigDecimal vlrDesconto = vo.asBigDecimalOrZero("LTVDESCONTO");

		if (BigDecimal.ZERO.compareTo(vlrLote) < 0 && BigDecimal.ZERO.compareTo(vlrDesconto) < 0) {
			// Percentage is discount divided by price (64-digit scale) times 100, rounded to 2
			// places. Example: 4000 / 100000 = 0.04, so the result is 4.00. The field is left
			// untouched when either value is zero or negative.
			vo.setProperty("LTVPERCDESCONTO", BigDecimalUtil.getRounded(BigDecimalUtil.divide(vlrDesconto, vlrLote, 64).multiply(new BigDecimal("100")), 2));
		}
	}

	/**
	 * Recomputes LTVPROXREAJUSTE from LTVDTULTREAJUSTE and LTVPERIODICIDADE through the static
	 * overload and always overwrites the field.
	 */
	public void calcProxReajuste() throws Exception {
		BigDecimal periodicidade = vo.asBigDecimal("LTVPERIODICIDADE");
		Timestamp dtProxReajuste = vo.asTimestamp("LTVPROXREAJUSTE");
		Timestamp dtUltReajuste = vo.asTimestamp("LTVDTULTREAJUSTE");

		dtProxReajuste = calcProxReajuste(dtUltReajuste, periodicidade);

		vo.setProperty("LTVPROXREAJUSTE", dtProxReajuste);
	}

	public void tratarDatasReajuste() throws Exception {
		// Before installments are generated, missing dates are derived forward: the last reajuste
		// defaults to the sale date, then the next one is computed from it.
		if (!"S".equals(vo.getProperty("LTVGEROUPARCS"))) {
			if (vo.getProperty("LTVDTULTREAJUSTE") == null) {
				vo.setProperty("LTVDTULTREAJUSTE", vo.getProperty("LTVDATADAVENDA"));
			}

			if (vo.getProperty("LTVPROXREAJUSTE") == null) {
				calcProxReajuste();
			}
		} //SE GEROU PARCELAS, A DATA DO PROXIMO REAJUSTE ESTIVER PREENCHIDA E A DATA DO ULT.REAJUSTE FOR NULA, PREENCHE A DATA DO ULT.REAJUSTE COM "PROXREAJUSTE - PERIODICIDADE",

		//SE A DATA DA VENDA É MAIOR QUE A DATA ULT.REAJUSTE PREENCHE A DATA ULT.REAJUSTE COM A DATA DA VENDA
		if ("S".equals(vo.getProperty("LTVGEROUPARCS"))) {
			if (vo.getProperty("LTVDTULTREAJUSTE") == null && vo.getProperty("LTVPROXREAJUSTE") != null && vo.asInt("LTVPERIODICIDADE") > 0) {
				// After generation, a missing last date is derived backwards from the next date.
				// Example: next reajuste 12 months after a given day with periodicity 12 gives
				// that given day.
				vo.setProperty("LTVDTULTREAJUSTE", TimTimeUtils.addMonths(vo.asTimestamp("LTVPROXREAJUSTE"), vo.asBigDecimalOrZero("LTVPERIODICIDADE").negate().intValue()));

				// The derived date is never allowed to fall before the sale date, which keeps
				// validarReajuste's first check from failing.
				if (vo.asTimestamp("LTVDTULTREAJUSTE").before(vo.asTimestamp("LTVDATADAVENDA"))) {
					vo.setProperty("LTVDTULTREAJUSTE", vo.getProperty("LTVDATADAVENDA"));
				}
			}

			if (vo.getProperty("LTVPROXREAJUSTE") == null) {
				calcProxReajuste();
			}
		}
		// Runs in both branches, so the filled-in dates are always validated before the method
		// returns.
		validarReajuste();
	}

	/**
	 * Keeps lot situations in step with the contract. loteVO is expected to be the contract's
	 * current lot and is persisted here when its situation changes.
	 */
	public void alterarEstagioLote(WrapperVO loteVO, ModifingFieldsTrigger modFields) throws Exception {
		//DEFINE A SITUAÇÃO DO LOTE DA VENDA ANTERIOR PARA DISPONIVEL
		if (modFields.isModifing("LTVLOTE") && modFields.getOldValue("LTVLOTE") != null) {
			// The previous lot goes back to DI only if it is still RE; lots in any other situation
			// are left as they are.
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO oldLoteVO = dwf.findEntityByPrimaryKey("TimLote", modFields.getOldValue("LTVLOTE"));
			if ("RE".equals(oldLoteVO.asString("LTESITUACAO"))) {
				oldLoteVO.setProperty("LTESITUACAO", "DI");
				oldLoteVO.persist();
			}
		}

		//DEFINE A SITUAÇÃO DO LOTE BASEADO NO ESTAGIO DA VENDA
		String estagioVenda = vo.asString("LTVESTAGIO");
		// Only PR and CO change the current lot (to RE and VE). Every other stage leaves its
		// situation unchanged.
		if ("PR".equals(estagioVenda)) {
			loteVO.setProperty("LTESITUACAO", "RE");
			loteVO.persist();
		} else if ("CO".equals(estagioVenda)) {
			loteVO.setProperty("LTESITUACAO", "VE");
			loteVO.persist();
		}
	}

	public void calcVlrFechamento(DynamicVO loteamentoVO) throws Exception {
		//CALCULO DO VLR DO FECHAMENTO E O VLR VENDIDO ATUALIZAR CONSIDERANDO AS DIFERENÇAS
		BigDecimal vlrLote = vo.asBigDecimalOrZero("LTVPRECODOLOTE");
		BigDecimal vlrFechamento = BigDecimal.ZERO;
		BigDecimal vlrVenda = BigDecimal.ZERO;
		BigDecimal vlrTotalDifer = BigDecimal.ZERO;

		// Sold value is price minus franchise, broker, administration and discount. Example:
		// 100000 - 2000 - 3000 - 1000 - 4000 = 90000. The closing value starts equal to it.
		vlrFechamento = vlrVenda = vlrLote.subtract(vo.asBigDecimalOrZero("LTVRECAFRANQUIA")) //
				.subtract(vo.asBigDecimalOrZero("LTVRECACORRETOR")).subtract(vo.asBigDecimalOrZero("LTVRECAADM")) //
				.subtract(vo.asBigDecimalOrZero("LTVDESCONTO")); //

		// When LOTGERARECA is not S, those three deductions move into LTVTOTALDIFER instead. With
		// the example, closing becomes 96000 and the difference 6000, while the sold value stays
		// 90000.
		boolean gerarPorDif = !"S".equals(loteamentoVO.getProperty("LOTGERARECA"));
		if (gerarPorDif) {
			vlrFechamento = vlrLote.subtract(vo.asBigDecimalOrZero("LTVDESCONTO"));
			vlrTotalDifer = vo.asBigDecimalOrZero("LTVRECAFRANQUIA") //
					.add(vo.asBigDecimalOrZero("LTVRECACORRETOR")) //
					.add(vo.asBigDecimalOrZero("LTVRECAADM")); //
		}

		vo.setProperty("LTVVALORFECHAMENTO", BigDecimalUtil.getRounded(vlrFechamento, 2));
		vo.setProperty("LTVPRECOVENDIDO", BigDecimalUtil.getRounded(vlrVenda, 2));
		vo.setProperty("LTVTOTALDIFER", BigDecimalUtil.getRounded(vlrTotalDifer, 2));
	}

	public void calcVlrFinanc() throws Exception {
		boolean ehPrice = "S".equals(vo.asString("LTVTABELAPRICE"));
		// LTVMAISJUROS is a percent, so 1 becomes a monthly rate of 0.01.
		BigDecimal txJuro = BigDecimalUtil.divide(vo.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100), 64);
		// Amount to finance is the closing value minus down payment, advance, LTVPOUPPARCELASVL,
		// the difference total and the bank-financed part. It depends on calcVlrFechamento having
		// already filled LTVVALORFECHAMENTO and LTVTOTALDIFER.
		BigDecimal vlrFinanciar = vo.asBigDecimalOrZero("LTVVALORFECHAMENTO") //
				.subtract(vo.asBigDecimalOrZero("LTVENTRADA")) //
				.subtract(vo.asBigDecimalOrZero("LTVADIANTAMENTO")) //
				.subtract(vo.asBigDecimalOrZero("LTVPOUPPARCELASVL")) //
				.subtract(vo.asBigDecimalOrZero("LTVTOTALDIFER")) //
				.subtract(vo.asBigDecimalOrZero("LTVVLRFINANCBANCO"));

		//APLICA A CARÊNCIA SOBRE O VALOR DO FINANCIAMENTO QUANDO HOUVER DATA DE INICIO DE CARÊNCIA
		Timestamp dtInicioCarencia = vo.asTimestamp("LTVDTINICFINANC");
		Timestamp dtVencPrimeira = vo.asTimestamp("LTVPRIMEIRAPARCELA");
		if (dtInicioCarencia != null) {
			// With a grace start date, VendaLoteHelper adjusts the amount for the period up to the
			// first installment, using the same rate and Price flag as the installments.
			vlrFinanciar = VendaLoteHelper.calcularCarencia(ehPrice, vlrFinanciar, dtInicioCarencia, dtVencPrimeira, txJuro);
		}
		vo.setProperty("LTVVLRFINANC", BigDecimalUtil.getRounded(vlrFinanciar, 2));
	}

	/**
	 * Splits LTVVLRFINANC into balloon, intermediate and regular installment parts and writes all
	 * three totals back. validarCamposObrig later reads the balloon and intermediate totals.
	 */
	public void calcVlrParcela() throws Exception {
		BigDecimal txJuro = BigDecimalUtil.divide(vo.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100), 64);
		boolean ehPrice = "S".equals(vo.asString("LTVTABELAPRICE"));
		BigDecimal vlrParcelar = vo.asBigDecimalOrZero("LTVVLRFINANC");
		BigDecimal qtdParc = vo.asBigDecimalOrZero("LTVPARCELAS");
		BigDecimal vlrBalaoTotal = BigDecimal.ZERO;
		BigDecimal vlrIntermedTotal = BigDecimal.ZERO;

		// With nothing meaningful to finance, the balloon and intermediate lookups are skipped and
		// both totals stay zero.
		if (vlrParcelar.doubleValue() > 0.01) {
			vlrBalaoTotal = calcularBalaoTotal();
			vlrIntermedTotal = calcularIntermedTotal();
		}

		// Balloons and intermediates are taken out at present value, so only the remainder is
		// spread over LTVPARCELAS.
		BigDecimal vlrFinanciamento = vlrParcelar.subtract(vlrBalaoTotal).subtract(vlrIntermedTotal);
		BigDecimal vlrParcela = VendaLoteHelper.calcularValorParcela(ehPrice, vlrFinanciamento, txJuro, qtdParc.intValue());

		vo.setProperty("LTVVLRTOTALBALAO", NumberUtil.round(vlrBalaoTotal));
		vo.setProperty("LTVVLRTOTALINTERMED", NumberUtil.round(vlrIntermedTotal));
		vo.setProperty("LTVVALORPARCELA", NumberUtil.round(vlrParcela));
	}

	/**
	 * Calcular todos os campos referente ao valores de um contrato
	 * @param ltvcodigo
	 * @throws Exception 
	 */
	public static void calcularContrato(BigDecimal ltvcodigo) throws Exception {
		//Calcular PRECOVENDIDO e VALORFECHAMENTO
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// Loads the contract, its lot and that lot's loteamento, then runs the calculators in
		// dependency order: closing before financing, and financing before the installment value.
		// The discount percentage is independent of that order. The changed contract is persisted
		// once at the end.
		WrapperVO contratoVO = dwf.findByPK("TimContratoVendaLote", ltvcodigo);
		DynamicVO loteVO = dwf.findByPK("TimLote", contratoVO.getProperty("LTVLOTE"));
		DynamicVO loteamentoVO = dwf.findByPK("TimLoteamento", loteVO.getProperty("LTELOTEAMENTO"));

		ContratoLoteBO contratoBO = new ContratoLoteBO(contratoVO);
		contratoBO.calcVlrFechamento(loteamentoVO);
		//Calcular VLRFINANC
		contratoBO.calcVlrFinanc();
		//Calcular PERCDESCONTO
		contratoBO.calcPercDesconto();
		//Calcular VALORPARCELA
		contratoBO.calcVlrParcela();

		contratoVO.persist();
	}

	/**
	 * Sums the present values (VLRAMORT) produced by calcularParcelasIntermed; the list's face
	 * values are not used here.
	 */
	public BigDecimal calcularIntermedTotal() throws Exception {
		List<Map<String, Object>> intermedColl = calcularParcelasIntermed();
		BigDecimal total = BigDecimal.ZERO;
		for (Map<String, Object> intermed : intermedColl) {
			total = total.add((BigDecimal) intermed.get("VLRAMORT"));
		}
		return total;
	}

	/**
	 * Builds one map per intermediate of this contract, holding its due date, face value, present
	 * value, interest part, type and a 1-based sequence number. Calling it makes no changes to vo.
	 */
	public List<Map<String, Object>> calcularParcelasIntermed() throws Exception {

		EntityFacadeW dwf = EntityFacadeW.newDWF();

		BigDecimal txJuro = BigDecimalUtil.divide(vo.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100), 64);
		boolean ehPrice = "S".equals(vo.asString("LTVTABELAPRICE"));
		// Discounting is measured from one month before the first installment, the same base the
		// balloons use.
		Timestamp dtBaseDescap = TimTimeUtils.addMonths(vo.asTimestamp("LTVPRIMEIRAPARCELA"), -1);

		// Sequence numbers follow the finder's iteration order, starting at 1.
		Collection<WrapperVO> intermedColl = dwf.findByFinder("TimIntermediaria", "INTCONTRATO=?", vo.getProperty("LTVCODIGO"));
		List<Map<String, Object>> intermediarias = new ArrayList<Map<String, Object>>();
		int n = 1;
		for (WrapperVO intermedVO : intermedColl) {
			BigDecimal vlrPresente;
			// Under Price each value is discounted by (1 + rate) raised to the month difference
			// from the base date. Example: rate 0.01, 2 months and face value 10201 give a present
			// value of 10000 and interest of 201. Otherwise the face value is amortized in full
			// with zero interest.
			if (ehPrice) {
				//vlrIntermed / ((1 + txJuro) ^ difMes(dtVencIntermed, dtBaseDescap))
				vlrPresente = NumberUtil.divide(BigDecimal.ONE, BigDecimal.valueOf(Math.pow((txJuro.add(BigDecimal.ONE)).doubleValue(), TimTimeUtils.getDifferenceInMonths(intermedVO.asTimestamp("INTDTVENC"), dtBaseDescap)))).multiply(intermedVO.asBigDecimalOrZero("INTVALOR"));
			} else {
				vlrPresente = intermedVO.asBigDecimalOrZero("INTVALOR");
			}

			Map<String, Object> intermed = new HashMap<String, Object>();
			intermed.put("DTVENC", intermedVO.asTimestamp("INTDTVENC"));
			intermed.put("DTVENCINIC", intermedVO.asTimestamp("INTDTVENC"));
			intermed.put("VLRDESDOB", intermedVO.asBigDecimalOrZero("INTVALOR"));
			intermed.put("VLRAMORT", NumberUtil.round(vlrPresente));
			intermed.put("VLRJURO", NumberUtil.round(intermedVO.asBigDecimalOrZero("INTVALOR").subtract(vlrPresente)));
			intermed.put("TIMPARCELA", BigDecimal.valueOf(n));
			intermed.put("TIMTIPOINTERMED", intermedVO.get("INTTIPOINTERMED"));
			intermediarias.add(intermed);

			n++;
		}

		return intermediarias;
	}

	/**
	 * Sums the present values (VLRAMORT) of the balloons accepted by calcularParcelasBaloes.
	 */
	public BigDecimal calcularBalaoTotal() throws Exception {
		List<Map<String, Object>> baloes = calcularParcelasBaloes();
		BigDecimal total = BigDecimal.ZERO;
		for (Map<String, Object> balao : baloes) {
			total = total.add((BigDecimal) balao.get("VLRAMORT"));
		}
		return total;
	}

	/**
	 * Same map layout as the intermediates but without TIMPARCELA or a type. Without installments
	 * no list is built and an empty one is returned.
	 */
	public List<Map<String, Object>> calcularParcelasBaloes() throws Exception {

		List<Map<String, Object>> baloes = new ArrayList<Map<String, Object>>();

		if (vo.asInt("LTVPARCELAS") <= 0) {
			return baloes;//Sem parcelas financiadas não tem como haver parcelas balão
		}

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		BigDecimal txJuro = BigDecimalUtil.divide(vo.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100), 64);
		boolean ehPrice = "S".equals(vo.asString("LTVTABELAPRICE"));
		Timestamp dtVencPrimeira = TimeUtils.clearTime(vo.asTimestamp("LTVPRIMEIRAPARCELA"));
		Timestamp dtBaseDescap = TimTimeUtils.addMonths(dtVencPrimeira, -1);
		// First installment date has its time cleared before the base date and last due date are
		// derived from it.
		Timestamp dtVencUltima = TimTimeUtils.addMonths(dtVencPrimeira, vo.asInt("LTVPARCELAS") - 1);

		Collection<WrapperVO> baloesColl = dwf.findByFinder("TimBalao", "BALCONTRATO=?", vo.getProperty("LTVCODIGO"));

		// Balloons whose truncated month falls after the last installment's month are skipped,
		// matching the rejection rule in validarCamposObrig.
		for (WrapperVO balaoVO : baloesColl) {
			//Só considera balões até a ultima data de vencimento de uma parcela financiada
			if (TimTimeUtils.truncMonth(balaoVO.asTimestamp("BALDTVENC")).after(TimTimeUtils.truncMonth(dtVencUltima))) {
				continue;
			}

			BigDecimal vlrPresente;
			if (ehPrice) {
				//vlrBalao / ((1 + txJuro) ^ difMes(dtVencBalao, dtBaseDescap))
				vlrPresente = NumberUtil.divide(BigDecimal.ONE, BigDecimal.valueOf(Math.pow(txJuro.add(BigDecimal.ONE).doubleValue(), TimTimeUtils.getDifferenceInMonths(balaoVO.asTimestamp("BALDTVENC"), dtBaseDescap)))).multiply(balaoVO.asBigDecimalOrZero("BALVALOR"));
			} else {
				vlrPresente = balaoVO.asBigDecimalOrZero("BALVALOR");
			}

			Map<String, Object> balao = new HashMap<String, Object>();
			balao.put("DTVENC", balaoVO.asTimestamp("BALDTVENC"));
			balao.put("DTVENCINIC", balaoVO.asTimestamp("BALDTVENC"));
			balao.put("VLRDESDOB", balaoVO.asBigDecimalOrZero("BALVALOR"));
			balao.put("VLRAMORT", NumberUtil.round(vlrPresente));
			balao.put("VLRJURO", NumberUtil.round(balaoVO.asBigDecimalOrZero("BALVALOR").subtract(vlrPresente)));

			baloes.add(balao);
		}

		return baloes;
	}

	public static Timestamp calcProxReajuste(Timestamp dtBase, BigDecimal periodicidade) {
		//Calcula a data do proximo reajuste
		if (dtBase == null || periodicidade == null || periodicidade.compareTo(BigDecimal.ZERO) <= 0) {
			// A null date, or a null, zero or negative periodicity, returns dtBase as given. This
			// leaves the next reajuste equal to the base date, or null when the base is null.
			return dtBase;
		}

		// Adds the periodicity as whole months, dropping any fraction through intValue, and clears
		// the time of day.
		return TimeUtils.clearTime(TimTimeUtils.addMonths(dtBase, periodicidade.intValue()));
	}

}
