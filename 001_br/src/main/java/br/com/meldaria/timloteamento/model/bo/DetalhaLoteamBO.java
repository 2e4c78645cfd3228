/*
 * Keeps an installment's financial record in step with the values computed for it in VIMCFI, and
 * prepares the detail entries behind those values. recalcularParcela reads the computed row. When
 * any value differs, it copies all of them, rounded to two places, and passes the record to
 * persistirVlrDesdob, which saves it. calcularValorLiquido nets detail entries by direction, and
 * definirRecebeRepassa turns a negative entry into a positive one.
 */
package br.com.meldaria.timloteamento.model.bo;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class DetalhaLoteamBO {

	/**
	 * When the query finds no row, nothing is loaded or saved, and the argument comes back as
	 * passed, possibly null.
	 */
	public static WrapperVO recalcularParcela(BigDecimal nuFin, WrapperVO finVO) throws Exception {

		final EntityFacadeW dwf = EntityFacadeW.newDWF();

		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT  ");
		sql.append(" 	C.LDTPARCELA, ");
		sql.append(" 	C.VLRJUROEMBUT, ");
		sql.append(" 	C.VLRMULTAEMBUT, ");
		sql.append(" 	C.VLRDESCEMBUT, ");
		sql.append(" 	C.VLRJURO, ");
		sql.append(" 	C.VLRMULTA, ");
		sql.append(" 	C.VLRDESC, ");
		sql.append(" 	C.VLRDESDOB, ");
		sql.append(" 	C.VLRJUROCT, ");
		sql.append(" 	C.VLRAMORTCT, ");
		sql.append(" 	C.VLRCORRMONET ");
		sql.append(" FROM VIMCFI C ");
		sql.append(" WHERE C.LDTPARCELA = ? ");

		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(dwf.getDWF(), sql.toString(), nuFin, rset);
		query.execute();

		if (rset.getRows().size() > 0) {
			// Only the first row is used; any further rows are ignored.
			Map<String, BigDecimal> row = (Map) rset.getRows().iterator().next();

			// The record is loaded only once a row exists; a record supplied by the caller is
			// modified and returned as the same instance.
			if (finVO == null) {
				finVO = dwf.findEntityByPrimaryKey("Financeiro", nuFin);
			}

			BigDecimal vlrJuroEmbut = row.get("VLRJUROEMBUT");
			BigDecimal vlrMultaEmbut = row.get("VLRMULTAEMBUT");
			BigDecimal vlrDescEmbut = row.get("VLRDESCEMBUT");
			BigDecimal vlrJuro = row.get("VLRJURO");
			BigDecimal vlrMulta = row.get("VLRMULTA");
			BigDecimal vlrDesc = row.get("VLRDESC");
			BigDecimal vlrDesdob = row.get("VLRDESDOB");
			BigDecimal vlrJuroCt = row.get("VLRJUROCT");
			BigDecimal vlrAmortCt = row.get("VLRAMORTCT");
			BigDecimal vlrCorrMonet = row.get("VLRCORRMONET");

			// Only updates the financial record when any value differs beyond the tolerance
			if (!NumberUtil.igual(finVO.asBigDecimalOrZero("VLRJUROEMBUT"), vlrJuroEmbut,
					BigDecimal.valueOf(0.005))
					|| !NumberUtil.igual(finVO.asBigDecimalOrZero("VLRMULTAEMBUT"),
							vlrMultaEmbut, BigDecimal.valueOf(0.005))
					|| !NumberUtil.igual(finVO.asBigDecimalOrZero("VLRDESCEMBUT"),
							vlrDescEmbut, BigDecimal.valueOf(0.005))
					|| !NumberUtil.igual(finVO.asBigDecimalOrZero("VLRJURO"), vlrJuro,
							BigDecimal.valueOf(0.005))
					|| !NumberUtil.igual(finVO.asBigDecimalOrZero("VLRMULTA"), vlrMulta,
							BigDecimal.valueOf(0.005))
					|| !NumberUtil.igual(finVO.asBigDecimalOrZero("VLRDESC"), vlrDesc,
							BigDecimal.valueOf(0.005))
					|| !NumberUtil.igual(finVO.asBigDecimalOrZero("VLRDESDOB"), vlrDesdob,
							BigDecimal.valueOf(0.005))
					|| !NumberUtil.igual(finVO.asBigDecimalOrZero("TIMVLRJUROCONTRATO"),
							vlrJuroCt, BigDecimal.valueOf(0.005))
					|| !NumberUtil.igual(finVO.asBigDecimalOrZero("TIMVLRAMORTCONTRATO"),
							vlrAmortCt, BigDecimal.valueOf(0.005))
					|| !NumberUtil.igual(finVO.asBigDecimalOrZero("TIMVLRCORRMONET"),
							vlrCorrMonet, BigDecimal.valueOf(0.005))) {
				// The view's VLRJUROCT, VLRAMORTCT and VLRCORRMONET go to the TIM-prefixed
				// contract columns, and all ten values are written, not just those that differ.
				finVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(vlrJuro, 2));
				finVO.setProperty("VLRMULTA", BigDecimalUtil.getRounded(vlrMulta, 2));
				finVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, 2));
				finVO.setProperty("VLRJUROEMBUT",
						BigDecimalUtil.getRounded(vlrJuroEmbut, 2));
				finVO.setProperty("VLRMULTAEMBUT",
						BigDecimalUtil.getRounded(vlrMultaEmbut, 2));
				finVO.setProperty("VLRDESCEMBUT",
						BigDecimalUtil.getRounded(vlrDescEmbut, 2));
				finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob, 2));
				finVO.setProperty("TIMVLRJUROCONTRATO",
						BigDecimalUtil.getRounded(vlrJuroCt, 2));
				finVO.setProperty("TIMVLRAMORTCONTRATO",
						BigDecimalUtil.getRounded(vlrAmortCt, 2));
				finVO.setProperty("TIMVLRCORRMONET",
						BigDecimalUtil.getRounded(vlrCorrMonet, 2));

				// No validation is requested here, so a zero or negative net value is saved as is.
				finVO = persistirVlrDesdob(nuFin, finVO, vlrDesdob);
			}
		}

		return finVO;

	}

	/**
	 * Adds LDTVALOR when LDTRECEBEDE is "I" and subtracts it when only LDTREPASSAPARA is "I",
	 * ignoring case; other entries are skipped, and an entry with both set to "I" is added.
	 * Example: 100 received and 30 passed on give 70; an empty collection gives zero.
	 */
	public static BigDecimal calcularValorLiquido(Collection<DynamicVO> ldtColl) throws Exception {
		BigDecimal vlrDesdob = BigDecimal.ZERO;

		for (DynamicVO ldtVO : ldtColl) {
			if ("I".equalsIgnoreCase(ldtVO.asString("LDTRECEBEDE"))) {
				vlrDesdob = vlrDesdob.add(ldtVO.asBigDecimalOrZero("LDTVALOR"));
			} else if ("I".equalsIgnoreCase(ldtVO.asString("LDTREPASSAPARA"))) {
				vlrDesdob = vlrDesdob.subtract(ldtVO.asBigDecimalOrZero("LDTVALOR"));
			}
		}

		return vlrDesdob;

	}

	public static WrapperVO persistirVlrDesdob(BigDecimal nuFin, WrapperVO finVO, BigDecimal vlrDesdob)
			throws Exception, PersistenceException {

		return persistirVlrDesdob(nuFin, finVO, vlrDesdob, false);

	}

	/**
	 * When validarVlrDesdob is true, an amount that is zero, negative or rounds to 0.00 is
	 * rejected before the record is loaded or changed.
	 */
	public static WrapperVO persistirVlrDesdob(BigDecimal nuFin, WrapperVO finVO, BigDecimal vlrDesdob,
			boolean validarVlrDesdob) throws Exception, PersistenceException {
		if (validarVlrDesdob
				&& BigDecimal.ZERO.compareTo(BigDecimalUtil.getRounded(vlrDesdob, 2)) >= 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01046", new MGEModelException(
					"O valor do desdobramento não pode ser menor ou igual a zero, Nro. Único: " + nuFin));
		}

		if (finVO == null) {
			finVO = EntityFacadeW.newDWF().findEntityByPrimaryKey("Financeiro", nuFin);
		}

		finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob, 2));

		boolean permAltFinPC = MGEParameters.requiredAsBoolean("mge.timlte",
				"br.com.meldaria.timloteamento.parametro.timpermaltpc");
		// The current session flag is read before it may be changed, defaulting to false, so it
		// can be put back after saving.
		boolean recalcJurosMulta = JapeSession.getPropertyAsBoolean(
				"br.com.meldaria.mgefin.model.services.recalculo.juros.multa", false);
		boolean ehComissao = "PC"
				.equals(finVO.asString("TIMORIGEM"));

		// Commission installments may be changed when the parameter allows it; the previous flag is restored afterwards
		if (permAltFinPC && ehComissao) {
			JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", true);
		}

		// The finally block restores the flag even when persist throws, so a failed save does not
		// leave recalculation switched on in the session.
		try {
			finVO.persist();
		} finally {
			JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", recalcJurosMulta);
		}

		return finVO;

	}

	/**
	 * Only a negative LDTVALOR is changed; zero or missing values leave the entry alone. Example:
	 * -50 with LDTRECEBEDE "I" becomes 50.00 with LDTREPASSAPARA "I", which calcularValorLiquido
	 * still nets as -50.
	 */
	public static void definirRecebeRepassa(DynamicVO detaVO) throws Exception {
		if (BigDecimal.valueOf(0).compareTo(detaVO.asBigDecimalOrZero("LDTVALOR")) > 0) {
			// Directions are swapped only when one side is "I", compared case-sensitively;
			// otherwise just the sign is dropped.
			if ("I".equals(detaVO.getProperty("LDTRECEBEDE"))
					|| "I".equals(detaVO.getProperty("LDTREPASSAPARA"))) {
				Object recebeDe = detaVO.getProperty("LDTRECEBEDE");
				Object repassaPara = detaVO.getProperty("LDTREPASSAPARA");
				detaVO.setProperty("LDTREPASSAPARA", recebeDe);
				detaVO.setProperty("LDTRECEBEDE", repassaPara);
			}

			detaVO.setProperty("LDTVALOR",
					BigDecimalUtil.getRounded(detaVO.asBigDecimalOrZero("LDTVALOR").abs(),
							2));
		}

	}

}
