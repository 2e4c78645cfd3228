// Stand-in for the ERP host's settlement-reversal helper (not the real product): undoes the settlement of TGFFIN
// titles (DHBAIXA, VLRBAIXA, operation, user and bank movement cleared), removes or reduces their bank movement in
// TGFMBC and, with recomposition, gives a partial settlement's value back to its pending title.
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class EstornoHelper {

	public static class EstornoParam {
		private BigDecimal nuFin;
		private boolean recompoe;
		private boolean todosAntecipacao;
		private boolean ignorarValidacaoUsuarioCaixa;
		private String resourceID;
		private BigDecimal contaParaCaixaAberto;

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public boolean isRecompoe() {
			return recompoe;
		}

		public void setRecompoe(boolean recompoe) {
			this.recompoe = recompoe;
		}

		public void setTodosAntecipacao(boolean todosAntecipacao) {
			this.todosAntecipacao = todosAntecipacao;
		}

		public void setIgnorarValidacaoUsuarioCaixa(boolean ignorarValidacaoUsuarioCaixa) {
			this.ignorarValidacaoUsuarioCaixa = ignorarValidacaoUsuarioCaixa;
		}

		public void setResourceID(String resourceID) {
			this.resourceID = resourceID;
		}

		public void setContaParaCaixaAberto(BigDecimal contaParaCaixaAberto) {
			this.contaParaCaixaAberto = contaParaCaixaAberto;
		}
	}

	private final EntityFacade dwf;

	public EstornoHelper(EntityFacade dwf) {
		this.dwf = dwf;
	}

	/**
	 * Reverses the settlement of one title. With recomposition, a title settled partially goes back into the
	 * pending title the partial settlement left: the pending title takes its value and the settled one is removed.
	 */
	public void estornarTitulo(AuthenticationInfo authInfo, EntityFacade dwf, JdbcWrapper jdbc, EstornoParam param) throws Exception {
		BigDecimal nuFin = param.getNuFin();
		PersistentLocalEntity finPLE = dwf.findEntityByPrimaryKey("Financeiro", nuFin);
		DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
		if (finVO.getProperty("DHBAIXA") == null)
			throw new MGEModelException("Título " + nuFin + " não está baixado.");
		if (finVO.getProperty("NUCOMPENS") != null)
			throw new MGEModelException("Título " + nuFin + " foi baixado por compensação (acerto " + finVO.asBigDecimal("NUCOMPENS") + "): estorne a compensação.");

		BigDecimal nuBco = finVO.asBigDecimal("NUBCO");
		if (nuBco != null) {
			validarEstornoMovimentoCaixa(nuBco, false);
			retirarDoMovimento(nuBco, finVO.asBigDecimalOrZero("VLRBAIXA"));
		}
		limparBaixa(finVO);
		finPLE.setValueObject(finVO);

		if (param.isRecompoe())
			recompor(nuFin);
	}

	/** The stand-in keeps no credit-card invoices, so no title is held by one and there is nothing to refuse. */
	public void validaFaturaCartao(FinanceiroVO financeiroVO, EntityFacade dwf) throws Exception {
	}

	/** Refuses to reverse a bank movement that is already reconciled (unless allowed). */
	public void validarEstornoMovimentoCaixa(BigDecimal nuBco, boolean permiteConciliado) throws Exception {
		Collection mbcColl = dwf.findByDynamicFinderAsVO(new FinderWrapper("MovimentoBancario", "this.NUBCO = ?", nuBco));
		if (mbcColl.isEmpty())
			throw new MGEModelException("Movimentação bancária " + nuBco + " não encontrada.");
		DynamicVO mbcVO = (DynamicVO) mbcColl.iterator().next();
		if (!permiteConciliado && "S".equals(mbcVO.asString("CONCILIADO")))
			throw new MGEModelException("Movimentação bancária " + nuBco + " já está conciliada e não pode ser estornada.");
	}

	/** Reverses the settlement of every title the bank movement settled, and removes the movement. */
	public void preparaEstorno(BigDecimal nuBco, BigDecimal codUsu) throws Exception {
		for (Object o : dwf.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUBCO = ? AND this.DHBAIXA IS NOT NULL", nuBco))) {
			PersistentLocalEntity finPLE = (PersistentLocalEntity) o;
			DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
			limparBaixa(finVO);
			finPLE.setValueObject(finVO);
		}
		dwf.removeEntity("MovimentoBancario", new Object[] { nuBco });
	}

	/** Clears the settlement fields of a title's value object, its bank movement and compensation too (the caller saves it). */
	static void limparBaixa(DynamicVO finVO) {
		limparDadosBaixa(finVO);
		finVO.setProperty("NUBCO", null);
		finVO.setProperty("NUCOMPENS", null);
	}

	/** Clears when, how much, by whom and with which operation a title was settled (the caller saves it). */
	public static void limparDadosBaixa(DynamicVO finVO) {
		finVO.setProperty("DHBAIXA", null);
		finVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		finVO.setProperty("CODUSUBAIXA", null);
		finVO.setProperty("CODTIPOPERBAIXA", null);
		finVO.setProperty("DHTIPOPERBAIXA", null);
		finVO.setProperty("DTALTER", TimeUtils.getNow());
	}

	/** Takes a reversed settlement out of its bank movement: the movement goes when nothing else is settled by it. */
	private void retirarDoMovimento(BigDecimal nuBco, BigDecimal vlrBaixa) throws Exception {
		Collection outros = dwf.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUBCO = ?", nuBco));
		if (outros.size() <= 1) {
			dwf.removeEntity("MovimentoBancario", new Object[] { nuBco });
			return;
		}
		PersistentLocalEntity mbcPLE = dwf.findEntityByPrimaryKey("MovimentoBancario", nuBco);
		DynamicVO mbcVO = (DynamicVO) mbcPLE.getValueObject();
		mbcVO.setProperty("VLRLANC", mbcVO.asBigDecimalOrZero("VLRLANC").subtract(vlrBaixa));
		mbcPLE.setValueObject(mbcVO);
	}

	private void recompor(BigDecimal nuFin) throws Exception {
		Collection acertos = dwf.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'P' AND this.NUFINORIG IS NULL", nuFin));
		if (acertos.isEmpty())
			return;
		BigDecimal nuAcerto = ((DynamicVO) acertos.iterator().next()).asBigDecimal("NUACERTO");
		Collection pendencias = dwf.findByDynamicFinder(new FinderWrapper("Financeiro",
				"this.DHBAIXA IS NULL AND this.NUFIN IN (SELECT NUFIN FROM TGFFRE WHERE NUACERTO = ? AND NUFINORIG = ?)", new Object[] { nuAcerto, nuFin }));
		if (pendencias.isEmpty())
			return;
		DynamicVO finVO = dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
		PersistentLocalEntity pendPLE = (PersistentLocalEntity) pendencias.iterator().next();
		DynamicVO pendVO = (DynamicVO) pendPLE.getValueObject();
		pendVO.setProperty("VLRDESDOB", pendVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRDESDOB")));
		pendVO.setProperty("DTALTER", TimeUtils.getNow());
		pendPLE.setValueObject(pendVO);
		dwf.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ?", nuAcerto));
		dwf.removeEntity("Financeiro", new Object[] { nuFin });
	}
}
