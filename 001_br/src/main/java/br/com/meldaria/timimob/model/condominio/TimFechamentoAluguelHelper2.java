/*
 * Marks the parcels of one rent closing as generated or removed; the closing is chosen by the key
 * passed to the constructor. gerarParcelas refuses when FEAGEROUPARC is already "S". Otherwise it
 * runs an AluguelPercentualHelper over each item of the closing and then sets the flag to "S".
 * removerParcelas refuses when the flag is "N". Otherwise it deletes the Financeiro rows linked to
 * the closing, nulls FAIREFFORMAPGTO on each item and sets the flag back to "N". Each call opens
 * its own JapeSession and closes it in finally.
 */
package br.com.meldaria.timimob.model.condominio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class TimFechamentoAluguelHelper2 {

	private BigDecimal codFechamentoAlu;
	private EntityFacade dwfFacade;

	public TimFechamentoAluguelHelper2(BigDecimal codFechamentoAlu) {
		this.codFechamentoAlu = codFechamentoAlu;

		this.dwfFacade = EntityFacadeFactoryW.newEntityFacade();
	}

	/**
	 * Gera as parcelas dos itens do fechamento de aluguel e marca o fechamento como gerado.
	 * @throws Exception 
	 */
	public void gerarParcelas() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			PersistentLocalEntity fechamentoAluguelPLE = this.dwfFacade.findEntityByPrimaryKey("TimFechamentoAluguel", this.codFechamentoAlu);
			DynamicVO fechamentoAluVO = (DynamicVO) fechamentoAluguelPLE.getValueObject();

			// Only the literal "S" blocks generation, so a closing whose flag is null or any other
			// value goes ahead.
			if ("S".equals(fechamentoAluVO.asString("FEAGEROUPARC"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01377", new MGEModelException("Já foram geradas parcelas para este fechamento."));
			}

			FinderWrapper finder = new FinderWrapper("TimFechamentoAluItens", " FAIFECHAMENTO = ? ", codFechamentoAlu);
			Collection<PersistentLocalEntity> fechamentoAluItens = this.dwfFacade.findByDynamicFinder(finder);
			for (PersistentLocalEntity fechamentoAluItemPLE : fechamentoAluItens) {

				// Each item gets its own helper, with gerar called before persistir. The flag is
				// written only after the loop ends, so an exception from any item leaves
				// FEAGEROUPARC unchanged by this method.
				AluguelPercentualHelper aluguelPerc = new AluguelPercentualHelper(fechamentoAluItemPLE);

				aluguelPerc.gerar();
				aluguelPerc.persistir();
			}

			fechamentoAluVO.setProperty("FEAGEROUPARC", "S");
			fechamentoAluguelPLE.setValueObject((EntityVO) fechamentoAluVO);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove as parcelas financeiras do fechamento de aluguel e marca o fechamento como nao gerado.
	 * @throws Exception 
	 */
	public void removerParcelas() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			PersistentLocalEntity fechamentoAluPLE = dwfFacade.findEntityByPrimaryKey("TimFechamentoAluguel", codFechamentoAlu);
			DynamicVO fechamentoAluVO = (DynamicVO) fechamentoAluPLE.getValueObject();

			// Only "N" blocks removal, so a null flag counts as generated and removal proceeds.
			if ("N".equals(fechamentoAluVO.asString("FEAGEROUPARC"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01378", new MGEModelException("Não foram geradas parcelas para este fechamento."));
			}

			// Financeiro rows are found through their TIMFECHAMENTOALU column and removed in one
			// criteria call, before the items are updated.
			FinderWrapper finderParcelas = new FinderWrapper("Financeiro", " this.TIMFECHAMENTOALU = ? ", codFechamentoAlu);
			dwfFacade.removeByCriteria(finderParcelas);

			FinderWrapper finder = new FinderWrapper("TimFechamentoAluItens", " FAIFECHAMENTO = ? ", codFechamentoAlu);
			Collection<PersistentLocalEntity> fechamentoAluItens = dwfFacade.findByDynamicFinder(finder);
			for (PersistentLocalEntity fechamentoAluItemPLE : fechamentoAluItens) {
				DynamicVO fechamentoItemVO = (DynamicVO) fechamentoAluItemPLE.getValueObject();
				fechamentoItemVO.setProperty("FAIREFFORMAPGTO", null);
				fechamentoAluItemPLE.setValueObject((EntityVO) fechamentoItemVO);
			}

			// The flag is written last, after all items have been cleared, so generation can run
			// again for this closing.
			fechamentoAluVO.setProperty("FEAGEROUPARC", "N");
			fechamentoAluPLE.setValueObject((EntityVO) fechamentoAluVO);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
