/*
 * Generates the condominium entries of a lease termination. It finds the rent detail whose period
 * covers the termination date, prorates the property's condominium value up to that date, and
 * records the result as a termination detail received from the tenant. Depending on the property's
 * condominium payment type it may also record a commission entry and, for "RA", mark the first
 * entry to create a condominium expense for the building. The constructor loads the parameters and
 * detail types once, and gerarMovimentos depends on them.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao.movimentos;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.rescisao.IMovimento;
import br.com.meldaria.timimob.model.aluguel.rescisao.Rescisao;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;

public class CondominioMovimento implements IMovimento {

	/**
	 * Parameter code of the rent detail history, used to find the rent detail that covers the
	 * termination date.
	 */
	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	private Rescisao rescisao;
	// cache
	private BigDecimal histAluguel;
	/**
	 * Detail type for the condominium entry, which supplies its history code and description.
	 */
	private WrapperVO histCondVO;
	/**
	 * Detail type for the commission entry, which supplies its history code, its description and
	 * both receive/pass directions.
	 */
	private WrapperVO histCondComissVO;

	/**
	 * Loads parameters and detail types eagerly, so a lookup failure surfaces here rather than in
	 * gerarMovimentos.
	 */
	public CondominioMovimento(Rescisao r) throws Exception {
		rescisao = r;
		initialize();
	}

	private void initialize() throws Exception {
		var paramHistCondominio = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timdtlcondom");
		var paramHistComissCondominio = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timdtlcomicond");
		histAluguel = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug");
		
		histCondVO = dwf.findByPK("TimTipoDetalhamento", paramHistCondominio);
		histCondComissVO = dwf.findByPK("TimTipoDetalhamento", paramHistComissCondominio);
	}

	@Override
	public void gerarMovimentos() throws Exception {
		
		// encontrar o detalhamento de aluguel no periodo da rescisão
		FinderWrapper findetDtlAluguel = new FinderWrapper("TimDetalhamento",
				" this.DTLCONTRATOLOC = ?  AND this.DTLHISTORICO = ?  AND onlydate(?) BETWEEN this.DTLDTINIC AND this.DTLDTFIM ");
		
		// Arguments bind in placeholder order: lease contract, rent history code, termination
		// date.
		findetDtlAluguel.setFinderArguments(new Object[] { rescisao.getRescisaoVO().asBigDecimal("RECCONTRATOLOC"),
				histAluguel,
				rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO") });

		Collection<WrapperVO> dtlAluguelColl = dwf.findByDynamicFinder(findetDtlAluguel);
		// se encontrar um detalhamento de aluguel no periodo da rescisão
		if (!dtlAluguelColl.isEmpty()) {
			// When several rent details overlap the date, only the first one returned is used.
			var dtlAluguelVO = dtlAluguelColl.iterator().next();

			// obtem o contrato, o imovel e o edificio/galeria vinculado
			var contratoLocVO = dwf.findByPK("TimLocacao", dtlAluguelVO.asBigDecimal("DTLCONTRATOLOC"));
			var imovelVO = dwf.findByPK("TimImovel", contratoLocVO.asBigDecimal("LOCIMOVEL"));
			WrapperVO edificioVO = null;
			// The building is optional here and only becomes mandatory for the "RA" payment type
			// further down.
			if (imovelVO.getProperty("IMVEDIFICIO") != null)
				edificioVO = dwf.findByPK("TimEdificioGaleria", imovelVO.getProperty("IMVEDIFICIO"));

			// tipo de pagamento e valor proporcional do condominio ate a rescisão
			var tipoPagCondominio = StringUtilsImob.nullValue(imovelVO.asString("AD_IMVTIPOPAGCONDOMINIO"), "NC");
			// The value comes from the property nested in the negotiation's lease contract, not
			// from imovelVO above, and is zero when the field is empty.
			var vlrCondominio = rescisao.getNegociacao().getContratoLocacaoVO().asDymamicVO("TimImovel")
					.asBigDecimalOrZero("IMVDFVLCONDOMINIO");
			// Proration: value divided by the detail period length, times the elapsed length from
			// period start to termination, both as returned by TimeUtils.getDifference. For
			// example 300 with differences of 30 and 10 gives 300/30*10 = 100.00.
			var valor = vlrCondominio.divide(
					BigDecimal.valueOf(TimeUtils.getDifference(dtlAluguelVO.asTimestamp("DTLDTFIM"),
							dtlAluguelVO.asTimestamp("DTLDTINIC"))),
					MathContext.DECIMAL64);
			valor = valor.multiply(BigDecimal.valueOf(TimeUtils.getDifference(
					rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO"), dtlAluguelVO.asTimestamp("DTLDTINIC"))),
					MathContext.DECIMAL64);
			valor = BigDecimalUtil.getRounded(valor, 2);

			// insere o movimento de condominio recebido do inquilino (TimRescisaoLocDetalhamentos)
			if (!"NC".equals(tipoPagCondominio) && valor.compareTo(BigDecimal.ZERO) != 0) {
				DynamicVO movCondVO = dwf.getDefaultValueObjectInstance("TimRescisaoLocDetalhamentos");
				movCondVO.setProperty("RCMRESCISAO", rescisao.getRescisaoVO().asBigDecimal("RECCODIGO"));
				movCondVO.setProperty("RCMRECEBEDE", "I");
				// Types "RS" and "RC" pass the amount to "L", while other types such as "RA" pass
				// it to "A".
				movCondVO.setProperty("RCMREPASSAPARA", "RS-RC".indexOf(tipoPagCondominio) > -1 ? "L" : "A");
				movCondVO.setProperty("RCMHISTORICO", histCondVO.asBigDecimal("HCBCODIGO"));
				movCondVO.setProperty("RCMVALOR", BigDecimalUtil.getRounded(valor, 2));
				movCondVO.setProperty("RCMCOMPLEMENTO", "Detalhamento de " + histCondVO.asString("HCBHISTORICO"));
				movCondVO.setProperty("RCMDTINICIO", dtlAluguelVO.asTimestamp("DTLDTINIC"));
				movCondVO.setProperty("RCMDTFIM", rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO"));
				// Keeps the created entity so that the "RA" branch can later update and persist
				// this same row.
				movCondVO = dwf.createEntity("TimRescisaoLocDetalhamentos", movCondVO);
				
				// insere a comissão de condominio
				if (StringUtilsImob.safeContains("RA-RC", tipoPagCondominio)) {
					// obtem o percentual comissão dos parametros
					var perccomissao = MGEParameters
							.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timperccomcond")
							.divide(BigDecimalUtil.CEM_VALUE, MathContext.DECIMAL64);

					// Commission is the prorated value times the percentage parameter divided by
					// 100, for example 100.00 at 10 gives 10.00.
					var movCondComissVO = dwf.getDefaultValueObjectInstance("TimRescisaoLocDetalhamentos");
					movCondComissVO.setProperty("RCMRESCISAO", rescisao.getRescisaoVO().asBigDecimal("RECCODIGO"));
					movCondComissVO.setProperty("RCMRECEBEDE", histCondComissVO.asString("HCBRECEBEDE"));
					movCondComissVO.setProperty("RCMREPASSAPARA", histCondComissVO.asString("HCBREPASSAPARA"));
					movCondComissVO.setProperty("RCMHISTORICO", histCondComissVO.asBigDecimal("HCBCODIGO"));
					movCondComissVO.setProperty("RCMVALOR",
							BigDecimalUtil.getRounded(valor.multiply(perccomissao, MathContext.DECIMAL64), 2));
					movCondComissVO.setProperty("RCMCOMPLEMENTO",
							"Detalhamento de " + histCondComissVO.asString("HCBHISTORICO"));
					movCondComissVO.setProperty("RCMDTINICIO", dtlAluguelVO.asTimestamp("DTLDTINIC"));
					movCondComissVO.setProperty("RCMDTFIM", rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO"));
					dwf.createEntity("TimRescisaoLocDetalhamentos", movCondComissVO);
										
					// marca a geração da despesa de condominio para o edificio/galeria
					if ("RA".equals(tipoPagCondominio)) {
						// This check runs after both entries were created, so a property without a
						// building fails here with error TIM_E01473.
						if(edificioVO==null)
							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01473",
									new MGEModelException(
											"Não é possível inserir uma despesa de condomínio para imóveis sem Edifício/Galeria vinculado.")); 
						
						// Flags the condominium entry to generate an expense, using the building's
						// instalment field and the termination date as due date.
						movCondVO.setProperty("RCMGERADESP", "S");
						movCondVO.setProperty("RCMPARCDESP", edificioVO.asBigDecimal("AD_PARCCOND"));
						movCondVO.setProperty("RCMDTVENCDESP", rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO"));
						((WrapperVO) movCondVO).persist();
					}
				}
			}
		}
	}

}
