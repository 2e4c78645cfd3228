/*
 * Generates and removes the financial parcels of one condominium closing, chosen by the code given
 * to the constructor, and exposes static aggregate queries over the closing's contracts.
 * gerarParcelas checks FECGEROUPARC and computes two totals once from the closing's reference date
 * and code. It passes both totals to a ContasDoContratoHelper for every closing item, then sets
 * the flag to "S". removerParcelas undoes this: it deletes the Financeiro rows tied to the
 * closing, nulls FEIREFFORMAPGTO on each item and resets the flag to "N". The static queries take
 * a JDBC session from a new facade and release the statement, result set and session in finally.
 */
package br.com.meldaria.timimob.model.condominio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class TimFechamentoHelper2 {

	private BigDecimal codFechamento;
	private EntityFacade dwfFacade;

	
	public TimFechamentoHelper2(BigDecimal codFechamento) {
		this.codFechamento = codFechamento;
		
		this.dwfFacade = EntityFacadeFactoryW.newEntityFacade();
	}

	
	/**
	 * Gera as contas dos itens do fechamento de condominio e marca o fechamento como gerado.
	 * @throws Exception 
	 */
	public void gerarParcelas() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			PersistentLocalEntity fechamentoPLE = dwfFacade.findEntityByPrimaryKey("TimFechamento", codFechamento);
			DynamicVO fechamentoVO = (DynamicVO) fechamentoPLE.getValueObject();

			// A null flag does not equal "S", so a closing that has never been flagged is allowed
			// to generate.
			if ("S".equals(fechamentoVO.asString("FECGEROUPARC"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01188", new MGEModelException("Já foram geradas parcelas para este fechamento."));
			}

			// Both totals are computed once, before the loop, so every item's helper receives the
			// same figures. A null CRD sum from getSomaCRDs is passed through unchanged.
			BigDecimal somaCRDs = getSomaCRDs(fechamentoVO);
			BigDecimal somaCondFixos = getSomaCondFixos(fechamentoVO);

			FinderWrapper finder = new FinderWrapper("TimFechamentoItens", " FEIFECHAMENTO = ? ", codFechamento);
			Collection<PersistentLocalEntity> fechamentoItens = dwfFacade.findByDynamicFinder(finder);
			for (PersistentLocalEntity fechamentoItemPLE : fechamentoItens) {
				ContasDoContratoHelper contas = new ContasDoContratoHelper(fechamentoItemPLE, somaCRDs, somaCondFixos);

				contas.gerarContas();
				contas.persisteContas();

			}

			// Set only after every item has generated and persisted its accounts, so an exception
			// inside the loop leaves the flag as it was.
			fechamentoVO.setProperty("FECGEROUPARC", "S");
			fechamentoPLE.setValueObject((EntityVO) fechamentoVO);
		} finally {
			JapeSession.close(hnd);
		}
	}

	
	/**
	 * Remove as parcelas financeiras do fechamento de condominio e marca o fechamento como nao gerado.
	 * @throws Exception 
	 */
	public void removerParcelas() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			PersistentLocalEntity fechamentoPLE = dwfFacade.findEntityByPrimaryKey("TimFechamento", codFechamento);
			DynamicVO fechamentoVO = (DynamicVO) fechamentoPLE.getValueObject();

			// Only "N" stops removal, so a closing with a null flag is treated as generated.
			if ("N".equals(fechamentoVO.asString("FECGEROUPARC"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01189", new MGEModelException("Não foram geradas parcelas para este fechamento."));
			}

			// Financeiro rows are matched by their TIMFECHAMENTO column and removed in bulk before
			// the items are updated.
			FinderWrapper finderParcelas = new FinderWrapper("Financeiro", " this.TIMFECHAMENTO = ? ", codFechamento);
			dwfFacade.removeByCriteria(finderParcelas);

			FinderWrapper finder = new FinderWrapper("TimFechamentoItens", " FEIFECHAMENTO = ? ", codFechamento);
			Collection<PersistentLocalEntity> fechamentoItens = dwfFacade.findByDynamicFinder(finder);
			for (PersistentLocalEntity fechamentoItemPLE : fechamentoItens) {
				DynamicVO fechamentoItemVO = (DynamicVO) fechamentoItemPLE.getValueObject();
				fechamentoItemVO.setProperty("FEIREFFORMAPGTO", null);
				fechamentoItemPLE.setValueObject((EntityVO) fechamentoItemVO);
			}

			fechamentoVO.setProperty("FECGEROUPARC", "N");
			fechamentoPLE.setValueObject((EntityVO) fechamentoVO);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Calcula a soma dos CRDs
	 * 
	 * @param fechamentoVO
	 * @return BigDecimal - Soma dos CRDs 
	 * @throws Exception
	 */
	public static BigDecimal getSomaCRDs(DynamicVO fechamentoVO) throws Exception {

		Timestamp referencia = fechamentoVO.asTimestamp("FECREFERENCIA");
		BigDecimal codFechamento = fechamentoVO.asBigDecimal("FECCODIGO");

		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		NativeSql queSomaCRDs = null;

		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

		try {
			jdbc = dwfFacade.getJdbcWrapper();
			queSomaCRDs = new NativeSql(jdbc);

			// Each lease in TIMLOC contributes the product of its five CRD factors, and the
			// products are summed. For example, 2 × 1.5 × 1 × 1 × 1 gives 3, and two such leases
			// give 6. A lease counts when it belongs to an item of this closing and its current
			// TIMFPC row has type 'V'.
			queSomaCRDs.appendSql("SELECT SUM(  LOCCRDAREA ");
			queSomaCRDs.appendSql("           * LOCCRDATIVIDADE ");
			queSomaCRDs.appendSql("           * LOCCRDFORMATO ");
			queSomaCRDs.appendSql("           * LOCCRDLOCAL ");
			queSomaCRDs.appendSql("           * LOCCRDVITRINE) SCRD ");
			queSomaCRDs.appendSql("  FROM TIMLOC ");
			queSomaCRDs.appendSql(" WHERE LOCCODIGO IN ");
			queSomaCRDs.appendSql("             (SELECT FPC.FPCCONTRATOLOC ");
			queSomaCRDs.appendSql("                FROM TIMFPC FPC ");
			queSomaCRDs.appendSql("               WHERE FPC.FPCREFERENCIA = ");
			// The correlated MAX picks, for each contract, the newest TIMFPC reference not later
			// than the closing's. With rows at R1 < R2 and a closing at R2, the R2 row is chosen.
			// If that row is not type 'V', the contract drops out even when an older 'V' row
			// exists.
			queSomaCRDs.appendSql("                        (SELECT MAX (FPC2.FPCREFERENCIA) ");
			queSomaCRDs.appendSql("                           FROM TIMFPC FPC2 ");
			queSomaCRDs.appendSql("                          WHERE FPC2.FPCCONTRATOLOC = FPC.FPCCONTRATOLOC ");
			queSomaCRDs.appendSql("                                AND FPC2.FPCREFERENCIA <= ?) ");
			queSomaCRDs.appendSql("                     AND FPC.FPCTIPO = 'V' ");
			queSomaCRDs.appendSql("                     AND FPCCONTRATOLOC IN (SELECT FEICONTRATOLOC ");
			queSomaCRDs.appendSql("                                              FROM TIMFEI ");
			queSomaCRDs.appendSql("                                             WHERE FEIFECHAMENTO = ?)) ");

			// Binds follow the placeholder order: reference date for the inner MAX, then the
			// closing code for the TIMFEI filter.
			queSomaCRDs.addParameter(referencia);
			queSomaCRDs.addParameter(codFechamento);

			rset = queSomaCRDs.executeQuery();

			// An aggregate without GROUP BY always yields one row. When no lease qualifies, SUM is
			// SQL NULL and getBigDecimal returns null, so callers get null rather than zero.
			if (rset.next()) {
				BigDecimal SCRD = rset.getBigDecimal("SCRD");
				return SCRD;
			}

		} catch (java.lang.Exception e) {
			MGEModelException.throwMe(e);
		} finally {

			// These run on every exit from the try block, including the early return with the
			// result.
			NativeSql.releaseResources(queSomaCRDs);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);

		}
		// Reached only when the result set yields no row.
		return BigDecimal.ZERO;
	}

	/**
	 * Obtem o maior valor fixo de condominio vigente dos contratos do fechamento
	 * 
	 * @param fechamentoVO
	 * @return BigDecimal - Maior valor fixo de condominio 
	 * @throws Exception
	 */
	public static BigDecimal getSomaCondFixos(DynamicVO fechamentoVO) throws Exception {

		Timestamp referencia = fechamentoVO.asTimestamp("FECREFERENCIA");
		BigDecimal codFechamento = fechamentoVO.asBigDecimal("FECCODIGO");

		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		NativeSql queSomaCondFixos = null;
		
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();		

		try {

			jdbc = dwfFacade.getJdbcWrapper();
			queSomaCondFixos = EntityFacadeFactoryW.newNativeSQL(jdbc);
			// nullValue(..., 0) turns the empty-set MAX into 0, so unlike getSomaCRDs this returns
			// zero when no contract qualifies. Fixed values of 500 and 650 in force give 650, not
			// 1150.
			queSomaCondFixos.appendSql("SELECT nullValue(MAX(FPCVLRFIXO),0)  SOMACONDFIXO");
			queSomaCondFixos.appendSql("  FROM TIMFPC FPC  "); 
			queSomaCondFixos.appendSql(" WHERE FPC.FPCREFERENCIA =  ");
			queSomaCondFixos.appendSql("          (SELECT MAX (FPC2.FPCREFERENCIA)  ");
			queSomaCondFixos.appendSql("             FROM TIMFPC FPC2  ");
			// Same latest-reference selection as in getSomaCRDs, but a contract counts only if
			// that newest row has type 'F'.
			queSomaCondFixos.appendSql("            WHERE FPC2.FPCCONTRATOLOC = FPC.FPCCONTRATOLOC  ");
			queSomaCondFixos.appendSql("                  AND FPC2.FPCREFERENCIA <= ?)  ");
			queSomaCondFixos.appendSql("  AND FPC.FPCTIPO = 'F'  ");
			queSomaCondFixos.appendSql("  AND FPC.FPCCONTRATOLOC IN (SELECT FEICONTRATOLOC  ");
			queSomaCondFixos.appendSql("\t\t   \t\t\t\t\t      FROM TIMFEI  ");
			queSomaCondFixos.appendSql("                              WHERE FEIFECHAMENTO = ?) ");

			// Reference date first, closing code second, matching the two placeholders in text
			// order.
			queSomaCondFixos.addParameter(referencia);
			queSomaCondFixos.addParameter(codFechamento);

			rset = queSomaCondFixos.executeQuery();

			if (rset.next()) {
				BigDecimal somaCondFixo = rset.getBigDecimal("SOMACONDFIXO");
				return somaCondFixo;
			}

		} catch (java.lang.Exception e) {
			MGEModelException.throwMe(e);
		} finally {

			// Cleanup runs whether the query returns, fails or yields no row.
			NativeSql.releaseResources(queSomaCondFixos);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);

		}
		return BigDecimal.ZERO;
	}
	
	/**
	 * Executa a mesma consulta de getSomaCondFixos: retorna o maior valor fixo
	 * de condominio vigente dos contratos do fechamento.
	 */
	public static BigDecimal isParcelasGeradas(DynamicVO fechamentoVO) throws Exception {

		Timestamp referencia = fechamentoVO.asTimestamp("FECREFERENCIA");
		BigDecimal codFechamento = fechamentoVO.asBigDecimal("FECCODIGO");

		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		NativeSql queSomaCondFixos = null;
		
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();		

		try {

			jdbc = dwfFacade.getJdbcWrapper();
			queSomaCondFixos = EntityFacadeFactoryW.newNativeSQL(jdbc);
			// The SQL matches getSomaCondFixos except for letter case in nullvalue, and the binds
			// below follow the same order.
			queSomaCondFixos.appendSql("SELECT nullvalue(MAX(FPCVLRFIXO),0)  SOMACONDFIXO");
			queSomaCondFixos.appendSql("  FROM TIMFPC FPC  "); 
			queSomaCondFixos.appendSql(" WHERE FPC.FPCREFERENCIA =  ");
			queSomaCondFixos.appendSql("          (SELECT MAX (FPC2.FPCREFERENCIA)  ");
			queSomaCondFixos.appendSql("             FROM TIMFPC FPC2  ");
			queSomaCondFixos.appendSql("            WHERE FPC2.FPCCONTRATOLOC = FPC.FPCCONTRATOLOC  ");
			queSomaCondFixos.appendSql("                  AND FPC2.FPCREFERENCIA <= ?)  ");
			queSomaCondFixos.appendSql("  AND FPC.FPCTIPO = 'F'  ");
			queSomaCondFixos.appendSql("  AND FPC.FPCCONTRATOLOC IN (SELECT FEICONTRATOLOC  ");
			queSomaCondFixos.appendSql("\t\t   \t\t\t\t\t      FROM TIMFEI  ");
			queSomaCondFixos.appendSql("                              WHERE FEIFECHAMENTO = ?) ");

			queSomaCondFixos.addParameter(referencia);
			queSomaCondFixos.addParameter(codFechamento);

			rset = queSomaCondFixos.executeQuery();

			// Because of the nullvalue wrap, a closing with no qualifying 'F' contract gives 0
			// here, not null.
			if (rset.next()) {
				BigDecimal somaCondFixo = rset.getBigDecimal("SOMACONDFIXO");
				return somaCondFixo;
			}

		} catch (java.lang.Exception e) {
			MGEModelException.throwMe(e);
		} finally {

			NativeSql.releaseResources(queSomaCondFixos);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);

		}
		// Reached only when the result set yields no row.
		return BigDecimal.ZERO;
	}

}
