/*
 * Finds the negotiation type code for an installment count by querying TipoNegociacao rows whose
 * TIMQTDPARC equals it. The count must match exactly one row.
 */
package br.com.meldaria.timimob.model.utils.nota;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TipoNegociacaoInfo {

	/**
	 * Used as the single bound parameter of the finder.
	 */
	private BigDecimal qtdParcelas;

	public TipoNegociacaoInfo(BigDecimal qtdParcelas) {
		this.qtdParcelas = qtdParcelas;
	}

	private List<DynamicVO> buscaTiposNegociacaoPorQtdParcelas() throws Exception {

		List<DynamicVO> resposta = new ArrayList<DynamicVO>();
		FinderWrapper finder	= null;

		StringBuilder query = new StringBuilder(" TIMQTDPARC = ? ");		

		finder = new FinderWrapper( "TipoNegociacao", query.toString(), new Object[] {qtdParcelas} );

		// Each matching entity is turned into its value object; there is no ordering.
		for (PersistentLocalEntity obj : (Iterable<PersistentLocalEntity>) EntityFacadeFactoryW.newEntityFacade().findByDynamicFinder( finder )) {

			DynamicVO finVO = (DynamicVO) obj.getValueObject();

			resposta.add( finVO );

		}

		return resposta;

	}

	public BigDecimal getCodTipoNegociacao() throws Exception {

		List<DynamicVO> tiposNegociacao = buscaTiposNegociacaoPorQtdParcelas();

		// No match and more than one match both throw under code TIM_E00427, using the field's
		// metadata label in the message.
		if (tiposNegociacao.size() < 1) {
			String msg = "Não foi encontrado um tipo de negociação com o campo %s igual a (%s).";
			msg = String.format( msg, MetaUtil.label( "TipoNegociacao", "TIMQTDPARC" ), qtdParcelas );
			throw (MGEModelException) SKError.registry( TSLevel.ERROR, "TIM_E00427", new MGEModelException( msg ) );
		}

		if (tiposNegociacao.size() > 1) {
			String msg = "Foram encontrados mais de 1 tipo de negociação com o campo %s igual a (%s).";
			msg = String.format( msg, MetaUtil.label( "TipoNegociacao", "TIMQTDPARC" ), qtdParcelas );
			throw (MGEModelException) SKError.registry( TSLevel.ERROR, "TIM_E00427", new MGEModelException( msg ) );
		}

		// Reached only when exactly one row matched.
		return tiposNegociacao.get( 0 ).asBigDecimal( "CODTIPVENDA" );

	}

}
