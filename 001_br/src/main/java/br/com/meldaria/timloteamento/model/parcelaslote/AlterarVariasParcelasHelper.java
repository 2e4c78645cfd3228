/*
 * Applies one bulk change request, a DadosAlteracao, to the open installments of a contract and
 * reports what changed. The request is first checked and its dates are cut to the day in place. If
 * the request releases installments, it is refused while any open PD or PC receivable exists for
 * the contract. Matching "Financeiro" records are then fetched in TIMPARCELA order and edited in
 * one pass: block or release, legal-department date, release within a renewal period, due dates
 * stepped monthly, and fee value. Each entity gets its edited value object back, and a text
 * summary of the per-change counts is returned.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AlterarVariasParcelasHelper {

	/**
	 * Facade shared by the methods here; buscaParcelasAlteraveis uses it to run the dynamic
	 * finder.
	 */
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

	/**
	 * Builds a parameterised where clause for open (DHBAIXA null) records with NUFIN above zero.
	 * Values go into params in the same order as their placeholders are appended.
	 */
	private Collection<PersistentLocalEntity> buscaParcelasAlteraveis(BigDecimal nroContrato, BigDecimal timParcela,
			Timestamp dataIni, Timestamp dataFim, Timestamp dtIniRenov, Timestamp dtFimRenov, String timOrigem)
			throws Exception {
		List params = new ArrayList();

		// Origins FI, EN, PD, AR and PC count only as receivables (RECDESP = 1); IT counts only as
		// a payable (RECDESP = -1).
		StringBuilder where = new StringBuilder();
		where.append(" ( (TIMORIGEM IN ('FI','EN','PD','AR','PC') AND RECDESP = 1) ");
		where.append(" OR (TIMORIGEM = 'IT' AND RECDESP = -1) ) ");
		// An empty origin string is treated the same as null, so no origin filter is added.
		if (StringUtils.getEmptyAsNull(timOrigem) != null) {
			where.append(" AND TIMORIGEM = ?  ");
			params.add(timOrigem);
		}
		where.append(" AND TIMCONTRATOLTV = ?  ");
		where.append(" AND DHBAIXA IS NULL  ");
		where.append(" AND NUFIN > 0 ");
		params.add(nroContrato);
		if (timParcela != null) {
			where.append(" AND TIMPARCELA >= ? ");
			params.add(timParcela);
		}
		// The plain due-date range is used only when the renewal range is incomplete; a complete
		// renewal range takes the branch below instead.
		if (dataIni != null && dataFim != null && (dtIniRenov == null || dtFimRenov == null)) {
			where.append(" AND DTVENCINIC >= TimTruncDay(?) AND DTVENCINIC <= TimTruncDay(?) ");
			params.add(dataIni);
			params.add(dataFim);
		}
		// Matches either range. If dataIni or dataFim is null, that first range compares against
		// SQL NULL and matches nothing, so only the renewal range selects rows.
		if (dtIniRenov != null && dtFimRenov != null) {
			where.append(" AND ( ( DTVENCINIC >= ? AND DTVENCINIC <= ? ) OR ( DTVENCINIC >= ? AND DTVENCINIC <= ? ) ) ");
			params.add(dataIni);
			params.add(dataFim);
			params.add(dtIniRenov);
			params.add(dtFimRenov);
		}

		FinderWrapper finder = new FinderWrapper("Financeiro", where.toString(), params.toArray());
		// The edit loop depends on this order: quantity limits take the lowest installment numbers
		// first, and stepped due dates follow it.
		finder.setOrderBy(" TIMPARCELA ASC ");

		return dwf.findByDynamicFinder(finder);
	}

	/**
	 * Returns null for null, so optional dates pass through unchanged.
	 */
	private Timestamp clearTime(Timestamp data) {
		if (data == null) {
			return null;
		}
		return TimeUtils.clearTime(data);
	}

	/**
	 * Changes the request: every date field is replaced by its time-cleared value before any check
	 * runs.
	 */
	private void validaDadosAlteracaoParcelas(DadosAlteracao dados) throws Exception {
		Timestamp hoje = TimTimeUtils.getNowDate();

		dados.dataIni = clearTime(dados.dataIni);
		dados.dataFim = clearTime(dados.dataFim);
		dados.dtDJur = clearTime(dados.dtDJur);
		dados.dtIniRenov = clearTime(dados.dtIniRenov);
		dados.dtFimRenov = clearTime(dados.dtFimRenov);
		dados.newDtVenc = clearTime(dados.newDtVenc);

		String tiposParcela = "FI,PC,EN,PD,AR,IT";
		// A null origin becomes "", and indexOf("") returns 0, so a missing origin passes this
		// check.
		if (tiposParcela.indexOf(StringUtils.getNullAsEmpty(dados.timOrigem)) == -1) {
			EntityMetadata meta = new EntityMetadata("Financeiro");
			throw SKError.registry(TSLevel.ERROR, "TIM_E01500", new MGEModelException(
					"Só é permitido alterar parcelas de \"" + meta.getFieldOptionLabelList("TIMORIGEM", tiposParcela, "\", \"") + "\"."));
		}

		// A null contract number is not rejected here; only a number of zero or below is.
		if (dados.nroContrato != null && dados.nroContrato.compareTo(BigDecimal.ZERO) <= 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01501", new MGEModelException("Número de contrato deve ser maior que zero."));
		}

		// At least one filter must be given: an installment number, a complete due-date period, or
		// an origin.
		if (dados.timParcela == null && ((dados.dataIni == null || dados.dataFim == null) && dados.timOrigem == null)) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01502", new MGEModelException(
					"É obrigatório informar a numeração, período de vencimento ou tipo de parcela do filtro."));
		}
		if (dados.timParcela != null && dados.timParcela.compareTo(BigDecimal.ZERO) < 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E00274", new MGEModelException("Identificador da Parcela deve ser maior ou igual a zero."));
		}
		if (dados.dataIni != null && dados.dataFim != null && dados.dataIni.after(dados.dataFim)) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01503",
					new MGEModelException("Data início não pode ser posterior a data fim do período de vencimento."));
		}

		if (dados.dtIniRenov != null && dados.dtFimRenov != null && dados.dtIniRenov.after(dados.dtFimRenov)) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01504",
					new MGEModelException("Data início não pode ser posterior a data fim do período de renovação."));
		}
		if (dados.newDtVenc != null && hoje.after(dados.newDtVenc)) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01505",
					new MGEModelException("Data vencimento proposta não pode ser anterior a data atual."));
		}
		if (dados.dtDJur != null && hoje.after(dados.dtDJur)) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01506",
					new MGEModelException("Data envio para jurídico não pode ser anterior a data atual."));
		}

		// Both ends of a renewal period must be today or later, and the start must not come after
		// the end.
		if (dados.dtIniRenov != null && dados.dtFimRenov != null && (hoje.after(dados.dtFimRenov) || hoje.after(dados.dtIniRenov))) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01507",
					new MGEModelException("As datas início e fim do período de renovação não podem ser anteriores a data atual."));
		}

		if (dados.qtdBoleto != null && dados.qtdBoleto.compareTo(BigDecimal.ZERO) <= 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E00280", new MGEModelException("Quantidade boletos deve ser maior que zero."));
		}
		if (dados.qtdDJur != null && dados.qtdDJur.compareTo(BigDecimal.ZERO) <= 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01508", new MGEModelException("Quantidade parcelas para DJUR inválida."));
		}
		if (dados.valorTarfifa != null && dados.valorTarfifa.compareTo(BigDecimal.ZERO) < 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E00282", new MGEModelException("Valor tarifa deve ser maior ou igual a zero."));
		}

	}

	/**
	 * Public entry point: validate, check the release precondition, find the records, edit them,
	 * and build the message. The returned builder holds either the counts or a not-found text.
	 */
	public StringBuilder alteraPersiteNovasParcelas(DadosAlteracao dados) throws Exception {
		validaDadosAlteracaoParcelas(dados);

		// Only a release request ("L") triggers this count; block requests skip it.
		if ("L".equalsIgnoreCase(dados.bloqLibBoleto)) {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT COUNT(*) COUNT ");
			sql.append(" FROM TGFFIN ");
			sql.append(" WHERE TIMCONTRATOLTV = ? ");
			sql.append(" AND RECDESP = 1 ");
			sql.append(" AND DHBAIXA IS NULL ");
			sql.append(" AND TIMORIGEM IN ('PD','PC') ");

			ResultSetVisitor rset = new ResultSetVisitor();
			Query query = new Query(sql.toString(), dados.nroContrato, rset);
			query.execute();

			// COUNT(*) without grouping returns exactly one row, so row 0 is always present; any
			// count above zero blocks the release.
			boolean pagouComissao = ((BigDecimal) ((Map) rset.getRows().get(0)).get("COUNT")).intValue() == 0;
			if (!pagouComissao) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01509", new MGEModelException(
						"Não é permitido desbloquear parcelas quando ainda existe(m) parcela(s) de comissão em aberto."));
			}
		}

		Collection<PersistentLocalEntity> parcelasList = buscaParcelasAlteraveis(dados.nroContrato, dados.timParcela, dados.dataIni, dados.dataFim,
				dados.dtIniRenov, dados.dtFimRenov, dados.timOrigem);

		StringBuilder msg = new StringBuilder("");

		int countQtdBoleto = 0;
		int countQtdDepJur = 0;
		int countQtdBloq = 0;
		int countQtdLib = 0;
		int countQtdLibRenov = 0;
		int countQtdDtVenc = 0;
		int countQtdDtVencOrig = 0;
		int countQtdVlrVendor = 0;

		if (!parcelasList.isEmpty()) {
			// Working due date. It starts at the requested date and advances after each
			// installment.
			Timestamp newDtVenc = dados.newDtVenc;
			int i = 0;
			for (PersistentLocalEntity finPLE : parcelasList) {
				DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
				// qtdBoleto caps how many installments are blocked or released, taken in
				// TIMPARCELA order. For example, with qtdBoleto 3 and 5 found, only the first
				// three change.
				if (dados.qtdBoleto != null && countQtdBoleto < dados.qtdBoleto.intValue() && "B".equalsIgnoreCase(dados.bloqLibBoleto)) {
					finVO.setProperty("TIMBLOQUEADA", VendaLoteHelper.validarBloqueioParcelas());
					countQtdBoleto++;
					countQtdBloq++;
				} else if (dados.qtdBoleto != null && countQtdBoleto < dados.qtdBoleto.intValue() && "L".equalsIgnoreCase(dados.bloqLibBoleto)) {
					finVO.setProperty("TIMBLOQUEADA", "N");
					countQtdBoleto++;
					countQtdLib++;
				}
				// The legal-department date is set on at most qtdDJur installments, and only when
				// bloqDJur is "L" and a date was given.
				if (dados.qtdDJur != null && dados.dtDJur != null && countQtdDepJur < dados.qtdDJur.intValue() && "L".equalsIgnoreCase(dados.bloqDJur)) {
					finVO.setProperty("TIMDATADEJUR", dados.dtDJur);
					countQtdDepJur++;
				}
				// DTVENCINIC is read before it may be overwritten below, and TIMBLOQUEADA is read
				// after this iteration's block or release. When renewal dates are set, the query
				// returned only rows with DTVENCINIC in a range, so dtVenc is non-null wherever
				// getTime is reached.
				Timestamp dtVenc = finVO.asTimestamp("DTVENCINIC");
				String bloq = finVO.asString("TIMBLOQUEADA");
				if (dados.dtIniRenov != null && dados.dtFimRenov != null && dtVenc.getTime() >= dados.dtIniRenov.getTime()
						&& dtVenc.getTime() <= dados.dtFimRenov.getTime() && "S".equalsIgnoreCase(bloq)) {
					finVO.setProperty("TIMBLOQUEADA", "N");
					countQtdLibRenov++;
				}

				// Each installment gets the current working date. DTVENCINIC is changed too only
				// when altDtVencInic is set.
				if (dados.newDtVenc != null) {
					finVO.setProperty("DTVENC", newDtVenc);
					countQtdDtVenc++;
					if (dados.altDtVencInic) {
						finVO.setProperty("DTVENCINIC", newDtVenc);
						countQtdDtVencOrig++;
					}
				}
				// Each date is the base date plus i months rather than a step from the previous
				// one. For example, a base of the 10th gives the 10th of the base month, then the
				// following month, then the month after.
				if (dados.newDtVenc != null) {
					i++;
					newDtVenc = clearTime(TimTimeUtils.addMonths(dados.newDtVenc, i));
				}

				if (dados.valorTarfifa != null) {
					finVO.setProperty("VLRVENDOR", dados.valorTarfifa);
					countQtdVlrVendor++;
				}

				// Returns the edited value object to its entity.
				finPLE.setValueObject((EntityVO) finVO);
			}

			msg.append("Entre as " + parcelasList.size() + " parcelas encontradas\n");
			// Marks the length after the header, so an unchanged length means no count line was
			// appended.
			int old = msg.length();
			if (countQtdBloq > 0) {
				// Counts are left-padded to two digits, e.g. 7 becomes "07"; larger counts keep
				// all their digits.
				msg.append(StringUtils.padl(String.valueOf(countQtdBloq), 2, '0') + " foram bloqueadas\n");
			}
			if (countQtdLib > 0) {
				msg.append(StringUtils.padl(String.valueOf(countQtdLib), 2, '0') + " foram liberadas\n");
			}
			if (countQtdDepJur > 0) {
				msg.append(StringUtils.padl(String.valueOf(countQtdDepJur), 2, '0') + " foram enviadas DJUR\n");
			}
			if (countQtdLibRenov > 0) {
				msg.append(StringUtils.padl(String.valueOf(countQtdLibRenov), 2, '0') + " foram liberadas (renovação)\n");
			}
			if (countQtdDtVenc > 0) {
				msg.append(StringUtils.padl(String.valueOf(countQtdDtVenc), 2, '0') + " tiveram vencimentos alterados\n");
			}
			if (countQtdDtVencOrig > 0) {
				msg.append(StringUtils.padl(String.valueOf(countQtdDtVencOrig), 2, '0') + " tiveram vencimentos originais alterados\n");
			}
			if (countQtdVlrVendor > 0) {
				msg.append(StringUtils.padl(String.valueOf(countQtdVlrVendor), 2, '0') + " tiveram Vlr. Vendor alterados\n");
			}
			// Records were found, but no change applied to any of them.
			if (old == msg.length()) {
				msg.append("nenhuma foi alterada");
			}
		} else {
			// The query returned nothing, so no edit loop ran and every counter is still zero.
			msg.append("Não foram encontradas parcelas para alteração obedecendo os critérios de filtro utilizados.");
		}

		return msg;
	}
}
