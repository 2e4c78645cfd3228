// Stand-in for the ERP host's financial compensation helper (not the real product): settles receivable titles of
// TGFFIN against payable ones for the agreed amount (NUCOMPENS = the agreement; a title worth more than what is left
// is split and the rest stays open), records the agreement in TGFFRE, and reverses and recomposes it.
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public class CompensacaoFinanceiraHelper {

	/** Settles the receivable titles against the payable ones for the agreement's amount; gives the agreement number. */
	public static BigDecimal acertar(DadosCompensacao dados) throws Exception {
		if (dados.getTitulosRec().isEmpty() || dados.getTitulosDesp().isEmpty())
			throw new MGEModelException("Informe os títulos de receita e de despesa da compensação.");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			BigDecimal totalRec = total(dwf, dados.getTitulosRec());
			BigDecimal totalDesp = total(dwf, dados.getTitulosDesp());
			BigDecimal vlrAcerto = dados.getVlrAcerto() != null ? dados.getVlrAcerto() : totalRec.min(totalDesp);
			if (vlrAcerto.signum() <= 0)
				throw new MGEModelException("O valor da compensação deve ser maior que zero.");
			if (totalRec.compareTo(vlrAcerto) < 0 || totalDesp.compareTo(vlrAcerto) < 0)
				throw new MGEModelException("O valor da compensação (" + vlrAcerto + ") é maior que o total dos títulos de receita (" + totalRec
						+ ") ou de despesa (" + totalDesp + ").");
			BigDecimal usuario = dados.getUserID();
			if (usuario == null && AuthenticationInfo.getCurrentOrNull() != null)
				usuario = AuthenticationInfo.getCurrent().getUserID();
			BigDecimal nuAcerto = compensar(dwf, dados, dados.getTitulosRec(), true, vlrAcerto, usuario, null);
			compensar(dwf, dados, dados.getTitulosDesp(), false, vlrAcerto, usuario, nuAcerto);
			return nuAcerto;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** Reverses the settlement of the agreement's titles (rows NUACERTO, NUFIN, NUFINORIG; rows without NUFINORIG). */
	public static void estornarCompensacao(ResultSet rSet, EntityFacade dwf, BigDecimal nuAcerto) throws Exception {
		while (rSet.next()) {
			if (rSet.getBigDecimal("NUFINORIG") != null)
				continue;
			Collection titulos = dwf.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUFIN = ? AND this.NUCOMPENS = ?",
					new Object[] { rSet.getBigDecimal("NUFIN"), nuAcerto }));
			for (Object o : titulos) {
				PersistentLocalEntity finPLE = (PersistentLocalEntity) o;
				DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
				EstornoHelper.limparDadosBaixa(finVO);
				finVO.setProperty("NUCOMPENS", null);
				finPLE.setValueObject(finVO);
			}
		}
	}

	/** Gives the value of each title the agreement split off (rows with NUFINORIG) back to its original, and removes it. */
	public static void recomporCompensacao(ResultSet rSet, EntityFacade dwf, BigDecimal nuAcerto) throws Exception {
		while (rSet.next()) {
			BigDecimal nuFinOrig = rSet.getBigDecimal("NUFINORIG");
			BigDecimal nuFin = rSet.getBigDecimal("NUFIN");
			if (nuFinOrig == null)
				continue;
			Collection restos = dwf.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUFIN = ?", nuFin));
			if (restos.isEmpty())
				continue;
			DynamicVO restoVO = (DynamicVO) restos.iterator().next();
			if (restoVO.getProperty("DHBAIXA") != null || restoVO.asInt("RECDESP") == 0)
				throw new MGEModelException("Não é possível desfazer o acerto " + nuAcerto + ": o título " + nuFin + " gerado por ele foi baixado ou renegociado.");
			PersistentLocalEntity origPLE = dwf.findEntityByPrimaryKey("Financeiro", nuFinOrig);
			DynamicVO origVO = (DynamicVO) origPLE.getValueObject();
			origVO.setProperty("VLRDESDOB", origVO.asBigDecimalOrZero("VLRDESDOB").add(restoVO.asBigDecimalOrZero("VLRDESDOB")));
			origVO.setProperty("DTALTER", TimeUtils.getNow());
			origPLE.setValueObject(origVO);
			dwf.removeEntity("Financeiro", new Object[] { nuFin });
		}
	}

	private static BigDecimal total(EntityFacade dwf, List<BigDecimal> titulos) throws Exception {
		BigDecimal total = BigDecimal.ZERO;
		for (BigDecimal nuFin : titulos)
			total = total.add(dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin).asBigDecimalOrZero("VLRDESDOB"));
		return total;
	}

	/**
	 * Settles the titles of one side (receivable or payable), in order, until the amount is used up; gives the agreement
	 * number. A title renegotiated away (an original of a renegotiation in TGFREN) cannot be settled.
	 */
	private static BigDecimal compensar(EntityFacade dwf, DadosCompensacao dados, List<BigDecimal> titulos, boolean receita, BigDecimal vlrAcerto,
			BigDecimal usuario, BigDecimal nuAcerto) throws Exception {
		BigDecimal restante = vlrAcerto;
		for (BigDecimal nuFin : titulos) {
			if (restante.signum() <= 0)
				break;
			PersistentLocalEntity finPLE = dwf.findEntityByPrimaryKey("Financeiro", nuFin);
			DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
			if (finVO.getProperty("DHBAIXA") != null || finVO.asInt("RECDESP") == 0
					&& !dwf.findByDynamicFinder(new FinderWrapper("Renegociacao", "this.NUFIN = ? AND this.TIPO = 'O'", nuFin)).isEmpty())
				throw new MGEModelException("Título " + nuFin + " já está baixado ou renegociado e não pode ser compensado.");
			nuAcerto = registrar(dwf, nuAcerto, nuFin, null, usuario);

			BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
			BigDecimal vlrBaixa = vlrDesdob.min(restante);
			if (vlrDesdob.compareTo(restante) > 0) {
				DynamicVO restoVO = finVO.buildClone();
				restoVO.setProperty("NUFIN", null);
				restoVO.setProperty("VLRDESDOB", vlrDesdob.subtract(restante));
				restoVO.setProperty("NUCOMPENS", null);
				dwf.createEntity("Financeiro", restoVO);
				registrar(dwf, nuAcerto, restoVO.asBigDecimal("NUFIN"), nuFin, usuario);
				finVO.setProperty("VLRDESDOB", restante);
			}

			Timestamp dhBaixa = dados.isUsarDtVencBaixa() && finVO.asTimestamp("DTVENC") != null ? finVO.asTimestamp("DTVENC")
					: dados.getDtBaixa() != null ? dados.getDtBaixa() : TimeUtils.getNow();
			finVO.setProperty("DHBAIXA", dhBaixa);
			finVO.setProperty("VLRBAIXA", vlrBaixa);
			finVO.setProperty("CODTIPOPERBAIXA", receita ? dados.getTopRec() : dados.getTopDesp());
			finVO.setProperty("CODUSUBAIXA", usuario);
			finVO.setProperty("NUCOMPENS", nuAcerto);
			finVO.setProperty("NUBCO", null);
			finVO.setProperty("DTALTER", TimeUtils.getNow());
			finPLE.setValueObject(finVO);
			restante = restante.subtract(vlrBaixa);
		}
		return nuAcerto;
	}

	/** Adds a title to the agreement in TGFFRE (a new agreement when nuAcerto is null) and gives the agreement number. */
	private static BigDecimal registrar(EntityFacade dwf, BigDecimal nuAcerto, BigDecimal nuFin, BigDecimal nuFinOrig, BigDecimal usuario) throws Exception {
		DynamicVO freVO = dwf.getDefaultValueObjectInstance("AcertoFrete");
		freVO.setProperty("NUACERTO", nuAcerto != null ? nuAcerto : new TgfNumKeyGen("TGFFRE", "TGFFRE", "NUACERTO").generateKey(null));
		freVO.setProperty("NUFIN", nuFin);
		freVO.setProperty("NUFINORIG", nuFinOrig);
		freVO.setProperty("TIPACERTO", "C");
		freVO.setProperty("CODUSU", usuario);
		freVO.setProperty("DHALTER", TimeUtils.getNow());
		dwf.createEntity("AcertoFrete", freVO);
		return freVO.asBigDecimal("NUACERTO");
	}
}
