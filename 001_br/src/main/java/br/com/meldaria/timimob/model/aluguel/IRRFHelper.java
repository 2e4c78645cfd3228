/*
 * Computes a withholding-tax amount for a revenue value from a bracket table in TFPFAI, selected
 * by the configured CODTAB and TIPOTAB. The configuration parameters are read when the object is
 * created, and the constructor also loads the detail-type record named by a parameter. Each call
 * to calcular resets the state and fills valor, referencia and existeMesReferencia from the
 * bracket it finds, so the getters reflect only the most recent call. A single instance keeps this
 * state between calls, so it should not be shared across concurrent calculations.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.LocacaoTimeUtils;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class IRRFHelper {
	/**
	 * Starts at zero and is reset at the start of every calcular call. It stays zero when no
	 * bracket matches, and it can be negative when the deduction is larger than the computed
	 * percentage.
	 */
	private BigDecimal valor = BigDecimal.ZERO;
	private Timestamp referencia;
	/**
	 * True only when the table used has a reference that LocacaoTimeUtils.differenceInMonths puts
	 * zero months away from the search date.
	 */
	private boolean existeMesReferencia = false;
	private EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
	private DynamicVO historicoIRRFVO;
	/**
	 * Configured table code and type. Both appear as bind parameters in every query this class
	 * runs.
	 */
	private BigDecimal paramCodTabIRRF = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcodtabirrf");
	private String paramTipoTabIRRF = MGEParameters.requiredAsString("mge.tim", "br.com.meldaria.timimob.parametro.timtipotabirrf");
	private BigDecimal paramHistIRRF = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlirrf");
	/**
	 * A missing parameter becomes 0 through getValueOrZero. The value is kept as a double only so
	 * getValor can compare against it.
	 */
	private double paramVlrMinCalIRF = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();

	public IRRFHelper() throws Exception {
		historicoIRRFVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TimTipoDetalhamento", paramHistIRRF);
	}

	public void calcular(BigDecimal vlrReceita, Timestamp dataBusca) throws Exception {
		// Clears the previous result first, so a call that finds no bracket does not leave stale
		// values behind.
		valor = BigDecimal.ZERO;
		referencia = null;
		existeMesReferencia = false;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		NativeSql queFaixaIRRF = null;
		NativeSql queExisteFaixaIRRF = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			queFaixaIRRF = new NativeSql(jdbc);
			queFaixaIRRF.appendSql(" SELECT VALOR1,VALOR2, REFERENCIA ");
			queFaixaIRRF.appendSql(" FROM TFPFAI FAI ");
			queFaixaIRRF.appendSql(" WHERE FAI.CODTAB = ? ");
			queFaixaIRRF.appendSql(" AND FAI.TIPOTAB = ?  ");
			// The outer query pins the newest table version whose reference day is on or before
			// the search day. The LIMFAIXA subquery repeats that version filter, so the smallest
			// limit at or above the revenue is taken from that same version.
			queFaixaIRRF.appendSql(" AND FAI.REFERENCIA = (SELECT MAX(REFERENCIA)  ");
			queFaixaIRRF.appendSql("                       FROM TFPFAI FAI2  ");
			queFaixaIRRF.appendSql("                       WHERE FAI2.CODTAB = FAI.CODTAB  ");
			queFaixaIRRF.appendSql("                       AND FAI2.TIPOTAB = FAI.TIPOTAB  ");
			queFaixaIRRF.appendSql("                       AND TimTruncDay(FAI2.REFERENCIA) <= TimTruncDay(?)  ) ");
			queFaixaIRRF.appendSql(" AND FAI.LIMFAIXA = (SELECT MIN(LIMFAIXA)  ");
			queFaixaIRRF.appendSql("                     FROM TFPFAI FAI2  ");
			queFaixaIRRF.appendSql("                     WHERE FAI2.CODTAB = FAI.CODTAB  ");
			queFaixaIRRF.appendSql("                     AND FAI2.TIPOTAB = FAI.TIPOTAB  ");
			queFaixaIRRF.appendSql("                     AND LIMFAIXA >= ?   ");
			queFaixaIRRF.appendSql("                     AND FAI2.REFERENCIA = (SELECT MAX(REFERENCIA)  ");
			queFaixaIRRF.appendSql("                                            FROM TFPFAI FAI3  ");
			queFaixaIRRF.appendSql("                                            WHERE FAI3.CODTAB = FAI2.CODTAB  ");
			queFaixaIRRF.appendSql("                                            AND FAI3.TIPOTAB = FAI2.TIPOTAB  ");
			queFaixaIRRF.appendSql("                                            AND TimTruncDay(FAI3.REFERENCIA) <= TimTruncDay(?))) ");
			MacroTranslator.translate(queFaixaIRRF.getSqlBuf());
			queFaixaIRRF.addParameter(paramCodTabIRRF);
			queFaixaIRRF.addParameter(paramTipoTabIRRF);
			queFaixaIRRF.addParameter(TimTimeUtils.truncDay(dataBusca));
			// The revenue is rounded only for the SQL comparison. The tax itself is computed from
			// the unrounded vlrReceita.
			queFaixaIRRF.addParameter(vlrReceita.round(MathContext.DECIMAL64));
			queFaixaIRRF.addParameter(TimTimeUtils.truncDay(dataBusca));
			rset = queFaixaIRRF.executeQuery();
			if (rset.next()) {
				BigDecimal percIRRF = rset.getBigDecimal("VALOR1");
				BigDecimal deducIRRF = rset.getBigDecimal("VALOR2");
				// valor = VALOR1 × revenue / 100 − VALOR2. For example, revenue 1000 with VALOR1
				// 15 and VALOR2 100 gives 150 − 100 = 50.
				valor = BigDecimalUtil.divide(percIRRF.multiply(vlrReceita), new BigDecimal(100), 64).subtract(deducIRRF);
				referencia = rset.getTimestamp("REFERENCIA");
				int difMeses = LocacaoTimeUtils.differenceInMonths(dataBusca, referencia);
				if (difMeses == 0) {
					existeMesReferencia = true;
				}
			} else {
				// The first result set is closed before the variable is reused, because the
				// finally block only closes whatever rset holds last.
				JdbcUtils.closeResultSet(rset);
				rset = null;
				queExisteFaixaIRRF = new NativeSql(jdbc);
				queExisteFaixaIRRF.appendSql(" SELECT * ");
				queExisteFaixaIRRF.appendSql(" FROM TFPFAI FAI ");
				queExisteFaixaIRRF.appendSql(" WHERE FAI.CODTAB = ? ");
				queExisteFaixaIRRF.appendSql(" AND FAI.TIPOTAB = ?  ");
				queExisteFaixaIRRF.appendSql(" AND FAI.REFERENCIA = (SELECT MAX(REFERENCIA)  ");
				queExisteFaixaIRRF.appendSql("                       FROM TFPFAI FAI2  ");
				queExisteFaixaIRRF.appendSql("                       WHERE FAI2.CODTAB = FAI.CODTAB  ");
				queExisteFaixaIRRF.appendSql("                       AND FAI2.TIPOTAB = FAI.TIPOTAB  ");
				queExisteFaixaIRRF.appendSql("                       AND TimTruncDay(FAI2.REFERENCIA) <= TimTruncDay(?)  ) ");
				MacroTranslator.translate(queExisteFaixaIRRF.getSqlBuf());
				queExisteFaixaIRRF.addParameter(paramCodTabIRRF);
				queExisteFaixaIRRF.addParameter(paramTipoTabIRRF);
				queExisteFaixaIRRF.addParameter(TimTimeUtils.truncDay(dataBusca));
				// If the table version exists but no bracket limit reaches the revenue, the method
				// returns normally with valor still zero. It throws only when no version exists at
				// all on or before the date.
				rset = queExisteFaixaIRRF.executeQuery();
				if (!rset.next()) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01233", new MGEModelException(
							"Tabela para c\u00e1lculo de IRRF n\u00e3o encontrada. CODTAB=" + 
									paramCodTabIRRF.toString() + 
									" TIPOTAB=" + 
									paramTipoTabIRRF + 
									" DATA=" +
									TimeUtils.formataDDMMYYYY(dataBusca)));
				}
			}
		} catch (Exception e) {
			// Every failure, including the error registered just above, is rethrown through
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(queExisteFaixaIRRF);
			NativeSql.releaseResources(queFaixaIRRF);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public BigDecimal getValor() {
		// Applies the configured minimum. With a minimum of 10, a computed 9.99 returns zero. With
		// the default minimum of 0, a negative result also returns zero.
		if (valor.doubleValue() >= paramVlrMinCalIRF) {
			return valor;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Null until a calcular call finds a bracket.
	 */
	public Timestamp getReferencia() {
		return referencia;
	}

	public boolean getExisteMesReferencia() {
		return existeMesReferencia;
	}

	/**
	 * Returns the record loaded once in the constructor, not one re-read on each call.
	 */
	public DynamicVO getTipoDetalhamentoVO() throws Exception {
		return historicoIRRFVO;
	}
	
}
