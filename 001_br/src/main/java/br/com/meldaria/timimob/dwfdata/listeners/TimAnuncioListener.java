/*
 * Validates the ANUPROXIMOLOC and ANUPROXIMOVEN flags of a TimAnuncio on every insert, and on
 * updates that change either flag. An ad of type "V" may not have ANUPROXIMOLOC at "S", and one of
 * type "L" may not have ANUPROXIMOVEN at "S". Then, for each flag at "S", a query checks that no
 * other ad with the same ANUIMOVEL and ANUVEICULO already holds it. Each failure is registered
 * through SKError with its own TIM code and thrown as MGEModelException.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class TimAnuncioListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validaAnuncioUnico(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		// Updates that touch neither flag skip every check, including the type rules, so changing
		// ANUTIPO alone is not validated here.
		if (modFields.isModifingAny("ANUPROXIMOLOC,ANUPROXIMOVEN")) {
			this.validaAnuncioUnico(vo);
		}
	}
	
	private void validaAnuncioUnico(DynamicVO anuncioVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		// The type rules run before any query, so an invalid combination fails without reading the
		// database.
		if ("S".equals(anuncioVO.asString("ANUPROXIMOLOC"))
				&& "V".equals(anuncioVO.asString("ANUTIPO"))) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01221",
					new MGEModelException("O anúncio (" + anuncioVO.getPrimaryKey()
							+ ") do imovel é do tipo venda e não pode definido o próximo locação.")));
		}
		if ("S".equals(anuncioVO.asString("ANUPROXIMOVEN"))
				&& "L".equals(anuncioVO.asString("ANUTIPO"))) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01222",
					new MGEModelException("O anúncio (" + anuncioVO.getPrimaryKey()
							+ ") é do tipo locação e não pode definido o próximo venda.")));
		}
		
		if ("S".equals(anuncioVO.asString("ANUPROXIMOLOC"))) {
			// ANUCODIGO <> ? excludes the ad itself, so re-saving a row that already holds the
			// flag does not clash with its stored copy. Example: ad 10 for imovel 5 and veiculo 2
			// sets ANUPROXIMOLOC to S while ad 7, with the same imovel and veiculo, holds it. The
			// finder returns ad 7, and TIM_E01223 names it.
			FinderWrapper finder = new FinderWrapper("TimAnuncio",
					"this.ANUIMOVEL = ?  AND this.ANUVEICULO = ? AND this.ANUCODIGO <> ? AND this.ANUPROXIMOLOC = 'S'",
					new Object[] { anuncioVO.asBigDecimal("ANUIMOVEL"), anuncioVO.asBigDecimal("ANUVEICULO"), anuncioVO.asBigDecimal("ANUCODIGO") });
			Collection<DynamicVO> outrosAnunciosLoc = dwfFacade.findByDynamicFinderAsVO(finder);
			if (!outrosAnunciosLoc.isEmpty()) {
				// Only the first conflicting ad is named; which one comes first depends on the
				// finder's result order.
				DynamicVO outroAnuncioVO = outrosAnunciosLoc.iterator().next();
				throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01223",
						new MGEModelException("Somente um anúcio por veículo definido como proximo locação. O anúncio  ("
								+ outroAnuncioVO.getPrimaryKey() + ") já está marcado como próximo locação.")));
			}
		}
		// The sale flag is checked on its own, so an ad with both flags at "S" runs both queries
		// and fails on the first conflict found.
		if ("S".equals(anuncioVO.asString("ANUPROXIMOVEN"))) {
			FinderWrapper finder = new FinderWrapper("TimAnuncio",
					"this.ANUIMOVEL = ?  AND this.ANUVEICULO = ? AND this.ANUCODIGO <> ? AND this.ANUPROXIMOVEN = 'S'",
					new Object[] { anuncioVO.asBigDecimal("ANUIMOVEL"), anuncioVO.asBigDecimal("ANUVEICULO"), anuncioVO.asBigDecimal("ANUCODIGO") });
			Collection<DynamicVO> outrosAnunciosVen = dwfFacade.findByDynamicFinderAsVO(finder);
			if (!outrosAnunciosVen.isEmpty()) {
				DynamicVO outroAnuncioVO = outrosAnunciosVen.iterator().next();
				throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01224",
						new MGEModelException("Somente um anúcio por veículo definido como proximo venda. O anúncio  ("
								+ outroAnuncioVO.getPrimaryKey() + ") já está marcado como próximo venda.")));
			}
		}
	}
	
}
