// Stand-in for the ERP host's financial utilities (not the real product): looks up a title's advance agreement in
// TGFFRE, finds the titles still settled by a bank movement and reverses them.
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class FinanceiroUtils {

	/** An agreement (TGFFRE) a title belongs to. */
	public static class Acerto {
		private final BigDecimal nuAcerto;
		private final String tipAcerto;

		public Acerto(BigDecimal nuAcerto, String tipAcerto) {
			this.nuAcerto = nuAcerto;
			this.tipAcerto = tipAcerto;
		}

		public BigDecimal getNuAcerto() {
			return nuAcerto;
		}

		public String getTipAcerto() {
			return tipAcerto;
		}
	}

	/** The advance agreement (TIPACERTO 'A') the title belongs to, or null. */
	public static Acerto verificaAntecipacao(BigDecimal nuFin, EntityFacade dwf) throws Exception {
		Collection acertos = dwf.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'A'", nuFin));
		if (acertos.isEmpty())
			return null;
		DynamicVO freVO = (DynamicVO) acertos.iterator().next();
		return new Acerto(freVO.asBigDecimal("NUACERTO"), freVO.asString("TIPACERTO"));
	}

	/** The stand-in's settlements generate no monthly tax titles, so a reversed bank movement leaves none to remove. */
	public static void removeImpostosMensais(BigDecimal nuBco) throws Exception {
	}

	/** The titles (of the renegotiation, when given) that the bank movement still holds settled. */
	public static Collection estornoFinanceirosPorNubco(BigDecimal nuReneg, BigDecimal nuBco) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		if (nuReneg == null)
			return dwf.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUBCO = ? AND this.DHBAIXA IS NOT NULL", nuBco));
		return dwf.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUBCO = ? AND this.NURENEG = ? AND this.DHBAIXA IS NOT NULL",
				new Object[] { nuBco, nuReneg }));
	}

	/** Reverses the settlement of the titles found by estornoFinanceirosPorNubco. */
	public static void ajustarEstorno(BigDecimal nuBco, EntityFacade dwf, Collection titulos) throws Exception {
		for (Object o : titulos) {
			PersistentLocalEntity finPLE = (PersistentLocalEntity) o;
			DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
			EstornoHelper.limparDadosBaixa(finVO);
			finVO.setProperty("NUBCO", null);
			finPLE.setValueObject(finVO);
		}
	}
}
