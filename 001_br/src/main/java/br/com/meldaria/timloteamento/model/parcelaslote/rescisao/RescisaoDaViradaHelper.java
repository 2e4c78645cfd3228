/*
 * Undoes the financial side of a contract rescission. cancelar optionally records a SAC entry,
 * then walks the financial records tied to the contract and rescission, reverting compensations or
 * write-offs before deleting each record. ehRescisaoDaVirada separately tells whether the
 * rescission row qualifies for this path. All entity work goes through the facade created per
 * helper, and errors are registered with SKError before being thrown.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.rescisao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.CompensacaoFinanceiraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.sac.SACRapidoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RescisaoDaViradaHelper {

	private EntityFacade dwfFacade;
	private DynamicVO rescisaoVO;

	public RescisaoDaViradaHelper(DynamicVO rescisaoVO) {
		this.dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		this.rescisaoVO = rescisaoVO;

	}

	public void cancelar() throws Exception {

		final BigDecimal dlvContrato = rescisaoVO.asBigDecimal("DLVCONTRATO");
		final BigDecimal dlvCodigo = rescisaoVO.asBigDecimal("DLVCODIGO");
		final BigDecimal codUsuLogado = new TimAuthenticationInfo().getCodUsuario();

		// The SAC entry is launched before any financial record is touched, so a failure in the
		// loop comes after it.
		lancarSAC(dlvContrato);
		/*
		 * *Pegar todas as finanças geradas e cancelar uma a uma, restaurando a virada
		 */
		FinderWrapper finsFinder = new FinderWrapper("Financeiro", " TIMCONTRATOLTV = ? AND TIMRESCISAOLTV = ?  ",
				new Object[] { dlvContrato, dlvCodigo });

		Collection<PersistentLocalEntity> finsColl = dwfFacade.findByDynamicFinder(finsFinder);
		for (PersistentLocalEntity finPLE : finsColl) {

			DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
			try {/* Validações */
				String provisao = finVO.asString("PROVISAO");
				BigDecimal nuDev = finVO.asBigDecimal("NUDEV");
				BigDecimal nuCompens = finVO.asBigDecimal("NUCOMPENS");
				Timestamp dhBaixa = finVO.asTimestamp("DHBAIXA");

				// A settled, non-provisional record with neither a compensation nor a devolution
				// link cannot be reverted here, and it stops the whole cancellation.
				if (dhBaixa != null && "N".equals(provisao) && (nuCompens == null && nuDev == null)) {

					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00645",
							new MGEModelException("Estorne as baixas primeiro."));
				}

				// Compensated records are undone through their compensation number; otherwise only
				// provisional records that were written off get their write-off reversed before
				// deletion.
				if (nuCompens != null) {
					desfazerCompensadas(nuCompens);
				} else {
					if ("S".equals(provisao) && dhBaixa != null) {
						RescisaoDaViradaHelper.estornaFinanceiro(finPLE, codUsuLogado, dwfFacade);
					}
				}

				dwfFacade.removeEntity("Financeiro", new Object[] { finVO.asBigDecimal("NUFIN") });

			} catch (Exception e) {
				e.printStackTrace();
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00644", new MGEModelException(
						"NUFIN: " + finVO.asBigDecimal("NUFIN") + ". " + e.getMessage()));
			}
		}

	}

	/**
	 * Does nothing unless the boolean parameter enables it; the SAC model code is also a required
	 * parameter.
	 */
	private void lancarSAC(BigDecimal dlvContrato) throws Exception {

		if (!MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timlansacrc")) {
			return;
		}
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		BigDecimal sacModCOD = MGEParameters.requiredAsBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timcmodrjst");

		Map<String, Object> props = new HashMap<>();

		props.put("SACVENDALOTE", dlvContrato);
		props.put("SACORIGEM", "VL");
		// Placeholders are swapped with plain String.replace, not a message formatter, so {0} gets
		// the user ID and {1} the user name.
		props.put("SACOCORRENCIA", "Rescisao efetivada pelo usuário \"{0}\" : \"{1}\" "
				.replace("{0}", String.valueOf(auth.getUserID())).replace("{1}", auth.getName())

		);

		SACRapidoHelper.lancarSACModelo(sacModCOD, props);
	}

	/**
	 * Reverses a write-off: removes the linked bank movement, checks and removes the cash
	 * movements that point to this record, then clears the settlement fields and writes the VO
	 * back into the entity.
	 */
	private static void estornaFinanceiro(PersistentLocalEntity financeiro, BigDecimal codUsuLogado,
			EntityFacade entityFacade) throws Exception {

		FinderWrapper critMovCaixa = new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = 'F' AND this.NROUNICO = ?");

		DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();

		BigDecimal nuFin = financeiroVO.asBigDecimal("NUFIN");

		critMovCaixa.setFinderArguments(new Object[] { nuFin });

		BigDecimal nuBco = financeiroVO.asBigDecimal("NUBCO");

		if (nuBco != null) {
			entityFacade.removeEntity("MovimentoBancario", new Object[] { nuBco });
		}

		// Validation runs before the cash movements are removed, so a closed cash register or
		// another user's entry blocks their removal.
		validarExclusaoDoCaixa(critMovCaixa, codUsuLogado, entityFacade);

		entityFacade.removeByCriteria(critMovCaixa);

		financeiroVO.setProperty("NUCOMPENS", null);
		financeiroVO.setProperty("NUBCO", null);
		financeiroVO.setProperty("DHBAIXA", null);
		financeiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
		financeiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998"));
		financeiro.setValueObject((EntityVO) financeiroVO);
	}

	/**
	 * Throws on the first cash movement whose cash control has DTFECHAMENTO set or whose CODUSU
	 * differs from the logged user. The comparison uses intValue of both.
	 */
	private static void validarExclusaoDoCaixa(FinderWrapper critMovCaixa, BigDecimal codUsuLogado,
			EntityFacade entityFacade) throws Exception {

		Collection<PersistentLocalEntity> movCaixaEntities = entityFacade.findByDynamicFinder(critMovCaixa);

		for (PersistentLocalEntity movCaixa : movCaixaEntities) {

			DynamicVO movCaixaVO = (DynamicVO) movCaixa.getValueObject();

			DynamicVO controleCaixaVO = movCaixaVO.asDymamicVO("ControleCaixa");

			if (controleCaixaVO.getProperty("DTFECHAMENTO") != null) {

				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "TIM_E01191",
						new IllegalStateException("O caixa deste cupom já está fechado."));
			}

			if (codUsuLogado.intValue() != movCaixaVO.asBigDecimal("CODUSU").intValue()) {

				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "TIM_E01190",
						new IllegalStateException(
								"Este cupom pertence a outro usuário. CODUSU: " + movCaixaVO.asBigDecimal("CODUSU").toString()));
			}
		}

	}

	/**
	 * Undoes a compensation: selects its compensated entries, passes the same rows to
	 * estornarCompensacao and then recomporCompensacao, and finally deletes the AcertoFrete rows
	 * for that number.
	 */
	private void desfazerCompensadas(BigDecimal nuCompens) throws Exception {

		if (nuCompens == null) {

			EntityMetadata meta = new EntityMetadata("TimRescisao");

			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01192", new MGEModelException(
					"Não é possível cancelar, campo \"" + meta.getFieldLabel("DLVNUACERTO") + "\" não foi informado."));
		}

		JdbcWrapper jdbcWrapper = null;

		try {

			// The session flag is set while the compensation helpers run and is reset to FALSE in
			// finally, even when they fail.
			JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.TRUE);

			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			NativeSql nativeSql = new NativeSql(jdbcWrapper);

			nativeSql.setReuseStatements(true);
			// The result is scrollable so it can be rewound with beforeFirst and read a second
			// time.
			nativeSql.setScrollableResult(true);
			nativeSql.appendSql("SELECT DISTINCT FRE.NUACERTO, FRE.NUFIN, FRE.NUFINORIG");
			nativeSql.appendSql(" FROM TGFFRE FRE");
			nativeSql.appendSql(" WHERE FRE.NUACERTO = :NUACERTO");
			nativeSql.appendSql(" AND FRE.TIPACERTO = 'C'");
			// Keeps rows that have an origin record, plus rows of any NUFIN with no origin-linked
			// row in this settlement, with DISTINCT removing duplicates and the highest NUFIN
			// first.
			nativeSql.appendSql(" AND ((FRE.NUFINORIG IS NOT NULL)");
			nativeSql.appendSql(" OR NOT EXISTS(SELECT 1 FROM TGFFRE F");
			nativeSql.appendSql(" WHERE F.NUACERTO = FRE.NUACERTO");
			nativeSql.appendSql(" AND F.NUFIN = FRE.NUFIN");
			nativeSql.appendSql(" AND F.NUFINORIG IS NOT NULL))");
			nativeSql.appendSql(" ORDER BY FRE.NUFIN DESC");

			nativeSql.setNamedParameter("NUACERTO", nuCompens);

			ResultSet rSet = nativeSql.executeQuery();

			JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.TRUE);

			CompensacaoFinanceiraHelper.estornarCompensacao(rSet, dwfFacade, nuCompens);
			// The first helper consumed the cursor; without rewinding, the second would see no
			// rows.
			rSet.beforeFirst();
			CompensacaoFinanceiraHelper.recomporCompensacao(rSet, dwfFacade, nuCompens);

			rSet.close();

			dwfFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ?", new Object[] { nuCompens }));

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE);
		}

	}

	/**
	 * Returns true when the rescission row exists with DLVLEGADO absent or 'N' and no DLVNURENEG.
	 * COUNT yields one row, so the first row is always present.
	 */
	public boolean ehRescisaoDaVirada() throws Exception {
		final BigDecimal contrato = rescisaoVO.asBigDecimal("DLVCONTRATO");
		final BigDecimal rescisao = rescisaoVO.asBigDecimal("DLVCODIGO");

		final ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(
				"SELECT CAST(COUNT(*) AS DECIMAL(12)) QTD"
						+ " FROM TIMDLV "
						+ " WHERE DLVCONTRATO = ? "
						+ " \tAND DLVCODIGO = ? "
						+ " \tAND NVL(DLVLEGADO,'N') = 'N' "
						+ " \tAND DLVNURENEG IS NULL ",
				new Object[] { contrato, rescisao }, rset);
		query.execute();
		return BigDecimal.ZERO.compareTo((BigDecimal) ((Map) rset.getRows().iterator().next()).get("QTD")) != 0;
	}
}
